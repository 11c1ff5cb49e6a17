/*
 * Maps an Android API level to a display name and a release-version string. getOsVersion switches
 * over the Build.VERSION_CODES constants and packs the pair into an immutable OsInfo. For example,
 * level 23 (M) gives "Android Marshmallow" and "6.0". A level with no matching case falls through
 * to the defaults. CbrpmTools passes the running device's Build.VERSION.SDK_INT and reads one
 * field of the result.
 */
package ru.alrotia.cbrpm_tools;

import android.os.Build;

public class CbrpmAndroidVersionTools {
    /**
     * Prefix for every name built below, and the whole name when the level is unknown.
     */
    private static final String ANDROID_OS = "Android";
    /**
     * Immutable pair of the name and version picked by getOsVersion. The constructor is private,
     * so only code in CbrpmAndroidVersionTools can build one.
     */
    public static class OsInfo {
        public final String osName;
        public final String osVersion;

        private OsInfo(String osName, String osVersion) {
            this.osName = osName;
            this.osVersion = osVersion;
        }
    }
    /**
     * Returns the name and version for one API level. Release names are used through Pie; from Q
     * on, the name carries the version number instead, so level 34 gives "Android 14" with version
     * "14". Several levels share one name and differ only in version, such as the three Eclair
     * codes "2.0", "2.0.1" and "2.1".
     */
    public static OsInfo getOsVersion(int androidVersionNumber) {
        // These defaults stay for any level that no case matches: name "Android" and an empty
        // version. Every case assigns a non-null string, so neither field is ever null.
        String osName = ANDROID_OS;
        String osVersion = "";
        // The VERSION_CODES entries are compile-time int constants, which lets them serve as case
        // labels. There is no default branch, so an unmatched level keeps the values set above.
        switch (androidVersionNumber) {
            case Build.VERSION_CODES.BASE:
                osVersion = "1.0";
                osName = ANDROID_OS + " 1.0";
                break;
            case Build.VERSION_CODES.BASE_1_1:
                osVersion = "1.1";
                osName = ANDROID_OS + " 1.1";
                break;
            case Build.VERSION_CODES.CUPCAKE:
                osVersion = "1.5";
                osName = ANDROID_OS + " Cupcake";
                break;
            case Build.VERSION_CODES.DONUT:
                osVersion = "1.6";
                osName = ANDROID_OS + " Donut";
                break;
            case Build.VERSION_CODES.ECLAIR:
                osVersion = "2.0";
                osName = ANDROID_OS + " Eclair";
                break;
            case Build.VERSION_CODES.ECLAIR_0_1:
                osVersion = "2.0.1";
                osName = ANDROID_OS + " Eclair";
                break;
            case Build.VERSION_CODES.ECLAIR_MR1:
                osVersion = "2.1";
                osName = ANDROID_OS + " Eclair";
                break;
            case Build.VERSION_CODES.FROYO:
                osVersion = "2.2";
                osName = ANDROID_OS + " Froyo";
                break;
            case Build.VERSION_CODES.GINGERBREAD:
                osVersion = "2.3";
                osName = ANDROID_OS + " Gingerbread";
                break;
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                osVersion = "2.3.3";
                osName = ANDROID_OS + " Gingerbread";
                break;
            case Build.VERSION_CODES.HONEYCOMB:
                osVersion = "3.0";
                osName = ANDROID_OS + " Honeycomb";
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR1:
                osVersion = "3.1";
                osName = ANDROID_OS + " Honeycomb";
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                osVersion = "3.2";
                osName = ANDROID_OS + " Honeycomb";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                osVersion = "4.0";
                osName = ANDROID_OS + " Ice Cream Sandwich";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                osVersion = "4.0.3";
                osName = ANDROID_OS + " Ice Cream Sandwich";
                break;
            case Build.VERSION_CODES.JELLY_BEAN:
                osVersion = "4.1";
                osName = ANDROID_OS + " Jelly Bean";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
                osVersion = "4.2";
                osName = ANDROID_OS + " Jelly Bean";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                osVersion = "4.3";
                osName = ANDROID_OS + " Jelly Bean";
                break;
            case Build.VERSION_CODES.KITKAT:
                osVersion = "4.4";
                osName = ANDROID_OS + " KitKat";
                break;
            // The watch release gets its own version string, "4.4W", but shares the KitKat name.
            case Build.VERSION_CODES.KITKAT_WATCH:
                osVersion = "4.4W";
                osName = ANDROID_OS + " KitKat";
                break;
            case Build.VERSION_CODES.LOLLIPOP:
                osVersion = "5.0";
                osName = ANDROID_OS + " Lollipop";
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                osVersion = "5.1";
                osName = ANDROID_OS + " Lollipop";
                break;
            case Build.VERSION_CODES.M:
                osVersion = "6.0";
                osName = ANDROID_OS + " Marshmallow";
                break;
            case Build.VERSION_CODES.N:
                osVersion = "7.0";
                osName = ANDROID_OS + " Nougat";
                break;
            case Build.VERSION_CODES.N_MR1:
                osVersion = "7.1";
                osName = ANDROID_OS + " Nougat";
                break;
            case Build.VERSION_CODES.O:
                osVersion = "8.0";
                osName = ANDROID_OS + " Oreo";
                break;
            case Build.VERSION_CODES.O_MR1:
                osVersion = "8.1";
                osName = ANDROID_OS + " Oreo";
                break;
            // Versions from here mostly drop the minor part, giving "9" rather than "9.0"; S_V2
            // below is the one exception.
            case Build.VERSION_CODES.P:
                osVersion = "9";
                osName = ANDROID_OS + " Pie";
                break;
            case Build.VERSION_CODES.Q:
                osVersion = "10";
                osName = ANDROID_OS + " 10";
                break;
            case Build.VERSION_CODES.R:
                osVersion = "11";
                osName = ANDROID_OS + " 11";
                break;
            case Build.VERSION_CODES.S:
                osVersion = "12";
                osName = ANDROID_OS + " 12";
                break;
            // Among the numbered releases, this is the one whose name suffix, "12L", differs from
            // its version, "12.1".
            case Build.VERSION_CODES.S_V2:
                osVersion = "12.1";
                osName = ANDROID_OS + " 12L";
                break;
            case Build.VERSION_CODES.TIRAMISU:
                osVersion = "13";
                osName = ANDROID_OS + " 13";
                break;
            case Build.VERSION_CODES.UPSIDE_DOWN_CAKE:
                osVersion = "14";
                osName = ANDROID_OS + " 14";
                break;
            case Build.VERSION_CODES.VANILLA_ICE_CREAM:
                osVersion = "15";
                osName = ANDROID_OS + " 15";
                break;
        }
        // A fresh OsInfo is built on every call; nothing is cached.
        return new OsInfo(osName, osVersion);
    }
}
