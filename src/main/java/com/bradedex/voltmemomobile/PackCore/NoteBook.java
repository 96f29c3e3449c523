package com.bradedex.voltmemomobile.PackCore;

public class NoteBook {

    public void Initial() { }

    public void Dispose() { }

    public boolean BinaryRead(String path) { return false; }

    public boolean EncodeBookOpen(String path, String encodeLibPath) { return false; }

    public boolean BookOpenU1(String path, boolean readOnly) { return false; }

    public boolean jBookSave() { return false; }

    public void BookClear() { }

    public boolean IfChanged() { return false; }

    public String GetBookName() { return ""; }

    public int GetFileDataVersion(String path) { return 0; }

    public NoteBook GetPnb() { return this; }

    public String NoteType() { return ""; }

    public int Size() { return 0; }

    public int ShowSize() { return 0; }

    public int WordNum() { return 0; }

    public String ReadWord(int i) { return ""; }

    public String ReadExplain(int i) { return ""; }

    public String ReadDecryptExplain(int i) { return ""; }

    public String ReadBlank(int i) { return ""; }

    public String ReadPureMark(int i) { return ""; }

    public int ReadLesson(int i) { return 0; }

    public int ReadBronze(int i) { return 0; }

    public int ReadReciteTimeT(int i) { return 0; }

    public int ReadAnyTimeT(int i) { return 0; }

    public boolean WordExist(String word) { return false; }

    public void Add(String word, String explain) { }

    public void EraseWord(String word) { }

    public void EraseNote(int i) { }

    public String WordToHashPath(String text) { return ""; }

    public void AdvanceFilter(String filter) { }

    public void SelectString(int field, String text, boolean on) { }

    public void SelectWithWordList(String[] words) { }

    public boolean SelectWithHashOrderList(String path) { return false; }

    public void ListPicker(String[] books, boolean on) { }

    public void BookShuffle() { }

    public void RestartShowEnd() { }

    public void RetreatShowLevel() { }

    public void Sort(int from, int to, int key) { }

    public void SortReverse(int from, int to, int key) { }

    public int ScheduleSize() { return 0; }

    public void ScheduleAct(int[] schedules, int arg) { }

    public int ScheduleTurn(int i) { return 0; }

    public void ScheduleSetTurn(int i, int turn) { }

    public String ScheduleLessonName(int lesson) { return ""; }

    public int LessonToIndex(int lesson) { return -1; }

    public void ArrangeRightWrongAfterTime(long elapsed) { }

    public void AllTmpToRockAndUpdateModifiedTime() { }

    public void UnlockScene(String scene) { }

    public void SetSceneMetalLevel(String scene, int level) { }

    public void SetVoiceDir(String dir) { }

    public void OpenVocList(String dir) { }

    public byte[] GetVocData(String word) { return null; }

    public boolean VocDataExistInList(String word) { return false; }

    public boolean AddVoiceData(String path, String word) { return false; }

    public String[] PureWordListThoseNeedVoice(String[] words) { return new String[0]; }
}
