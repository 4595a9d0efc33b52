package com.telsatia.service;

/**
 * Constants must match these exact names, since no string lookup is given here.
 */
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
