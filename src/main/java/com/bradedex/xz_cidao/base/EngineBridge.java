package com.bradedex.xz_cidao.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native engine's option switchboard: it keeps the options the app sets.
 */
public class EngineBridge {

    private static EngineBridge instance;

    private final Map<String, String> options = new HashMap<>();

    public static synchronized EngineBridge getInstance() {
        if (instance == null) {
            instance = new EngineBridge();
        }
        return instance;
    }

    public synchronized void setOption(String key, String value) {
        options.put(key, value);
    }
}
