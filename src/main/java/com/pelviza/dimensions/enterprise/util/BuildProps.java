package com.pelviza.dimensions.enterprise.util;

import android.os.Build;

/**
 * The device's build properties that the emulator and root detectors match, read from
 * {@link Build}.
 */
final class BuildProps {
    static final String FINGERPRINT = Build.FINGERPRINT;
    static final String MODEL = Build.MODEL;
    static final String MANUFACTURER = Build.MANUFACTURER;
    static final String BRAND = Build.BRAND;
    static final String DEVICE = Build.DEVICE;
    static final String PRODUCT = Build.PRODUCT;
    static final String TAGS = Build.TAGS;

    private BuildProps() {
    }
}
