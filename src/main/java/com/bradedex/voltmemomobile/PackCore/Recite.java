package com.bradedex.voltmemomobile.PackCore;

public class Recite {

    public void Initial() { }

    public void Dispose() { }

    public void Set(NoteBook book, int[] ids, int repeatTimes, int maxDisplay, String strategy, int[] incList) { }

    public int GetDataSize() { return 0; }

    public String RightWordGet() { return ""; }

    public String RightExplainGet() { return ""; }

    public String WrongExplainGet() { return ""; }

    public void ChooseRight() { }

    public void ChooseWrong() { }

    public void ApplyChange() { }

    public void IncreaseReviewTurn() { }

    public String[] GetToReciteWords() { return new String[0]; }
}
