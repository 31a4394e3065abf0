// Stand-in for Google Play services (play-services-maps/-location/-base), whose map renderer and location
// service cannot run here: a plain replacement with the members this app and android-maps-utils call.
// See README, "Stand-ins".
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> map;
    private boolean visible = true;

    /** Made by the map, which keeps it in the given collection until it is removed. */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> map) {
        this.map = map;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
