/*
 * Singleton that reports whether Google Play services is usable on the device. isGoogleDevice
 * first checks that the GoogleApiAvailability class can be loaded at runtime. It then asks that
 * class for the availability status against the application context held by WFDUtils. Any status
 * other than SUCCESS counts as unavailable and is logged.
 */
package com.pelviza.dimensions.enterprise.util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelviza.dimensions.enterprise.logging.WFDLog;

/**
 * Checks if Device is GooglePlay Supported.
 */
@SuppressWarnings("unused")
public class GoogleDeviceMgr {

    private static final String LOG_PREFIX = "GoogleDeviceMgr::";
    /**
     * Created eagerly when the class loads; the private constructor blocks other instances made
     * through new.
     */
    private static GoogleDeviceMgr instance = new GoogleDeviceMgr();

    /**
     * constructor
     */
    private GoogleDeviceMgr () {
    }

    /**
     * @return singleton instance
     */
    public static GoogleDeviceMgr getInstance () {
        return instance;
    }

    /**
     * Determine if this device has GooglePlay Services
     *
     * @return true if GooglePlay Services detected
     */
    public boolean isGoogleDevice () {
        try {
            // If the library is absent, Class.forName throws ClassNotFoundException and the method
            // returns false before hasPlayServices is reached.
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");

            if (hasPlayServices()) {
                return true;
            }
        }
        catch (final ClassNotFoundException e) {
            return false;
        }
        return false;
    }
    protected boolean hasPlayServices() {
        // Uses the application context held by the WFDUtils singleton.
        final int status = getGoogleApiAvailabilityInstance().isGooglePlayServicesAvailable(WFDUtils.getInstance().getAppContext());

        if (status != ConnectionResult.SUCCESS) {
            // Wrapping the status code in a ConnectionResult gives a readable status in the log.
            WFDLog.d(LOG_PREFIX + "Google play services status is: "  + new ConnectionResult(status));
            return false;
        }
        return true;
    }

    /**
     * Overridable so a subclass can supply its own GoogleApiAvailability.
     */
    protected GoogleApiAvailability getGoogleApiAvailabilityInstance() {
        return GoogleApiAvailability.getInstance();
    }
}
