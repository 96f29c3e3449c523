package com.bradedex.xz_cidao.base;

public class EngineBridge {

    private static EngineBridge instance;

    public static synchronized EngineBridge getInstance() {
        if (instance == null) {
            instance = new EngineBridge();
        }
        return instance;
    }

    public void setOption(String key, String value) { }
}
