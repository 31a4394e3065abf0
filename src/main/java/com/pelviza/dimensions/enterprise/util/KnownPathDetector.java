/*
 * Returns true as soon as any path in the "rd_p_c" string array exists. Each check goes through
 * RootedDeviceDetector.pathExists, so a subclass can replace the file test.
 */
package com.pelviza.dimensions.enterprise.util;

import android.content.Context;

final class KnownPathDetector
{
    private final RootedDeviceDetector rootedDeviceDetector;
    private final Context context;
    private final ResourceUtils resourceUtils;

    KnownPathDetector(final RootedDeviceDetector rootedDeviceDetector, final Context context, final ResourceUtils resourceUtils)
    {
        this.rootedDeviceDetector = rootedDeviceDetector;
        this.context = context;
        this.resourceUtils = resourceUtils;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    boolean checkForKnownPaths()
    {
        // Paths are checked in array order, and an empty array gives false; nothing is logged on a
        // hit.
        final String[] pathsThatShouldNotBeThere = resourceUtils.getStringArrayResource(context, "rd_p_c");
        for (final String path : pathsThatShouldNotBeThere)
        {
            if (rootedDeviceDetector.pathExists(path))
            {
                return true;
            }
        }

        return false;
    }
}
