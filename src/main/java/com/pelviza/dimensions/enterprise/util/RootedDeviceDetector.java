/*
 * Decides whether the device is rooted, skipping every root check when EmulatorDetector reports an
 * emulator. runRootedTests chains eight checks with short-circuit OR, so the first positive stops
 * the rest. Most checks build a small helper detector per call and pass it this instance. The
 * helpers then use this class's path, file, command and reader hooks, which are package-private
 * and non-final so they can be overridden. Commands named by string arrays run through
 * Runtime.exec, and their whole output comes back as lines.
 */
package com.pelviza.dimensions.enterprise.util;

import android.content.Context;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

public class RootedDeviceDetector
{
    private final Context context;
    private final ResourceUtils resourceUtils;

    private EmulatorDetector emulatorDetector;

    protected RootedDeviceDetector(final Context context, final WFDUtils wfdUtils)
    {
        this.context = context;
        this.resourceUtils = wfdUtils.getResourceUtils();
        emulatorDetector = new EmulatorDetector(context, wfdUtils);
    }

    /**
     * Checks if the wfd is running on a rooted device as well as not in the emulator
     */
    protected final boolean isDeviceRooted()
    {
        // An emulator result, including one caused by EmulatorDetector failing, returns false
        // without running any root test.
        if (emulatorDetector.isEmulator())
        {
            return false;
        }
        else
        {
            return runRootedTests();
        }
    }

    final boolean verifyTestKeys()
    {
        final String buildTags = getAndroidBuildTags();
        final String testKeysString = resourceUtils.getStringResource(context, "rd_t_k", "");

        // The "" fallback disables the check, since without the isEmpty guard contains("") would
        // be true for every non-null tag string.
        return buildTags != null && !testKeysString.isEmpty() && buildTags.contains(testKeysString);
    }

    /**
     * @return TAGS part of the build properties
     */
    String getAndroidBuildTags()
    {
        return BuildProps.TAGS;
    }

    private boolean runRootedTests() {
        // Checks after the first positive one never run, so their logging and any commands they
        // would start are skipped.
        return  detectRootManagementApps() ||
                detectPotentiallyDangerousApps() ||
                checkForBinaries() ||
                checkForDangerousProps() ||
                verifyTestKeys() ||
                checkSuExists() ||
                checkForRWPaths() ||
                checkForKnownPaths();
    }

    final boolean checkForKnownPaths()
    {
        final KnownPathDetector knownPathDetector = new KnownPathDetector(this, context, resourceUtils);
        return knownPathDetector.checkForKnownPaths();
    }

    boolean pathExists(final String path)
    {
        return new File(path).exists();
    }

    final boolean checkForDangerousProps()
    {
        final DangerousPropsDetector dangerousPropsDetector = new DangerousPropsDetector(this, context, resourceUtils);
        return dangerousPropsDetector.checkForDangerousProps();
    }

    final boolean checkForBinaries()
    {
        BinaryDetector binaryDetector = new BinaryDetector(this, context, resourceUtils);
        return binaryDetector.checkForBinaries();
    }

    boolean fileExists(final File file, final String filename)
    {
        return file.exists();
    }

    String[] propsReader()
    {
        return commandReader(resourceUtils.getStringArrayResource(context, "rd_g_p"));
    }

    String[] mountReader()
    {
        return commandReader(resourceUtils.getStringArrayResource(context, "rd_m"));
    }

    /**
     * Runs the command, reads all of its standard output into one string and splits it on
     * newlines. The stream is closed and the process destroyed even when reading fails. Any
     * exception, including empty output, is logged with the command and turns into null, which
     * both callers treat as nothing found.
     */
    private String[] commandReader(final String[] command)
    {
        try
        {
            final Process process = getExecProcess(command);
            try (final InputStream in = process.getInputStream())
            {
                final String commandOutput = getCommandValue(in);
                return commandOutput.split("\n");
            }
            finally
            {
                process.destroy();
            }
        }
        catch (final Exception e)
        {
            final String errorReadingCommand = resourceUtils.getStringResource(context, "rd_c_r_e", "rd_c_r_e");
            WFDLog.e(errorReadingCommand + Arrays.toString(command), e);
            return null;
        }

    }

    String getCommandValue(final InputStream in)
    {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // stream as one token; an empty stream throws NoSuchElementException.
        return new Scanner(in).useDelimiter("\\A").next();
    }

    final boolean checkForRWPaths()
    {
        final RWPathDetector rwPathDetector = new RWPathDetector(this, context, resourceUtils);
        return rwPathDetector.checkForRWPaths();
    }

    final boolean checkSuExists()
    {
        final SuDetector suDetector = new SuDetector(this, context, resourceUtils);
        return suDetector.checkSuExists();
    }

    /**
     * Reads only the first line; null means the command printed nothing.
     */
    String getWhichSuContent(final BufferedReader in) throws IOException
    {
        return in.readLine();
    }

    /**
     * A subclass can override this to supply its own Process.
     */
    Process getExecProcess(final String[] command) throws IOException
    {
        return Runtime.getRuntime().exec(command);
    }

    final boolean detectRootManagementApps()
    {
        final RootManagementAndDangerousAppDetector appDetector = new RootManagementAndDangerousAppDetector(context, resourceUtils);
        return appDetector.detectRootManagementApps();
    }

    final boolean detectPotentiallyDangerousApps()
    {
        final RootManagementAndDangerousAppDetector appDetector = new RootManagementAndDangerousAppDetector(context, resourceUtils);
        return appDetector.detectPotentiallyDangerousApps();
    }

    final void setEmulatorDetector(final EmulatorDetector emulatorDetector)
    {
        // Allowed only when WFDUtils.isUnitTest() is true; otherwise it throws, leaving the
        // detector made in the constructor in place.
        if (!WFDUtils.isUnitTest()) throw new RuntimeException("Not meant to be called");

        this.emulatorDetector = emulatorDetector;
    }
}
