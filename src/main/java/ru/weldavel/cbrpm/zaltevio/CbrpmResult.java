/*
 * Pairs an int status with a typed payload; createResult builds the map-shaped payload type that
 * GostJni.getUrl returns.
 */
package ru.weldavel.cbrpm.zaltevio;

import java.util.HashMap;
import java.util.Map;

public class CbrpmResult<T> {
    public int status;
    public T payload;

    /**
     * Stores statusCode, headers and response under keys of the same names, while status stays on
     * the object, outside the map.
     */
    public static CbrpmResult<Map<String, Object>> createResult(int status, int statusCode, String headers, String response) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("statusCode", statusCode);
        payload.put("headers", headers);
        payload.put("response", response);
        return new CbrpmResult<>(status, payload);
    }

    public CbrpmResult(int status, T payload) {
        this.status = status;
        this.payload = payload;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("status", status);
        map.put("payload", payload);
        return map;
    }
}
