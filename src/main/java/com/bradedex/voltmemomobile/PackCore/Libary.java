package com.bradedex.voltmemomobile.PackCore;

public class Libary {

    public void Initial() { }

    public void Dispose() { }

    public boolean OpenDict(String path) { return false; }

    public String GetExplainBasic(String word) { return ""; }
}
