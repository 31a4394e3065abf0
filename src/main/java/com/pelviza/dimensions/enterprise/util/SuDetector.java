/*
 * Reports whether running the command from the "rd_w_s" array prints at least one line. Starting
 * the process and reading the first line both go through RootedDeviceDetector, so either can be
 * replaced. Any error gives false, and a started process is destroyed in the finally block.
 */
package com.pelviza.dimensions.enterprise.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class SuDetector
{
    private final RootedDeviceDetector rootedDeviceDetector;
    private final Context context;
    private final ResourceUtils resourceUtils;

    SuDetector(final RootedDeviceDetector rootedDeviceDetector, final Context context, final ResourceUtils resourceUtils)
    {
        this.rootedDeviceDetector = rootedDeviceDetector;
        this.context = context;
        this.resourceUtils = resourceUtils;
    }

    boolean checkSuExists()
    {
        Process process = null;

        try
        {
            // At least two entries are needed whenever the first starts with "s"; an empty or
            // too-short array throws, and the catch turns that into false.
            final String[] strArray = resourceUtils.getStringArrayResource(context, "rd_w_s");

            // Swap the first two entries when the first one starts with "s"
            if(strArray[0].startsWith("s")){
                String temp = strArray[0];
                strArray[0] = strArray[1];
                strArray[1] = temp;
            }

            process = rootedDeviceDetector.getExecProcess(strArray);
            final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String result = rootedDeviceDetector.getWhichSuContent(in);

            // Any first line, even an empty one, counts as found; only end of stream gives false.
            return null != result;
        }
        catch (final Throwable ignored)
        {
            return false;
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }
    }
}
