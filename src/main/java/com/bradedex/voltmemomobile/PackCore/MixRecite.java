package com.bradedex.voltmemomobile.PackCore;

public class MixRecite {

    public void Initial() { }

    public void Dispose() { }

    public void Clear() { }

    public boolean PrepareData(String kanjiVocabPath, String sentenceIfoPath, String sentenceDir) { return false; }

    public void SwitchInternalMode(int mode) { }

    public void SetRemoveWrong(boolean on) { }

    public boolean ArrangeData(NoteBook book, int[] ids, int sceneType, int difficulty) { return false; }

    public boolean ArrangeDataWithMethodsV2(NoteBook book, int[] ids, int[] sentenceIds, int[] methods) { return false; }

    public int DataSize() { return 0; }

    public boolean GenerageQuestionType() { return false; }

    public int CurrentQuestionType() { return 0; }

    public void IncreaseReviewTurn() { }

    public String[] GetToReciteWords() { return new String[0]; }

    public String[] GetToReciteSentences() { return new String[0]; }

    public boolean PrepareQuestion() { return false; }

    public int GetRightNoteBookIdx() { return 0; }

    public String GetRightExplain() { return ""; }

    public String GetSpellAnswer() { return ""; }

    public String[] GetSpellChoices() { return new String[0]; }

    public String[] GetOrderedChoices() { return new String[0]; }

    public boolean CheckChoiceMatch(String input) { return false; }

    public boolean AnswerStartWithS(String input) { return false; }

    public void MoveToNextQuestion(boolean right) { }

    public String GetQuestionSentence() { return ""; }

    public String GetQuestionTranslation() { return ""; }

    public int[] GetSentenceChoices() { return new int[0]; }

    public int GetRightIdx() { return 0; }

    public void RemoveOneChoice(int idx, boolean right) { }

    public int GetRightNoteBookIdxCombine() { return 0; }

    public String GetRightExplainCombine() { return ""; }

    public String GetCombineAnswer() { return ""; }

    public String GetCombineAnswerTranslation() { return ""; }

    public String[] GetCombineChoices() { return new String[0]; }

    public String[] GetOrderedCombineChoices() { return new String[0]; }

    public boolean CheckCombineChoiceMatch(String input) { return false; }

    public boolean AnswerStartWith(String input) { return false; }

    public void MoveToNextQuestionCombine(boolean right) { }

    public int GetRightNoteBookIdxM() { return 0; }

    public String GetRightExplainM() { return ""; }

    public String GetSpellAnswerM() { return ""; }

    public String[] GetSpellChoicesM() { return new String[0]; }

    public String[] GetOrderedChoicesM() { return new String[0]; }

    public boolean CheckChoiceMatchM(String input) { return false; }

    public boolean AnswerStartWithM2(String input) { return false; }

    public void MoveToNextQuestionM(boolean right) { }

    public int GetRightNoteBookIdxR() { return 0; }

    public String GetRightExplainR() { return ""; }

    public String GetSpellAnswerR() { return ""; }

    public String[] GetSpellChoicesR() { return new String[0]; }

    public String[] GetOrderedChoicesR() { return new String[0]; }

    public boolean CheckChoiceMatchR(String input) { return false; }

    public void MoveToNextQuestionR(boolean right) { }

    public int GetRightNoteBookIdxCombineM() { return 0; }

    public String GetRightExplainCombineM() { return ""; }

    public String GetCombineAnswerM() { return ""; }

    public String GetCombineAnswerTranslationM() { return ""; }

    public String[] GetCombineChoicesM() { return new String[0]; }

    public String[] GetOrderedCombineChoicesM() { return new String[0]; }

    public boolean CheckCombineChoiceMatchM(String input) { return false; }

    public boolean AnswerStartWithM(String input) { return false; }

    public void MoveToNextQuestionCombineM(boolean right) { }

    public int GetRightNoteBookIdxC() { return 0; }

    public String GetQuestionSentenceC() { return ""; }

    public int[] GetSentenceChoicesC() { return new int[0]; }

    public int GetRightIdxC() { return 0; }

    public void RemoveOneChoiceC(int idx, boolean right) { }

    public int GetRightNoteBookIdxKC() { return 0; }

    public int[] GetKanjiChoicesKC() { return new int[0]; }

    public int GetRightIdxKC() { return 0; }

    public void RemoveOneChoiceKC(int idx, boolean right) { }

    public int GetRightNoteBookIdxKS() { return 0; }

    public String GetSpellAnswerKS() { return ""; }

    public boolean CheckChoiceMatchKS(String input) { return false; }

    public boolean AnswerStartWithKS(String input) { return false; }

    public void MoveToNextQuestionKS(boolean right) { }

}
