/*
 * Reports whether any name in the "rd_b" string array exists as a file under any directory in the
 * "rd_s_p" array. Each candidate file is tested through the RootedDeviceDetector it is given, via
 * fileExists. checkForBinaries walks the names and stops at the first hit, while checkForBinary
 * tests one name against every directory.
 */
package com.pelviza.dimensions.enterprise.util;

import android.content.Context;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import java.io.File;

final class BinaryDetector
{
    private final RootedDeviceDetector rootedDeviceDetector;
    private final Context context;
    private final ResourceUtils resourceUtils;

    BinaryDetector(final RootedDeviceDetector rootedDeviceDetector, final Context context, final ResourceUtils resourceUtils)
    {
        this.rootedDeviceDetector = rootedDeviceDetector;
        this.context = context;
        this.resourceUtils = resourceUtils;
    }

    /**
     * Both arrays come from ResourceUtils, and an empty name array gives false.
     */
    boolean checkForBinaries()
    {
        String[] prgExists = resourceUtils.getStringArrayResource(context, "rd_b");

        for (String prgExist : prgExists)
        {
            if (checkForBinary(prgExist))
            {
                return true;
            }
        }

        return false;
    }

    private boolean checkForBinary(final String filename)
    {
        boolean hasBinary = false;
        // The directory list is reloaded for each name; completePath is plain concatenation used
        // only in the log line, while the File tested is built from the directory and name as two
        // arguments.
        final String[] places = resourceUtils.getStringArrayResource(context, "rd_s_p");

        for (final String where : places)
        {
            final String completePath = where + filename;
            final File test = new File(where, filename);
            // The loop does not stop at a match, so every directory holding the name is logged
            // before true is returned.
            if (rootedDeviceDetector.fileExists(test, filename))
            {
                WFDLog.d(completePath + resourceUtils.getStringResource(context, "rd_b_d", "rd_b_d"));
                hasBinary = true;
            }
        }
        return hasBinary;
    }
}
