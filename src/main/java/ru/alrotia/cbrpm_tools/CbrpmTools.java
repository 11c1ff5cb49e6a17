/*
 * Resolves named device parameters to strings and builds ANDROID_ID-based identifiers, using the
 * application Context from CSPInternalConfig. getSystemValueByParam tests the name
 * case-insensitively in a fixed order. Build fields are returned directly, app and common names
 * are forwarded to CbrpmParameters, and OS names go through CbrpmAndroidVersionTools with the
 * running SDK level. The Context-backed branches catch any Throwable, log it under the "ACSP" tag
 * and fall back to an empty string. getAndroidId and getPackageId return null on failure instead.
 */
package ru.alrotia.cbrpm_tools;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import ru.ZalteVio.JCSP.CSPInternalConfig;
import ru.alrotia.ACSP.tools.log.LogConstants;

/**
 * Class provides utility methods to be used in the package.
 */
public class CbrpmTools implements LogConstants {

    /**
     * method providing device ID (ANDROID_ID).
     *
     * @return deviceId
     */
    public static String getAndroidId() {
        // Stays null when reading the setting throws, so callers must handle null.
        String deviceId = null;
        try {
            deviceId = Settings.Secure.getString(CSPInternalConfig.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            Log.e("ACSP", "ANDROID_ID failure.", ex);
        }
        return deviceId;
    }


    /**
     * method providing package ID for the application
     *
     * @return packageId
     */
    public static String getPackageId() {
        String packageId = null;
        try {
            packageId = CSPInternalConfig.getApplicationContext().getPackageName();
        } catch (Exception ex) {
            Log.e("ACSP", "PACKAGE_ID failure.", ex);
        }
        return packageId;
    }

    /**
     * @return device id and package name concatenated
     */
    public static String getUniqueId() {
        String androidId = getAndroidId();
        String packageId = getPackageId();
        // No separator is inserted: an ID "abc123" and the package "com.example.app" give
        // "abc123com.example.app". If either part is null, the whole result is null.
        if (null != androidId && null != packageId) {
            return androidId + packageId;
        }
        return null;
    }

    /**
     * Returns the value for one parameter name, or "" for an unknown name. A null param throws
     * NullPointerException, since the first test calls a method on it. Each name belongs to at
     * most one branch, so the order of the tests does not change any result.
     */
    public static String getSystemValueByParam(String param) {
        String value = "";
        if (param.equalsIgnoreCase("Build_BOARD")) {
            return Build.BOARD;
        }
        if (param.equalsIgnoreCase("Build_BOOTLOADER")) {
            return Build.BOOTLOADER;
        }
        if (param.equalsIgnoreCase("Build_BRAND")) {
            return Build.BRAND;
        }
        if (param.equalsIgnoreCase("Build_DEVICE")) {
            return Build.DEVICE;
        }
        if (param.equalsIgnoreCase("Build_DISPLAY")) {
            return Build.DISPLAY;
        }
        if (param.equalsIgnoreCase("Build_FINGERPRINT")) {
            return Build.FINGERPRINT;
        }
        if (param.equalsIgnoreCase("Build_HARDWARE")) {
            return Build.HARDWARE;
        }
        if (param.equalsIgnoreCase("Build_ID")) {
            return Build.ID;
        }
        if (param.equalsIgnoreCase("Build_MANUFACTURER")) {
            return Build.MANUFACTURER;
        }
        if (param.equalsIgnoreCase("Build_PRODUCT")) {
            return Build.PRODUCT;
        }
        if (param.equalsIgnoreCase("Build_RADIO")) {
            // Unlike the other Build entries, this is a method call that reads the radio firmware
            // version at run time.
            return Build.getRadioVersion();
        }
        // These names are handled by CbrpmParameters.getAppParameterValue.
        // Telephony_Manager_Group_Identifier_Level1 is accepted there but yields "".
        if (param.equalsIgnoreCase("DisplayMetrics_density") ||
                param.equalsIgnoreCase("DisplayMetrics_densityDpi") ||
                param.equalsIgnoreCase("DisplayMetrics_scaledDensity") ||
                param.equalsIgnoreCase("Package.Manager_getSystemAvailableFeatures") ||
                param.equalsIgnoreCase("Package.Manager_getSystemSharedLibraryNames") ||
                param.equalsIgnoreCase("StatFs_getTotalBytes") ||
                param.equalsIgnoreCase("Telephony_Manager_Group_Identifier_Level1")) {
            Context appContext;
            // The Context is fetched in its own try, so a failure here is logged as a Context
            // problem rather than a read failure; either way the result is "".
            try {
                appContext = CSPInternalConfig.getApplicationContext();
            } catch (Throwable t) {
                Log.e("ACSP", "Context failure for " + param, t);
                return value;
            }
            try {
                value = CbrpmParameters.getAppParameterValue(appContext, param);
            } catch (Throwable t) {
                Log.e("ACSP", "Reading of " + param + " failed.", t);
            }
            return value;
        }

        if (param.equalsIgnoreCase("DeviceID")) {
            // Can return null, unlike the Context-backed branches, which fall back to "".
            return getAndroidId();
        }
        // Both names map to the same Build.MODEL value.
        if (param.equalsIgnoreCase("Device_Model") ||
                param.equalsIgnoreCase("Device_Name")) {
            return Build.MODEL;
        }
        if (param.equalsIgnoreCase("OS_Name")) {
            // Uses the SDK level of the device running the code, so level 34 gives "Android 14".
            return CbrpmAndroidVersionTools.getOsVersion(Build.VERSION.SDK_INT).osName;
        }
        if (param.equalsIgnoreCase("OS_Version")) {
            return CbrpmAndroidVersionTools.getOsVersion(Build.VERSION.SDK_INT).osVersion;
        }
        // Of these names, only Locale, Screen_Resolution and Time_zone return data; the rest come
        // back as "" from CbrpmParameters.getCommonParameterValue.
        if (param.equalsIgnoreCase("Bluetooth_MAC_Address") ||
                param.equalsIgnoreCase("ICCID") ||
                param.equalsIgnoreCase("IMEI") ||
                param.equalsIgnoreCase("Latitude") ||
                param.equalsIgnoreCase("Longitude") ||
                param.equalsIgnoreCase("MAC_address") ||
                param.equalsIgnoreCase("Locale") ||
                param.equalsIgnoreCase("PhoneNumber") ||
                param.equalsIgnoreCase("Screen_Resolution") ||
                param.equalsIgnoreCase("SerialNumber") ||
                param.equalsIgnoreCase("Time_zone") ||
                param.equalsIgnoreCase("Wifi_MAC_Address")) {
            Context appContext;
            try {
                appContext = CSPInternalConfig.getApplicationContext();
            } catch (Throwable t) {
                Log.e("ACSP", "Context failure for " + param, t);
                return "";
            }
            try {
                value = CbrpmParameters.getCommonParameterValue(appContext, param);
            } catch (Throwable t) {
                Log.e("ACSP", "Reading of " + param + " failed.", t);
            }
            return value;
        }

        return value;
    }
}
