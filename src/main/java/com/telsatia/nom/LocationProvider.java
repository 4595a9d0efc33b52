/*
 * Lets location listeners be registered with and unregistered from a host.
 */
package com.telsatia.nom;

import com.telsatia.nom.location.OnLocationListener;

public interface LocationProvider {
    void registerLocationListener(OnLocationListener listener);
    void unregisterLocationListener(OnLocationListener listener);
}
