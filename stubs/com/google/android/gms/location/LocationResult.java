// Stand-in for Google Play services (play-services-maps/-location/-base), whose map renderer and location
// service cannot run here: a plain replacement with the members this app and android-maps-utils call.
// See README, "Stand-ins".
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(Collections.unmodifiableList(locations));
    }

    /** The newest location of the result. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
