/*
 * List names with a public lookup from their exact string form.
 */
package com.telsatia.service;

import android.support.annotation.Nullable;

public enum NomStoreList {
    owned_channels,
    editor_channels,
    post_channels,
    createshow_channels,
    nomcasts,
    upcoming_schedules,
    preferred_channels, 
    subscribed_channels, 
    viewed_channels,
    preferred_postcards,
    feed_postcard_ids, 
    preferred_schedule_postcards, 
    preferred_image_video_postcards,
    feed_nomcasts,
    feed_postcards,
    feed_subscribed_nomcasts,
    feed_subscribed_postcards,
    trending;

    /**
     * Any exception from valueOf is caught, so null, empty or miscased names such as Trending all
     * give null rather than an error.
     */
    @Nullable
    public static NomStoreList fromString(String value)
    {
        NomStoreList result;
        try { result = NomStoreList.valueOf(value); }
        catch (Exception e) { result = null; }
        return result;
    }
}
