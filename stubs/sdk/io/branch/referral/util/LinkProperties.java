// Stand-in for Branch (an attribution service, not to be had here).
package io.branch.referral.util;

public class LinkProperties {

    public LinkProperties setChannel(String channel) {
        return this;
    }

    public LinkProperties setFeature(String feature) {
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        return this;
    }
}
