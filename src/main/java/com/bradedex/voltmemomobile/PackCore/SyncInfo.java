package com.bradedex.voltmemomobile.PackCore;

public class SyncInfo {

    public void Initial() { }

    public void Clear() { }

    public void Dispose() { }

    public void SetNotebookDir(String dir) { }

    public int Size() { return 0; }

    public int Opcode(int i) { return 0; }

    public void SetOpcode(int i, int opcode) { }

    public String Filename(int i) { return ""; }

    public String CloudName(int i) { return ""; }

    public String Setting(int i) { return ""; }

    public void SetSetting(int i, String setting) { }

    public int ModifiedTime(int i) { return 0; }

    public void SetModifiedTime(int i, int time) { }

    public void SetMd5Sum(int i, String md5) { }

    public void SetSha1Sum(int i, String sha1) { }

    public boolean AddHashInfo(String md5, String sha1, String name) { return false; }

    public boolean LoadDefaultHash(String path) { return false; }

    public boolean LoadSyncData(String path) { return false; }

    public boolean SaveSyncData(String path) { return false; }

    public void PrepareHashExam(String md5, String sha1, String name) { }

    public boolean ProcessFileCompare() { return false; }

    public void ExamConvertRedir(String path) { }
}
