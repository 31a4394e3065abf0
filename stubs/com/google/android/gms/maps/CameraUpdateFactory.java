// Stand-in for Google Play services (play-services-maps/-location/-base), whose map renderer and location
// service cannot run here: a plain replacement with the members this app and android-maps-utils call.
// See README, "Stand-ins".
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((current, width, height) -> new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height) -> new CameraPosition(latLng, zoom));
    }

    /** The highest zoom at which the bounds fit the map, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, width, height) -> {
            double x = Projection.worldX(bounds.northeast) - Projection.worldX(bounds.southwest);
            if (x < 0) x += 1;
            double y = Projection.worldY(bounds.southwest) - Projection.worldY(bounds.northeast);
            double zoomX = log2(Math.max(1, width - 2 * padding) / (Projection.TILE_SIZE * Math.max(x, 1e-12)));
            double zoomY = log2(Math.max(1, height - 2 * padding) / (Projection.TILE_SIZE * Math.max(y, 1e-12)));
            float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
            return new CameraPosition(bounds.getCenter(), zoom);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
