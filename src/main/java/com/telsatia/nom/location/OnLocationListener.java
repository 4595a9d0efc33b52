package com.telsatia.nom.location;

import com.telsatia.viewmodel.Location;

/**
 * This listens for location selected/removed.
 *
 */
public interface OnLocationListener {

    /**
     * Called when a selected location is cleared.
     */
    void onLocationRemoved();
    /**
     * Called with the location chosen.
     */
    void onLocationSelected(Location location);
}
