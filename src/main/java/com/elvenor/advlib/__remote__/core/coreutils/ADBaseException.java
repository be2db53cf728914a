/*
 * Exception that carries, besides its message, a map of extra objects keyed by string, filled by
 * the varargs constructors and read back by subclasses through getStashObject. Null items, null
 * keys and null values are skipped. A key given twice keeps the last value.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class ADBaseException extends Exception {
    private Map<String, Object> mMap = new HashMap<>();

    public ADBaseException() {
    }

    public ADBaseException(String message) {
        super(message);
    }

    public ADBaseException(String message, Pair<String, Object> ... pairs) {
        super(message);
        for (Pair<String, Object> p : pairs) {
            if (p == null || p.first == null || p.second == null) {
                continue;
            }
            mMap.put(p.first, p.second);
        }
    }

    public ADBaseException(String message, Map.Entry<String, Object> ... entries) {
        super(message);
        for (Map.Entry<String, Object> e : entries) {
            if (e == null) {
                continue;
            }
            String k = e.getKey();
            Object v = e.getValue();
            if (k == null || v == null) {
                continue;
            }
            mMap.put(k, v);
        }
    }

    /**
     * Returns null when the key was never stored or was dropped at construction for a null key or
     * value.
     */
    protected final Object getStashObject(String k){
        return mMap.get(k);
    }
}
