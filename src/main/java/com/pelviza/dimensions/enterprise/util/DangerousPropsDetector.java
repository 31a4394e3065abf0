/*
 * Decides whether the device's property listing holds any key set to a flagged value. Flagged
 * pairs come from the "rd_d_p_s" array as "key;value" strings. The listing comes from
 * RootedDeviceDetector.propsReader, which runs a command and returns its output as lines, or null
 * when the run fails. A line matches when it contains the key and also the value wrapped in square
 * brackets.
 */
package com.pelviza.dimensions.enterprise.util;

import android.content.Context;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import java.util.HashMap;
import java.util.Map;

final class DangerousPropsDetector
{
    private final RootedDeviceDetector rootedDeviceDetector;
    private final Context context;
    private final ResourceUtils resourceUtils;

    DangerousPropsDetector(final RootedDeviceDetector rootedDeviceDetector, final Context context, final ResourceUtils resourceUtils)
    {
        this.rootedDeviceDetector = rootedDeviceDetector;
        this.context = context;
        this.resourceUtils = resourceUtils;
    }

    boolean checkForDangerousProps()
    {
        final Map<String, String> dangerousProps = new HashMap<>();

        for (final String prop : resourceUtils.getStringArrayResource(context, "rd_d_p_s"))
        {
            // Only the first two pieces are kept, so "a;b;c" maps a to b, and an entry with no
            // semicolon is logged and skipped; a repeated key keeps its last value because
            // HashMap.put replaces it.
            final String[] propSplit = prop.split(";");
            if (propSplit.length < 2)
            {
                WFDLog.e(prop + " wasn't able to be split into a key:value pair");
                continue;
            }
            dangerousProps.put(propSplit[0], propSplit[1]);
        }

        final String[] lines = rootedDeviceDetector.propsReader();

        // A failed command read counts as no dangerous props.
        if (lines == null)
        {
            return false;
        }

        boolean result = false;

        for (final String line : lines)
        {
            for (final Map.Entry<String, String> entry : dangerousProps.entrySet())
            {
                if (line.contains(entry.getKey()))
                {
                    // Example: entry "x;1" matches a line containing both "x" and "[1]", such as
                    // "[x]: [1]"; both are separate substring tests, so key and value need not be
                    // adjacent.
                    final String badValue = '[' + entry.getValue() + ']';
                    if (line.contains(badValue))
                    {
                        final String dangerousString = resourceUtils.getStringResource(context, "rd_d", "rd_d");
                        WFDLog.d(entry.getKey() + " = " + badValue + dangerousString);
                        // Scanning goes on after a match so every hit is logged.
                        result = true;
                    }
                }
            }
        }
        return result;
    }
}
