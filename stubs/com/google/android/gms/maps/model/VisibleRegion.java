// Stand-in for Google Play services (play-services-maps/-location/-base), whose map renderer and location
// service cannot run here: a plain replacement with the members this app and android-maps-utils call.
// See README, "Stand-ins".
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
