/*
 * Holds one lazily created, shared Gson and exposes its typed JSON encoding.
 */
package ru.weldavel.cbrpm.zaltevio;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class LazyGson {
    private static volatile LazyGson instance;
    private final Gson gson;

    public static LazyGson getInstance() {
        // Double-checked locking: volatile lets other threads see the finished instance, and the
        // inner check stops a second creation.
        if (instance == null) {
            synchronized (LazyGson.class) {
                if (instance == null) {
                    instance = new LazyGson();
                }
            }
        }
        return instance;
    }

    private LazyGson() {
        this.gson = new Gson();
    }

    public String encode(Object object, Type type) {
        return gson.toJson(object, type);
    }
}
