/*
 * Holds an immutable location, built either from a JSON record or from explicit values. A location
 * carries either a numeric location_id or a one-letter service code plus service_id. The JSON and
 * id constructors leave the service fields null, while the service constructor leaves location_id
 * null.
 */
package com.telsatia.viewmodel;

import org.json.JSONObject;

public class Location {
    public final Double altitude;
    public final Double latitude;
    public final Double longitude;
    public final String location_name;
    public final Integer location_id;
    public final String location_service;
    public final String service_id;

    /**
     * Missing coordinates become NaN through optDouble, and a missing location_id becomes 0
     * through optInt. location_name stays null when the field is absent or JSON null.
     */
    Location(JSONObject data) {
        altitude = data.optDouble("altitude");
        latitude = data.optDouble("latitude");
        longitude = data.optDouble("longitude");
        String locationName = null;
        if (!data.isNull("location_name")) {
            locationName = data.optString("location_name");
        }
        location_name = locationName;
        location_id = data.optInt("location_id");
        location_service = null;
        service_id = null;
    }

    public Location(Double latitude, Double longitude, Double altitude, String name, Integer id) {
        this.altitude = altitude;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location_name = name;
        this.location_id = id;
        this.location_service = null;
        this.service_id = null;
    }

    /**
     * service_type must not be null; its one-letter code is stored, not its enum name.
     */
    public Location(Double latitude, Double longitude, Double altitude, String name, LocationService service_type, String id) {
        this.altitude = altitude;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location_name = name;
        this.location_id = null;
        this.location_service = service_type.toString();
        this.service_id = id;
    }

    public enum LocationService {
        apple, google;

        /**
         * Maps apple to "A" and google to "G", so toString differs from name().
         */
        @Override
        public String toString() {
            return (this == apple ? "A" : (this == google ? "G" : ""));
        }
    }
}
