/*
 * Reads device and app properties by name and returns each as a string; CbrpmTools calls both
 * lookups. The names are split into a common set and an app set. Each lookup compares the
 * requested name case-insensitively against a chain of branches. The result stays empty when a
 * branch collects nothing or the name is unknown. Both lookups need an application Context for
 * resources, system services and the package manager.
 */
package ru.alrotia.cbrpm_tools;

import android.content.Context;
import android.icu.util.TimeZone;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import ru.alrotia.ACSP.tools.log.LogConstants;

public class CbrpmParameters implements LogConstants {

    /**
     * Only Locale, Screen_Resolution and Time_zone produce a value; every other listed name, and
     * any unknown name, returns "". A null name throws NullPointerException.
     */
    public static String getCommonParameterValue(Context appContext, String name) {
        String value = "";
        if (name.equalsIgnoreCase("Bluetooth_MAC_Address")) {
            // not collected
        } else if (name.equalsIgnoreCase("MAC_address")) {
            // not collected
        } else if (name.equalsIgnoreCase("Wifi_MAC_Address")) {
            // not collected
        } else if (name.equalsIgnoreCase("ICCID")) {
            // not collected
        } else if (name.equalsIgnoreCase("IMEI")) {
            // not collected
        } else if (name.equalsIgnoreCase("Latitude")) {
            // not collected
        } else if (name.equalsIgnoreCase("Locale")) {
            LocaleList localeList = appContext.getResources().getConfiguration().getLocales();
            // only the first (primary) locale is reported
            if (!localeList.isEmpty()) {
                Locale locale = localeList.get(0);
                // Gives the BCP 47 form, for example "en-US".
                value = locale.toLanguageTag();
            }
        } else if (name.equalsIgnoreCase("Longitude")) {
            // not collected
        } else if (name.equalsIgnoreCase("PhoneNumber")) {
            // not collected
        } else if (name.equalsIgnoreCase("Screen_Resolution")) {
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Real metrics cover the full display, including areas taken by system bars, so a 1080
            // by 2400 panel yields "1080x2400" whatever the app window size.
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            value = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        } else if (name.equalsIgnoreCase("SerialNumber")) {
            // not collected
        } else if (name.equalsIgnoreCase("Time_zone")) {
            // Reports the ID of ICU's default zone, such as "Europe/Moscow".
            TimeZone tz = TimeZone.getDefault();
            value = tz.getID();
        }
        return value;
    }

    public static String getAppParameterValue(Context appContext, String param) {
        String value = "";

        // Density values are rendered with Float.toString; densityDpi is an int widened to float,
        // so 480 becomes "480.0".
        if (param.equalsIgnoreCase("DisplayMetrics_density")) {
            value = Float.toString(appContext.getResources().getDisplayMetrics().density);
        } else if (param.equalsIgnoreCase("DisplayMetrics_densityDpi")) {
            value = Float.toString(appContext.getResources().getDisplayMetrics().densityDpi);
        } else if (param.equalsIgnoreCase("DisplayMetrics_scaledDensity")) {
            value = Float.toString(appContext.getResources().getDisplayMetrics().scaledDensity);
        } else if (param.equalsIgnoreCase("Package.Manager_getSystemAvailableFeatures")) {
            // Joins the names of all system features with ";", in the order the package manager
            // returns them.
            value = Arrays.stream(appContext.getPackageManager().getSystemAvailableFeatures()).map(f -> f.name).collect(Collectors.joining(";"));
        } else if (param.equalsIgnoreCase("Package.Manager_getSystemSharedLibraryNames")) {
            // The shared library list can be null, which leaves the value empty.
            String[] array = appContext.getPackageManager().getSystemSharedLibraryNames();
            if (null != array) {
                value = String.join(";", array);
            }
        } else if (param.equalsIgnoreCase("StatFs_getTotalBytes")) {
            // Reports the total size, in bytes, of the filesystem holding the data directory, as a
            // decimal string.
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            value = Long.toString(stat.getTotalBytes());
        } else if (param.equalsIgnoreCase("Telephony_Manager_Group_Identifier_Level1")) {
            // not collected
        }

        return value;
    }
}
