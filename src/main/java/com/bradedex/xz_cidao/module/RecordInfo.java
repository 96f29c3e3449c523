/*
 * Holds a key, level, tag and summary, all public and set together through the constructor.
 */
package com.bradedex.xz_cidao.module;

public class RecordInfo {
    
    public int key;
    public int level;
    public String tag;
    public String summary;
    
    public RecordInfo(int k, int l, String t, String s) {
        key = k;
        level = l;
        tag = t;
        summary = s;
    }
}
