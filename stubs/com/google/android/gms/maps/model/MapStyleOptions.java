// Stand-in for Google Play services (play-services-maps/-location/-base), whose map renderer and location
// service cannot run here: a plain replacement with the members this app and android-maps-utils call.
// See README, "Stand-ins".
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read the style resource " + resourceId, e);
        }
    }
}
