/*
 * Single association name, with a lookup that returns null when the string is null or matches no
 * constant exactly.
 */
package com.telsatia.service;

import android.support.annotation.Nullable;

public enum NomStoreAssociation {
	story_activities;

    @Nullable
    public static NomStoreAssociation fromString(String value)
    {
    	NomStoreAssociation result;
        try { result = NomStoreAssociation.valueOf(value); }
        catch (Exception e) { result = null; }
        return result;
    }

}
