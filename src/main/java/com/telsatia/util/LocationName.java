/*
 * Uses the platform geocoder to look up the place's coordinates and builds a label from the first
 * address it returns. If there are no coordinates, no geocoder, no usable address or the lookup
 * fails, the label falls back to the place's name, and that can be null.
 */
package com.telsatia.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * A city-style label for a picked place: "Locality, Admin Area" from the geocoder when it knows
 * the place's position, else the place's own name.
 */
public class LocationName {

    public static String buildName(Context context, Place place) {
        LatLng position = place.getLatLng();
        // isPresent is false when the device has no geocoder service, so the lookup is skipped.
        if (position != null && Geocoder.isPresent()) {
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Only the nearest address is requested. The call is synchronous.
                List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    String locality = address.getLocality();
                    String area = address.getAdminArea();
                    // For example, locality "Lyon" and admin area "Rhône" give "Lyon, Rhône". An
                    // admin area without a locality is not used, and the place name is used
                    // instead.
                    if (locality != null && area != null) {
                        return locality + ", " + area;
                    } else if (locality != null) {
                        return locality;
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // The error is only logged, and the code goes on to the place-name fallback.
                NomLog.d("LocationName", "Geocoder failed: " + e.getMessage());
            }
        }
        CharSequence name = place.getName();
        return name != null ? name.toString() : null;
    }
}
