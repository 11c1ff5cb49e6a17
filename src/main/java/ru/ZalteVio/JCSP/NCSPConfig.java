package ru.ZalteVio.JCSP;

import android.content.Context;

/**
 * Entry point of the crypto provider: gives it the application context.
 */
public final class NCSPConfig {

    private NCSPConfig() {
    }

    /**
     * Hands the application context to the provider and marks it initiated; answers 0.
     */
    public static int init(Context context) {
        // The application context is kept rather than the passed one. A null context throws
        // NullPointerException, and a second call replaces the first.
        CSPInternalConfig.setApplicationContext(context.getApplicationContext());
        return 0;
    }

    public static boolean isInitiated() {
        return CSPInternalConfig.isInitiated();
    }
}
