package ru.ZalteVio.JCSP;

import android.content.Context;

/**
 * The provider's state inside the process: the application context that NCSPConfig.init gave it.
 */
public final class CSPInternalConfig {
    /**
     * volatile, so a context set on one thread is seen by the others.
     */
    private static volatile Context applicationContext;

    private CSPInternalConfig() {
    }

    static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static boolean isInitiated() {
        return applicationContext != null;
    }

    /**
     * Throws IllegalStateException until the provider is initiated.
     */
    public static Context getApplicationContext() {
        // Read once, so the null check and the returned value are the same reference.
        Context context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("CSP is not initiated");
        }
        return context;
    }
}
