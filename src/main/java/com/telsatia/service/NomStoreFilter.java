/*
 * Filter constants only; unlike the other store enums there is no null-returning fromString, so
 * string lookup needs valueOf, which throws.
 */
package com.telsatia.service;

public enum NomStoreFilter {
    channelShows, 
	channelSchedules, 
	channelPostcards, 
	channelChats, 
	channelViewers,
    showPostcards, 
    showChats,
    showDisplays,
    showViewers,
    userMedia,
    userChannels,
    schedulesPostcards, 
    activityComments, 
    activityAddlMedia,
    userNotifications,
    storyPostcards
}
