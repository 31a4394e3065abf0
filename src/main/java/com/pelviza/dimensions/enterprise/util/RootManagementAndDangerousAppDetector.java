/*
 * Checks whether any package named in one of two string arrays, "rd_k_r_a_p" or "rd_k_d_a_p", is
 * installed, by asking PackageManager for each name's info. Both package-level checks copy their
 * array into a list and hand it to isAnyPackageFromListInstalled. That method logs every package
 * it finds.
 */
package com.pelviza.dimensions.enterprise.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class RootManagementAndDangerousAppDetector
{
    private final Context context;
    private final ResourceUtils resourceUtils;

    RootManagementAndDangerousAppDetector(final Context context, final ResourceUtils resourceUtils)
    {
        this.context = context;
        this.resourceUtils = resourceUtils;
    }

    /**
     * @return true if we detect that root management apps are installed
     */
    boolean detectRootManagementApps()
    {
        final String[] rootManagementApps = resourceUtils.getStringArrayResource(context, "rd_k_r_a_p");
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list.
        final List<String> listOfPackages = new ArrayList<>(Arrays.asList(rootManagementApps));

        return isAnyPackageFromListInstalled(listOfPackages);
    }

    /**
     * @return true if we detect that potentially dangerous apps are installed
     */
    boolean detectPotentiallyDangerousApps()
    {
        // Passes null, so only the resource list is checked; the private overload can also append
        // extra package names.
        return detectPotentiallyDangerousApps(null);
    }

    private boolean detectPotentiallyDangerousApps(final String[] additionalRootedPackages)
    {
        final String[] rootedApps = resourceUtils.getStringArrayResource(context, "rd_k_d_a_p");
        final List<String> rootedPackages = new ArrayList<>(Arrays.asList(rootedApps));

        // Null or empty extras leave the resource list unchanged; duplicates are not removed, so a
        // name may be looked up twice.
        if (additionalRootedPackages != null && additionalRootedPackages.length > 0)
        {
            rootedPackages.addAll(Arrays.asList(additionalRootedPackages));
        }

        return isAnyPackageFromListInstalled(rootedPackages);
    }

    /**
     * @param packages package names to look up
     * @return true if at least one of the packages is installed
     */
    private boolean isAnyPackageFromListInstalled(final List<String> packages)
    {
        final PackageManager pm = context.getPackageManager();
        boolean foundPackage = false;

        // The loop does not stop at the first hit, so every installed package in the list is
        // logged at error level before returning.
        for (final String packageInfo : packages)
        {
            try
            {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which the empty catch swallows; only whether the call succeeds matters.
                pm.getPackageInfo(packageInfo, 0);
                final String detectedExtraPkg = resourceUtils.getStringResource(context, "rd_r_m_a_d", "rd_r_m_a_d");
                WFDLog.e(packageInfo + detectedExtraPkg);
                foundPackage = true;
            }
            catch (final PackageManager.NameNotFoundException ignored) { }
        }

        return foundPackage;
    }
}
