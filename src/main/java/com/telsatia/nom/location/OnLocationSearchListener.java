package com.telsatia.nom.location;

import com.telsatia.viewmodel.Location;

/**
 * This listens for location search by user, and location selection back from search.
 *
 */
public interface OnLocationSearchListener {

    /**
     * Called when the user asks to search.
     */
    void onLocationSearch();
    /**
     * Called with the location picked in search.
     */
    void onLocationSelected(Location location);
}
