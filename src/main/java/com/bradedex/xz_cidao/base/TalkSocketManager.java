package com.bradedex.xz_cidao.base;

import java.util.ArrayList;

/**
 * Keeps the screens that listen to the talk group channel. The push channel itself is an outside
 * service that is not here (stand-in): it delivers nothing, so attached screens only get what the
 * server calls return.
 */
public class TalkSocketManager {
    private static TalkSocketManager instance;
    private final ArrayList<Object> listeners = new ArrayList<>();

    public static TalkSocketManager getInstance() {
        if (instance == null) {
            instance = new TalkSocketManager();
        }
        return instance;
    }

    public void attach(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void detach(Object listener) {
        listeners.remove(listener);
    }

    public boolean isAttached(Object listener) {
        return listeners.contains(listener);
    }
}
