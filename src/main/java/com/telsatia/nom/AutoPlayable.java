/*
 * Starts and stops automatic playback for types that implement both calls.
 */
package com.telsatia.nom;

public interface AutoPlayable {
    void startAutoPlay();
    void stopAutoPlay();
}
