// Stand-in for Google Play services (play-services-maps/-location/-base), whose map renderer and location
// service cannot run here: a plain replacement with the members this app and android-maps-utils call.
// See README, "Stand-ins".
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
