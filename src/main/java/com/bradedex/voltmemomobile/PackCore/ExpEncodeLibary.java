package com.bradedex.voltmemomobile.PackCore;

public class ExpEncodeLibary {

    public void Initial() { }

    public void Dispose() { }

    public String GetExplainBasic(String word) { return ""; }
}
