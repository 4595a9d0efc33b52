// Stand-in for Google Play Services Places (not to be had here): the intent is the device's place picker (action
// com.google.android.gms.location.places.ui.PICK_PLACE, extra "mode"), which answers with the
// extras place_id, place_name, place_latitude and place_longitude.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {

    public static final int MODE_OVERLAY = 2;

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        /**
         * This stub never throws either declared exception and ignores the activity; the real
         * builder throws them when Google Play Services is missing or needs updating.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE).putExtra("mode", mode);
        }
    }

    public static Place getPlace(Context context, Intent data) {
        final String id = data.getStringExtra("place_id");
        final String name = data.getStringExtra("place_name");
        final LatLng latLng = data.hasExtra("place_latitude") && data.hasExtra("place_longitude")
                ? new LatLng(data.getDoubleExtra("place_latitude", 0), data.getDoubleExtra("place_longitude", 0))
                : null;
        return new Place() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }
}
