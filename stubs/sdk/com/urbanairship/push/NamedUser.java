// Stand-in for Urban Airship (a push service, not to be had here): the named user keeps its id.
package com.urbanairship.push;

public class NamedUser {

    private volatile String id;

    public void setId(String id) {
        this.id = id;
    }
}
