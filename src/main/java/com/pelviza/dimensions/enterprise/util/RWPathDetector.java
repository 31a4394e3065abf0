/*
 * Looks for mount points listed in the "rd_p_n_w" array that are mounted with the rw option. It
 * reads the command output from RootedDeviceDetector.mountReader line by line. Each line is split
 * on single spaces. Field 1 is taken as the mount point and field 3 as the comma-separated
 * options.
 */
package com.pelviza.dimensions.enterprise.util;

import android.content.Context;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

final class RWPathDetector
{
    private final RootedDeviceDetector rootedDeviceDetector;
    private final Context context;
    private final ResourceUtils resourceUtils;

    RWPathDetector(final RootedDeviceDetector rootedDeviceDetector, final Context context, final ResourceUtils resourceUtils)
    {
        this.rootedDeviceDetector = rootedDeviceDetector;
        this.context = context;
        this.resourceUtils = resourceUtils;
    }

    boolean checkForRWPaths()
    {
        boolean result = false;

        // Null means the command failed, which counts as no writable paths.
        final String[] lines = rootedDeviceDetector.mountReader();

        if (lines == null)
        {
            return false;
        }

        for (final String line : lines)
        {
            // Example: "dev /x ext4 rw,seclabel 0 0" gives mount point "/x" and options
            // "rw,seclabel"; a run of spaces yields empty fields and shifts these indexes.
            final String[] args = line.split(" ");

            if (args.length < 4)
            {
                WFDLog.e(resourceUtils.getStringResource(context, "rd_e_f_m_l", "rd_e_f_m_l") + line);
                continue;
            }

            final String mountPoint = args[1];
            final String mountOptions = args[3];

            // The array is reloaded for every mount line; both comparisons ignore case and need
            // the whole field to match, so "rw" inside a longer option does not count.
            for (final String pathToCheck : resourceUtils.getStringArrayResource(context, "rd_p_n_w"))
            {
                if (mountPoint.equalsIgnoreCase(pathToCheck))
                {
                    for (final String option : mountOptions.split(","))
                    {
                        if (option.equalsIgnoreCase("rw"))
                        {
                            final String rwPathChecked = resourceUtils.getStringResource(context, "rd_m_w_r_w_p", "rd_m_w_r_w_p");
                            WFDLog.d(pathToCheck + rwPathChecked + line);
                            result = true;
                            // This leaves only the option loop; the remaining paths and lines are
                            // still checked and logged.
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }
}
