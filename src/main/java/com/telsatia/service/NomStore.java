/*
 * Lists store names and turns a string into one of them.
 */
package com.telsatia.service;

import android.support.annotation.Nullable;

public enum NomStore {
    none,
    users,
    channels,
    shows,
    schedules,
    activities,
    chats,
    postcards,
    comments,
    addl_media,
    displays,
    viewers,
    media,
    video_token,
    show_archive,
    active_users,
    active_visitors,
    active_channels,
    notifications,
    stories,
    locations;

    /**
     * Returns null rather than throwing for null or unknown names; matching is exact, so Users
     * gives null while users matches.
     */
    @Nullable
    static NomStore fromString(String value) {
        NomStore result;
        try { result = NomStore.valueOf(value); }
        catch (Exception ex) { result = null; }
        return result;
    }
}
