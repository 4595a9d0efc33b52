// Stand-in for the Facebook SDK (a sign-in service, not to be had here).
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET here, while the SDK also has POST and DELETE.
     */
    GET
}
