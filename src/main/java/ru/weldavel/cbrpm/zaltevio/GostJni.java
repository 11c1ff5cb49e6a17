/*
 * Declares the native entry points of the "gostjni" library, which is loaded on class
 * initialization; getUrl returns its outcome as a CbrpmResult with a map payload.
 */
package ru.weldavel.cbrpm.zaltevio;

import java.util.Map;

public class GostJni {

    public static native void setDebugEnabled(boolean isDebugEnabled);
    public static native CbrpmResult<Map<String, Object>> getUrl(long userId, String link, String[] headers, String method, String body);
    public static native void init();
    public static native void deinit();

    static {
        System.loadLibrary("gostjni");
    }
}
