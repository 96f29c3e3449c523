package com.bradedex.voltmemomobile.PackCore;

public class ToneLib {

    public void Initial() { }

    public void Dispose() { }

    public boolean openToneLib(String path) { return false; }

    public String ReadTone(String word) { return ""; }
}
