// Stand-in for Google Play services (play-services-maps/-location/-base), whose map renderer and location
// service cannot run here: a plain replacement with the members this app and android-maps-utils call.
// See README, "Stand-ins".
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web Mercator: the world is TILE_SIZE * 2^zoom pixels wide. */
public final class Projection {
    static final double TILE_SIZE = 256;
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double scale = TILE_SIZE * Math.pow(2, camera.zoom);
        double cx = worldX(camera.target);
        double cy = worldY(camera.target);
        double halfWidth = width / 2.0 / scale;
        double halfHeight = height / 2.0 / scale;
        LatLng southwest = new LatLng(latitude(Math.min(1, cy + halfHeight)), (cx - halfWidth) * 360 - 180);
        LatLng northeast = new LatLng(latitude(Math.max(0, cy - halfHeight)), (cx + halfWidth) * 360 - 180);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** 0 at 180 W to 1 at 180 E. */
    static double worldX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    /** 0 at the north edge to 1 at the south edge. */
    static double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
