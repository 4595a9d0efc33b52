// Stand-in for Urban Airship (a push service, not to be had here): it keeps the user-notifications flag and a channel id.
package com.urbanairship.push;

import java.util.UUID;

public class PushManager {

    /**
     * Set at once, while the real one is null until the channel registers.
     */
    private final String channelId = UUID.randomUUID().toString();
    private volatile boolean userNotificationsEnabled = false;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public String getChannelId() {
        return channelId;
    }
}
