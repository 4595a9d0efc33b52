/*
 * List filter names, with fromString turning an exact constant name into its value and null or any
 * other string into null.
 */
package com.telsatia.service;

import android.support.annotation.Nullable;

public enum NomStoreFilterList {
	recent_locations,
	recent_stories,
	related_stories_by_owner,
	related_stories_by_hearts,
	related_stories_by_views,
	related_stories_by_location;
	
    @Nullable
    public static NomStoreFilterList fromString(String value)
    {
    	NomStoreFilterList result;
        try { result = NomStoreFilterList.valueOf(value); }
        catch (Exception e) { result = null; }
        return result;
    }
}
