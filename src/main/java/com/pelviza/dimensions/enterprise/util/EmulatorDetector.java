/*
 * Guesses whether the app runs on an emulator by comparing build properties read through
 * BuildProps with marker strings loaded through ResourceUtils. The properties are fingerprint,
 * model, manufacturer, brand, device and product. RootedDeviceDetector consults this first and
 * skips its root checks when it reports an emulator. Any failure, including a missing resource, is
 * reported as an emulator. The package-private getters wrap BuildProps so a subclass can
 * substitute values.
 */
package com.pelviza.dimensions.enterprise.util;

import android.content.Context;
import android.content.res.Resources;

import com.pelviza.dimensions.enterprise.logging.WFDLog;

public class EmulatorDetector
{
    private final Context context;
    private final ResourceUtils resourceUtils;

    /**
     * Keeps only the ResourceUtils taken from the WFDUtils passed in, not WFDUtils itself.
     */
    protected EmulatorDetector(final Context context, final WFDUtils wfdUtils)
    {
        this.context = context;
        this.resourceUtils = wfdUtils.getResourceUtils();
    }

    /**
     * Checks if the wfd is running on a Emulator/Simulator
     */
    protected final boolean isEmulator()
    {
        return isAppRunningOnEmulator();
    }

    /**
     * All markers are loaded before any comparison, so one missing resource makes the whole check
     * return true even when other markers would have decided it.
     */
    private boolean isAppRunningOnEmulator()
    {
        try
        {
            final String fingerPrint = getFingerPrint();
            final String model = getModel();
            final String manufacturer = getManufacturer();
            final String brand = getBrand();
            final String device = getDevice();
            final String generic = getProduct();

            // A Resources.NotFoundException from any of these lookups lands in the first catch and
            // yields true.
            final String emulatorContains = resourceUtils.getStringResourceOrException(context, "ed_gc");
            final String emulatorUnknown = resourceUtils.getStringResourceOrException(context, "ed_un");
            final String emulatorGenericSdk = resourceUtils.getStringResourceOrException(context, "ed_ge_sk");
            final String emulatorGenericSdkName = resourceUtils.getStringResourceOrException(context, "ed_ge_sn");
            final String emulatorGeneric64 = resourceUtils.getStringResourceOrException(context, "ed_ge_s64");
            final String emulatorGoogleSdk = resourceUtils.getStringResourceOrException(context, "ed_er");
            final String emulatorAndroidSdkBt = resourceUtils.getStringResourceOrException(context, "ed_ad_sk_bt");
            final String emulatorGenyMotion = resourceUtils.getStringResourceOrException(context, "ed_gn");
            final String emulatorSdkGeneric = resourceUtils.getStringResourceOrException(context, "ed_sk_ge");
            final String emulatorX86 = resourceUtils.getStringResourceOrException(context, "ed_erl");
            final String emulatorX86Boot = resourceUtils.getStringResourceOrException(context, "ed_emu");

            // The short-circuit ORs let the first true condition decide; "ed_gc" is reused as a
            // prefix test on fingerprint, brand and device, and product must equal "ed_ge_sk"
            // where model need only contain it; if a build property is null, the resulting
            // NullPointerException is caught below and gives true.
            return fingerPrint.startsWith(emulatorContains) ||
                    fingerPrint.startsWith(emulatorUnknown) ||
                    model.contains(emulatorGenericSdk) ||
                    (fingerPrint.contains(emulatorGenericSdkName) && device.equals(emulatorGeneric64)) ||
                    model.contains(emulatorGoogleSdk) ||
                    model.contains(emulatorAndroidSdkBt) ||
                    manufacturer.contains(emulatorGenyMotion) ||
                    (brand.startsWith(emulatorContains) && device.startsWith(emulatorContains)) ||
                    emulatorGenericSdk.equals(generic) ||
                    (model.contains(emulatorSdkGeneric) && device.startsWith(emulatorContains)) ||
                    (fingerPrint.contains(emulatorX86) && device.contains(emulatorX86)) ||
                    (fingerPrint.contains(emulatorX86Boot) && device.contains(emulatorX86Boot));
        }
        catch (final Resources.NotFoundException e)
        {
            // Returning true here makes isDeviceRooted skip all root tests and report false.
            WFDLog.e(resourceUtils.getStringResource(context, "ed_c_f_s_r", "ed_c_f_s_r"), e);
            return true;
        }
        catch (final Exception e)
        {
            WFDLog.e(resourceUtils.getStringResource(context, "ed_r_e", "ed_r_e"), e);
            return true;
        }
    }

    /**
     * The getters are package-private and non-final, so code in this package can override them.
     */
    String getFingerPrint()
    {
        return BuildProps.FINGERPRINT;
    }

    String getModel()
    {
        return BuildProps.MODEL;
    }

    String getManufacturer()
    {
        return BuildProps.MANUFACTURER;
    }

    String getBrand()
    {
        return BuildProps.BRAND;
    }

    String getDevice()
    {
        return BuildProps.DEVICE;
    }

    String getProduct()
    {
        return BuildProps.PRODUCT;
    }
}
