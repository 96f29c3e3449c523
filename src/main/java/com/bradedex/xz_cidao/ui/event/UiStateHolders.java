/*
 * Groups many small public static nested classes under one outer class that has no members of its
 * own. Each nested class carries a fixed set of fields (none, an id, an int pair, a flag, a
 * string, a JSON object, a list or an array), set by its constructor or, where a class has no
 * constructor, assigned after it is created. Many classes extend another nested class, often one
 * declared further down, which Java allows for nested types. An instance of such a subclass is
 * also an instance of its parent, so any parameter or instanceof check typed to the parent accepts
 * it; the longest chain runs StepPassedEvent, StepCompletedEvent, StepFinishEvent, IntPairEvent.
 * Lists, sets, arrays and JSON objects are held by reference, so a final field fixes only which
 * object is held, not that object's contents.
 */
package com.bradedex.xz_cidao.ui.event;

import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.RankedItem;
import com.bradedex.zzhanzi.presentation.challenge.ChallengeStage;

/**
 * This file contains numerous small state event holder classes.
 */
public class UiStateHolders {

    /**
     * Marker classes like this one have no fields, so an instance conveys nothing but its class;
     * any two instances of the same marker carry identical information.
     */
    public static class EmptyMarkerA {}

    /**
     * Inherits the mutable x and y of StepItemClickEvent rather than the final pair of
     * IntPairEvent, so a receiver can overwrite the coordinates after construction.
     */
    public static class StepGridClickEvent extends StepItemClickEvent {
        public StepGridClickEvent(int x, int y) { super(x, y); }
    }

    /**
     * The stage reference is public and non-final, so it can be swapped for another stage or set
     * to null after construction; null passed in is stored as is.
     */
    public static class ChallengeHolder {
        public ChallengeStage challenge;
        public ChallengeHolder(ChallengeStage c) { challenge = c; }
    }

    /**
     * QuestionUpdatedEvent, QuestionSolvedEvent and QuestionDeletedEvent each wrap one
     * reassignable AnswerQuestionItem reference and differ only in type; the item is shared with
     * the sender, not copied.
     */
    public static class QuestionUpdatedEvent {
        public AnswerQuestionItem item;
        public QuestionUpdatedEvent(AnswerQuestionItem i) { item = i; }
    }

    public static class QuestionsLoadedEvent {
        public boolean flag;
        public QuestionsLoadedEvent(boolean f) { flag = f; }
    }

    /**
     * The MODE constants are static and no instance field holds a mode, so they are read as
     * ListState.MODE_FIRST; nothing here checks count against items.size() or position against the
     * list, so new ListState(3, a two-item list, 5) is stored unchanged.
     */
    public static class ListState {
        public static final int MODE_FIRST = 1;
        public static final int MODE_SECOND = 2;
        public int count;
        /**
         * This is the caller's own list, so later additions or removals made through the caller's
         * reference show through this field too.
         */
        public java.util.List<AnswerQuestionItem> items;
        public int position;
        public ListState(int c, java.util.List<AnswerQuestionItem> l, int p) {
            count = c; items = l; position = p;
        }
    }

    public static class QuestionSolvedEvent {
        public AnswerQuestionItem item;
        public QuestionSolvedEvent(AnswerQuestionItem i) { item = i; }
    }

    public static class QuestionDeletedEvent {
        public AnswerQuestionItem item;
        public QuestionDeletedEvent(AnswerQuestionItem i) { item = i; }
    }

    /**
     * Same shape as QuestionSentEvent. The two are separate types so that an index and an offset cannot
     * be passed in place of each other.
     */
    public static class CommentSentEvent {
        public AnswerQuestionItem item;
        /**
         * index is mutable and unchecked, so a negative or out-of-range value is kept exactly as
         * passed.
         */
        public int index;
        public CommentSentEvent(AnswerQuestionItem i, int idx) { item = i; index = idx; }
    }

    public static class QuestionSentEvent {
        public AnswerQuestionItem item;
        public int offset;
        public QuestionSentEvent(AnswerQuestionItem i, int o) { item = i; offset = o; }
    }

    /**
     * These five classes carry no data; a receiver distinguishes them by class alone.
     */
    public static class StrokeStartEvent {}
    public static class WriteAllKanaEvent {}
    public static class EmptyMarkerP {}
    public static class ClassTaskClaimedEvent {}
    public static class ClassApplyEvent {}
    /**
     * The field can be reassigned. TalkChannelMessageEvent holds the same type in a final field.
     */
    public static class QuestRewardEvent {
        /**
         * The JSONObject is shared, not copied, so a key added or removed by any holder of the
         * same object is seen here.
         */
        public org.json.JSONObject json;
        public QuestRewardEvent(org.json.JSONObject j) { json = j; }
    }
    public static class LiveEventMessage {}
    /**
     * text is public and reassignable, and a null passed to the constructor is stored without
     * complaint.
     */
    public static class LiveRoomMessageEvent {
        public String text;
        public LiveRoomMessageEvent(String t) { text = t; }
    }
    public static class FiftyCourseEvent {}
    public static class ExamRewardDoneEvent {}
    /**
     * Unlike PageSelectedEvent and CountHolderC, count here is not final and may change after
     * construction.
     */
    public static class BacktrackHintClickEvent {
        public int count;
        public BacktrackHintClickEvent(int c) { count = c; }
    }
    /**
     * Mutable counterpart of PlaybackStartedEvent, whose three ints are final.
     */
    public static class BacktrackStepClickEvent {
        public int first, second, third;
        public BacktrackStepClickEvent(int a, int b, int c) { first = a; second = b; third = c; }
    }
    /**
     * With no constructor and no initializers, every field starts at its Java default (0 for the
     * ints, false for both booleans, null for label and uploadUrl) until the creator assigns it.
     */
    public static class VoiceUploadResultEvent {
        public int score;
        public int total;
        public String label;
        public boolean done;
        // a voice answer's upload result (QuestionPageFragment -> ActivityQuestionPageV2)
        public boolean success;
        /**
         * questionId and position both default to 0, so an unassigned field reads the same as a
         * real id 0 or first position.
         */
        public int questionId;
        public int position;
        public String uploadUrl;
    }
    /**
     * Same as VoiceUploadResultEvent plus title. Both strings start as null, not "".
     */
    public static class ImageUploadResultEvent {
        public int score;
        public int total;
        public String label;
        /**
         * title starts as null, as do label, localPath and uploadUrl, because this class has no
         * constructor and no initializers.
         */
        public String title;
        public boolean done;
        // an image answer's upload result (QuestionPageFragment -> ActivityQuestionPageV2)
        public boolean success;
        public int questionId;
        public int position;
        /**
         * localPath and uploadUrl are assigned separately, so either may be null while the other
         * is set; a reader has to check each one.
         */
        public String localPath;
        public String uploadUrl;
    }

    /**
     * The -1 initializer runs before the constructor body, so index always ends up as the argument
     * and reads -1 only when -1 is passed.
     */
    public static class IndexHolder {
        public int index = -1;
        public IndexHolder(int i) { index = i; }
    }
    public static class ChoicesClearedEvent {}
    /**
     * Nothing orders the bounds: new ExamSectionShownEvent(5, 2) keeps start 5 and end 2 as given.
     */
    public static class ExamSectionShownEvent {
        public int start = -1;
        public int end = -1;
        public ExamSectionShownEvent(int s, int e) { start = s; end = e; }
    }
    public static class ExamEndEvent {}
    public static class ExamStateEvent {}

    public static class PageSelectedEvent {
        public final int count;
        public PageSelectedEvent(int c) { count = c; }
    }

    public static class SubmitFailedEvent {}

    public static class AnswerChangedEvent {
        /**
         * The no-argument form leaves value at -1, which tells it apart from new
         * AnswerChangedEvent(0), where value holds 0.
         */
        public int value = -1;
        public AnswerChangedEvent() {}
        public AnswerChangedEvent(int position) { this.value = position; }
    }

    public static class RecordResetEvent {
        /**
         * Same scheme as AnswerChangedEvent, but a -1 passed in is not rejected and then reads the
         * same as the no-argument form.
         */
        public int value = -1;
        public RecordResetEvent() {}
        public RecordResetEvent(int questionId) { this.value = questionId; }
    }
    public static class EmptyMarkerQ {}

    public static class CurrentIndex {
        public int index = -1;
        public CurrentIndex(int i) { index = i; }
    }

    /**
     * Only the implicit no-argument constructor exists, so start and end read -1 and label reads
     * null until each is assigned.
     */
    public static class PhotoButtonEvent {
        public int start = -1;
        public int end = -1;
        public String label;
    }

    /**
     * Like PhotoButtonEvent without a label: both bounds read -1 until assigned, and nothing keeps
     * start at or below end.
     */
    public static class InputMaskClickEvent {
        public int start = -1;
        public int end = -1;
    }
    public static class HomeCardJsonAddEvent {
        /**
         * Reassignable reference to a shared JSONObject; a null argument is stored as is.
         */
        public org.json.JSONObject json;
        public HomeCardJsonAddEvent(org.json.JSONObject j) { json = j; }
    }

    /**
     * Each constructor overwrites only the fields it takes: new HomeCardRemoveEvent(3) gives level
     * 3, name "", count -1, and new HomeCardRemoveEvent(3, 2) gives level 3, name "", count 2.
     */
    public static class HomeCardRemoveEvent {
        public int level = -1;
        public String name = "";
        public int count = -1;
        public HomeCardRemoveEvent(int lv) { level = lv; }
        public HomeCardRemoveEvent(int lv, int cnt) { level = lv; count = cnt; }
        /**
         * Only this form replaces name, and a null argument replaces the "" default with null.
         */
        public HomeCardRemoveEvent(int lv, String n, int cnt) { level = lv; name = n; count = cnt; }
    }

    /**
     * No constructor: code starts at -1, the three strings at "" and extra at null, so extra is
     * the one field that needs a null check before use.
     */
    public static class HomeCardAddEvent {
        public int code = -1;
        public String message = "";
        public String title = "";
        public String detail = "";
        public org.json.JSONObject extra = null;
    }

    public static class HomeCardClickEvent {
        public int page;
        public String title = "";
        public org.json.JSONObject extra = null;
        public String subtitle = "";
        /**
         * Only page comes from the constructor; title and subtitle stay "" and extra stays null
         * until assigned.
         */
        public HomeCardClickEvent(int p) { page = p; }
    }

    public static class CountHolderC {
        public final int count;
        public CountHolderC(int c) { count = c; }
    }
    public static class KanaClickEvent {
        public final String first, second;
        /**
         * Both strings are final but stored exactly as passed, null included.
         */
        public KanaClickEvent(String a, String b) { first = a; second = b; }
    }
    public static class EmptyMarkerS {}
    public static class CourseOpenedEvent {}
    public static class ClassJoinedEvent {}
    public static class RecordingFailedEvent {
        public final int first, second;
        public RecordingFailedEvent(int a, int b) { first = a; second = b; }
    }
    /**
     * IdValueL, IdValueM and the other IdValue classes each hold one final int and differ only in
     * type; none extends IdEvent, so code typed to IdEvent does not accept them.
     */
    public static class IdValueL {
        public final int id;
        public IdValueL(int i) { id = i; }
    }
    public static class IdValueM {
        public final int id;
        public IdValueM(int i) { id = i; }
    }
    public static class TeacherEvalEvent {
        /**
         * The json reference is reassignable, and the object it points to is shared with whoever
         * created the event.
         */
        public org.json.JSONObject json;
        public TeacherEvalEvent(org.json.JSONObject j) { json = j; }
    }
    public static class EmptyMarkerT {}
    public static class RoleCompletedEvent {
        /**
         * Standalone holder: it extends neither IdEvent nor RoleProgressEvent, so code typed to
         * either of those does not accept it.
         */
        public final int id;
        public RoleCompletedEvent(int i) { id = i; }
    }

    public static class AudioCachedEvent {
        /**
         * A plain final boolean; this class does not extend FlagEvent, so FlagEvent-typed code
         * does not accept it.
         */
        public final boolean flag;
        public AudioCachedEvent(boolean f) { flag = f; }
    }

    public static class EmptyMarker {}
    public static class EmptyMarkerB {}
    public static class PlaybackPausedEvent {
        /**
         * Standalone with its own id field; unlike PlaybackFailedEvent and PlaybackCompletedEvent,
         * it is not an IdEvent.
         */
        public final int id;
        public PlaybackPausedEvent(int i) { id = i; }
    }
    public static class PlaybackFailedEvent extends PlaybackErrorEvent {
        /**
         * Chains through PlaybackErrorEvent to IdEvent, so new PlaybackFailedEvent(7) also counts
         * as both of those types and reads id 7 through the inherited field.
         */
        public PlaybackFailedEvent(int i) { super(i); }
    }
    public static class PlaybackCompletedEvent extends PlaybackStopEvent {
        /**
         * Chains through PlaybackStopEvent to IdEvent; code typed to PlaybackStopEvent accepts
         * both this class and a plain PlaybackStopEvent.
         */
        public PlaybackCompletedEvent(int i) { super(i); }
    }
    public static class PlaybackStartedEvent {
        public final int first, second, third;
        public PlaybackStartedEvent(int a, int b, int c) { first = a; second = b; third = c; }
    }
    public static class TextValue {
        public final String text;
        public TextValue(String t) { text = t; }
    }
    public static class VersionCheckedEvent {
        public final boolean flag;
        public VersionCheckedEvent(boolean f) { flag = f; }
    }
    public static class NameSet {
        /**
         * The set is held by reference, so the final field blocks reassignment but not adding or
         * removing elements through any other reference to that set.
         */
        public final String name;
        public final java.util.Set<String> values;
        public NameSet(String name, java.util.Set<String> values) { this.name = name; this.values = values; }
    }
    public static class ModuleHolder {
        /**
         * Reassignable, unlike ModuleHolderB, which holds the same type in a final field.
         */
        public RankedItem module;
        public ModuleHolder(RankedItem m) { module = m; }
    }
    public static class TextValueB {
        public final String text;
        public TextValueB(String t) { text = t; }
    }
    public static class ModuleHolderB {
        public final RankedItem module;
        public ModuleHolderB(RankedItem m) { module = m; }
    }
    public static class TalkChannelMessageEvent {
        /**
         * final fixes which JSONObject is held, not its contents; puts and removes on that object
         * still show here.
         */
        public final org.json.JSONObject json;
        public TalkChannelMessageEvent(org.json.JSONObject j) { json = j; }
    }
    public static class PreviewClickEvent {}
    public static class EmptyMarkerU {}
    public static class QuestListRefreshedEvent {}
    public static class EmptyMarkerM {}
    public static class EmptyMarkerN {}
    public static class MissionStepClickEvent extends StepClickEvent {
        /**
         * Chains through StepClickEvent to IntPairEvent, so a and b are read back as the inherited
         * final first and second.
         */
        public MissionStepClickEvent(int a, int b) { super(a, b); }
    }
    public static class MissionCardActionEvent extends QuestActionEvent {
        /**
         * Reaches IntPairEvent through QuestActionEvent, so QuestActionEvent-typed code accepts
         * this class but not its sibling QuestButtonEvent.
         */
        public MissionCardActionEvent(int a, int b) { super(a, b); }
    }
    public static class EmptyMarkerV {}

    /**
     * The one-argument form gives an empty title and character and a null strokes, so strokes must be
     * null-checked. The four-argument form stores every value as passed, nulls included.
     */
    public static class HandwritingResultEvent {
        public final boolean correct;
        public final String title;
        public final String character;
        /**
         * strokes is a final reference to mutable nested lists of int arrays. Neither the lists nor
         * the arrays are copied.
         */
        public final java.util.ArrayList<java.util.ArrayList<int[]>> strokes;
        public HandwritingResultEvent(boolean correct) {
            this.correct = correct; this.title = ""; this.character = ""; this.strokes = null;
        }
        public HandwritingResultEvent(boolean correct, String title, String character, java.util.ArrayList<java.util.ArrayList<int[]>> strokes) {
            this.correct = correct; this.title = title; this.character = character; this.strokes = strokes;
        }
    }

    public static class StepReachedEvent {
        /**
         * Not an IntPairEvent; QuestStepDoneEvent and QuestDoneEvent extend it, so
         * StepReachedEvent-typed code accepts all three.
         */
        public final int first, second;
        public StepReachedEvent(int a, int b) { first = a; second = b; }
    }

    public static class IntPair5 {
        public final int first, second;
        public IntPair5(int a, int b) { first = a; second = b; }
    }

    public static class EmptyMarkerW {}

    public static class IntegerListHolderB {
        /**
         * The list is not copied and holds Integer objects, so a null element throws
         * NullPointerException when unboxed to int.
         */
        public final java.util.ArrayList<Integer> values;
        public IntegerListHolderB(java.util.ArrayList<Integer> v) { values = v; }
    }

    public static class FlagBoolHolderD {
        public final boolean flag;
        public FlagBoolHolderD(boolean f) { flag = f; }
    }

    public static class PopupDismissEvent {}
    public static class ResumeRefreshEvent {}
    public static class EmptyMarkerX {}
    public static class IntPair6 {
        public final int first, second;
        public IntPair6(int a, int b) { first = a; second = b; }
    }
    public static class StepCompletedEvent extends StepFinishEvent {
        /**
         * Sits between StepFinishEvent and StepPassedEvent: StepFinishEvent-typed code accepts
         * this class and StepPassedEvent, while StepCompletedEvent-typed code accepts
         * StepPassedEvent but not a plain StepFinishEvent.
         */
        public StepCompletedEvent(int a, int b) { super(a, b); }
    }
    public static class EmptyMarkerY {}
    public static class EmptyMarkerC {}
    public static class EmptyMarkerZ {}
    public static class EmptyMarkerAA {}
    public static class EmptyMarkerAB {}
    public static class EmptyMarkerJ {
        /**
         * Unlike the other EmptyMarker classes, this one carries data; the array is not copied, so
         * its elements can still be replaced through any reference to it.
         */
        public final String[] values;
        public EmptyMarkerJ(String[] v) { values = v; }
    }

    public static class IntegerListHolder {
        public final java.util.ArrayList<Integer> values;
        public IntegerListHolder(java.util.ArrayList<Integer> v) { values = v; }
    }

    public static class IntBoolPair {
        /**
         * A final int and boolean pair, stored as passed.
         */
        public final int value;
        public final boolean flag;
        public IntBoolPair(int v, boolean f) { value = v; flag = f; }
    }

    public static class EmptyMarkerAC {}

    public static class IntStringPairB {
        /**
         * Same fields as SyncResultEvent but unrelated to it, so it is not accepted where
         * SyncResultEvent is expected; IntStringPair below has the same shape and is also a
         * separate type.
         */
        public final int value;
        public final String label;
        public IntStringPairB(int v, String l) { value = v; label = l; }
    }

    public static class EmptyMarkerAD {}
    public static class EmptyMarkerAE {}
    public static class EmptyMarkerAF {}
    public static class HintRequestEvent {}
    public static class EmptyMarkerAG {}
    public static class EmptyMarkerAH {}
    public static class EmptyMarkerAI {}
    public static class EmptyMarkerAJ {}
    public static class EmptyMarkerAK {}
    public static class AnswerCheckedEvent extends FlagEvent {
        /**
         * Shares FlagEvent as parent with AnswerResultEvent, so FlagEvent-typed code accepts both
         * and must test the concrete class to tell them apart.
         */
        public AnswerCheckedEvent(boolean f) { super(f); }
    }
    public static class StartReciteEvent {
        /**
         * Holds its own id and is unrelated to ReciteLessonEvent, so ReciteLessonEvent-typed code
         * does not accept it.
         */
        public final int id;
        public StartReciteEvent(int i) { id = i; }
    }
    public static class EmptyMarkerAL {}
    public static class EmptyMarkerE {}
    public static class EmptyMarkerF {}

    public static class FlagLabel {
        /**
         * The constructor overwrites the false initializer, and both fields remain public and
         * mutable afterwards.
         */
        public boolean flag = false;
        public String label;
        public FlagLabel(boolean f, String l) { flag = f; label = l; }
    }

    public static class IntStringPair {
        public final int value;
        public final String label;
        public IntStringPair(int v, String l) { value = v; label = l; }
    }

    public static class EmptyMarkerH {}
    public static class EmptyMarkerAM {}
    public static class ReciteLessonEvent {
        /**
         * Parent of RelearnLessonEvent, so ReciteLessonEvent-typed code also receives relearn
         * requests, whose lesson index reads through id.
         */
        public final int id;
        public ReciteLessonEvent(int i) { id = i; }
    }
    public static class IdValueE {
        public final int id;
        public IdValueE(int i) { id = i; }
    }
    public static class IdValueF {
        public final int id;
        public IdValueF(int i) { id = i; }
    }
    public static class IdValueG {
        public final int id;
        public IdValueG(int i) { id = i; }
    }
    public static class EmptyMarkerAN {}

    public static class EmptyMarkerAO {}

    public static class PlayingItemChangedEvent {
        /**
         * Standalone id holder, not an IdEvent.
         */
        public final int id;
        public PlayingItemChangedEvent(int i) { id = i; }
    }

    public static class LockedVideoClickEvent {
        /**
         * LockedVideoClickEvent and UnlockedVideoClickEvent have the same shape but no common
         * parent, so each type has to be handled on its own.
         */
        public final int id;
        public LockedVideoClickEvent(int i) { id = i; }
    }

    public static class UnlockedVideoClickEvent {
        public final int id;
        public UnlockedVideoClickEvent(int i) { id = i; }
    }

    public static class IdValueS {
        public final int id;
        public IdValueS(int i) { id = i; }
    }

    public static class IdValueT {
        public final int id;
        public IdValueT(int i) { id = i; }
    }

    public static class VideoItemClickEvent {}

    public static class IdLabel {
        /**
         * new IdLabel(5) gives id 5 and label ""; new IdLabel(5, null) stores null, so only the
         * one-argument form guarantees a non-null label.
         */
        public final int id;
        public final String label;
        public IdLabel(int i) { this.id = i; this.label = ""; }
        public IdLabel(int i, String l) { this.id = i; this.label = l; }
    }

    public static class IdLabelB {
        /**
         * Same two constructors and the same null rule as IdLabel; IdLabelC and IdLabelD repeat
         * them as separate types.
         */
        public final int id;
        public final String label;
        public IdLabelB(int i) { this.id = i; this.label = ""; }
        public IdLabelB(int i, String l) { this.id = i; this.label = l; }
    }

    public static class IdLabelC {
        public final int id;
        public final String label;
        public IdLabelC(int i) { this.id = i; this.label = ""; }
        public IdLabelC(int i, String l) { this.id = i; this.label = l; }
    }

    public static class IdLabelD {
        public final int id;
        public final String label;
        public IdLabelD(int i) { this.id = i; this.label = ""; }
        public IdLabelD(int i, String l) { this.id = i; this.label = l; }
    }

    public static class EmptyMarkerAP {}

    public static class IdValueC {
        public final int id;
        public IdValueC(int i) { id = i; }
    }

    public static class FlagBoolHolderE {
        public final boolean flag;
        public FlagBoolHolderE(boolean f) { flag = f; }
    }

    public static class EmptyMarkerAQ {}

    public static class IdValueO {
        public final int id;
        public IdValueO(int i) { id = i; }
    }

    public static class TextValueE {
        public final String text;
        public TextValueE(String t) { text = t; }
    }

    public static class EmptyMarkerAR {}
    public static class EmptyMarkerAS {}
    public static class StrokeSettledEvent {}
    public static class CanvasSettledEvent {}
    public static class EmptyMarkerAT {}

    public static class EmptyMarkerAU {}

    public static class StringPairC {
        /**
         * Two final strings, each stored as passed, null included.
         */
        public final String first;
        public final String second;
        public StringPairC(String a, String b) { first = a; second = b; }
    }

    public static class DataLoadFallbackEvent {
        /**
         * Final fields only, so a receiver cannot alter the ints or the flag.
         */
        public final int first, second;
        public final boolean flag;
        public DataLoadFallbackEvent(int a, int b, boolean f) { first = a; second = b; flag = f; }
    }

    public static class EmptyMarkerAV {}
    public static class EmptyMarkerAW {}
    public static class ChoiceRefreshEvent {}
    public static class EmptyMarkerAX {}
    public static class EmptyMarkerAY {}
    public static class EmptyMarkerAZ {}
    public static class TextValueC {
        public final String text;
        public TextValueC(String t) { text = t; }
    }
    public static class StringPairB {
        public final String first;
        public final String second;
        public StringPairB(String a, String b) { first = a; second = b; }
    }
    public static class EmptyMarkerBA {}
    public static class TextValueD {
        public final String text;
        public TextValueD(String t) { text = t; }
    }

    public static class IntStringInt {
        /**
         * Same shape as DataLoadedEvent below, but the two are unrelated types, so neither is
         * accepted where the other is expected.
         */
        public final int first;
        public final String second;
        public final int third;
        public IntStringInt(int a, String b, int c) { first = a; second = b; third = c; }
    }

    public static class DataLoadedEvent {
        public final int first;
        public final String second;
        public final int third;
        public DataLoadedEvent(int a, String b, int c) { first = a; second = b; third = c; }
    }

    public static class EmptyMarkerBB {}
    public static class SyncFinishedEvent extends SyncResultEvent {
        /**
         * Passes v and l up to SyncResultEvent, so SyncResultEvent-typed code accepts both
         * classes.
         */
        public SyncFinishedEvent(int v, String l) { super(v, l); }
    }
    public static class EmptyMarkerBC {}
    public static class ScrollToLessonEvent {
        public final int id;
        public ScrollToLessonEvent(int i) { id = i; }
    }
    public static class EmptyMarkerI {}
    public static class LessonFinishedEvent {
        /**
         * Standalone id holder, unlike LessonProgressEvent, which extends IdEvent.
         */
        public final int id;
        public LessonFinishedEvent(int i) { id = i; }
    }
    public static class IdValue {
        public final int id;
        public IdValue(int i) { id = i; }
    }
    public static class IntPair8 {
        public final int first, second;
        public IntPair8(int a, int b) { first = a; second = b; }
    }
    public static class EmptyMarkerBD {}
    public static class EmptyMarkerBE {}
    public static class EmptyMarkerBF {}
    public static class EmptyMarkerD {}
    public static class ScheduleUpdatedEvent {}

    public static class EmptyMarkerG {}

    // ---- events the senders and handlers name; a sender's class extends the one its handler
    // takes when both mean the same event (EventBus hands an event to the handlers of its
    // superclasses too)

    public static class IntPairEvent {
        /**
         * Subclasses add no fields and only forward (a, b) through super, so every pair event
         * below exposes the same final first and second.
         */
        public final int first, second;
        public IntPairEvent(int a, int b) { first = a; second = b; }
    }
    public static class IdEvent {
        /**
         * Root of the id events below; the int is stored with no range check, so negative values
         * are kept as given.
         */
        public final int id;
        public IdEvent(int i) { id = i; }
    }

    /** The answer of a challenge question: right or wrong. */
    public static class FlagEvent {
        public final boolean flag;
        public FlagEvent(boolean f) { flag = f; }
    }
    public static class AnswerResultEvent extends FlagEvent {
        /**
         * right becomes FlagEvent's flag; the class adds no field of its own.
         */
        public AnswerResultEvent(boolean right) { super(right); }
    }
    public static class AnswerPendingEvent {}

    // submit requests from the challenge screen, one per question type, each to its fragment
    public static class ContinueEvent {}
    /**
     * Each submit class extends its own field-less parent, so code typed to ContinueEvent also
     * accepts SingleChoiceEvent, and likewise for each other pair.
     */
    public static class SingleChoiceEvent extends ContinueEvent {}
    public static class ConfirmStepEvent {}
    public static class SpellEvent extends ConfirmStepEvent {}
    public static class AdvanceEvent {}
    public static class NextPressedEvent {}
    public static class InputEvent extends NextPressedEvent {}
    public static class SubmitAnswerEvent {}
    /**
     * ReorderEvent and MatchEvent share SubmitAnswerEvent, so SubmitAnswerEvent-typed code accepts
     * both and needs instanceof to tell them apart.
     */
    public static class ReorderEvent extends SubmitAnswerEvent {}
    public static class MatchEvent extends SubmitAnswerEvent {}
    public static class SubmitOrNextEvent {}
    public static class ListenEvent extends SubmitOrNextEvent {}
    public static class SubmitEvent {}
    public static class SortEvent extends SubmitEvent {}
    public static class QuestionRefreshEvent {}
    public static class ReviewTurnEvent {}
    public static class LessonProgressEvent extends IdEvent {
        /**
         * lessonId is kept in the inherited id field.
         */
        public LessonProgressEvent(int lessonId) { super(lessonId); }
    }
    public static class HandwritingLoadFailedEvent {}
    public static class RelearnLessonEvent extends ReciteLessonEvent {
        /**
         * Extends ReciteLessonEvent, not IdEvent, so lessonIdx is read as id but IdEvent-typed
         * code does not accept this class.
         */
        public RelearnLessonEvent(int lessonIdx) { super(lessonIdx); }
    }
    public static class ReviewFinishedEvent {}
    /** Words whose voice is still missing. */
    public static class DownloadVoiceEvent {
        /**
         * The array is stored without copying; VoiceDownloadEvent extends this class and is
         * accepted wherever DownloadVoiceEvent is.
         */
        public final String[] words;
        public DownloadVoiceEvent(String[] w) { words = w; }
    }
    public static class VoiceDownloadEvent extends DownloadVoiceEvent {
        public VoiceDownloadEvent(String[] w) { super(w); }
    }

    // quest steps: (day or quest index, step index)
    public static class QuestActionEvent extends IntPairEvent {
        /**
         * QuestActionEvent, QuestButtonEvent, QuestItemChangedEvent, StepClickEvent,
         * StepStartEvent, StepFinishEvent and StepRefreshEvent are siblings: code typed to one
         * rejects the others, and only IntPairEvent-typed code takes them all.
         */
        public QuestActionEvent(int a, int b) { super(a, b); }
    }
    public static class QuestButtonEvent extends IntPairEvent {
        public QuestButtonEvent(int a, int b) { super(a, b); }
    }
    public static class QuestItemChangedEvent extends IntPairEvent {
        public QuestItemChangedEvent(int a, int b) { super(a, b); }
    }
    public static class StepClickEvent extends IntPairEvent {
        public StepClickEvent(int a, int b) { super(a, b); }
    }
    public static class StepItemClickEvent {
        /**
         * Unlike IntPairEvent, x and y are mutable, and neither this class nor StepGridClickEvent
         * is accepted where IntPairEvent is expected.
         */
        public int x, y;
        public StepItemClickEvent(int x, int y) { this.x = x; this.y = y; }
    }
    public static class StepStartEvent extends IntPairEvent {
        public StepStartEvent(int a, int b) { super(a, b); }
    }
    public static class PlayWordsEvent extends StepStartEvent {
        /**
         * A StepStartEvent subclass, so StepStartEvent-typed code also receives it.
         */
        public PlayWordsEvent(int a, int b) { super(a, b); }
    }
    public static class StepFinishEvent extends IntPairEvent {
        public StepFinishEvent(int a, int b) { super(a, b); }
    }
    public static class StepPassedEvent extends StepCompletedEvent {
        /**
         * new StepPassedEvent(2, 4) passes day and step up through StepCompletedEvent and
         * StepFinishEvent to IntPairEvent, reading first 2 and second 4.
         */
        public StepPassedEvent(int day, int step) { super(day, step); }
    }
    public static class StepRefreshEvent extends IntPairEvent {
        public StepRefreshEvent(int a, int b) { super(a, b); }
    }
    public static class QuestStepDoneEvent extends StepReachedEvent {
        /**
         * quest and step become StepReachedEvent's first and second; QuestDoneEvent has the same
         * shape, so only the class separates the two.
         */
        public QuestStepDoneEvent(int quest, int step) { super(quest, step); }
    }
    public static class QuestDoneEvent extends StepReachedEvent {
        public QuestDoneEvent(int quest, int step) { super(quest, step); }
    }
    public static class HandWritingFinishedEvent {
        public final int planId, unitId;
        /**
         * Named final ints, not an IntPairEvent.
         */
        public HandWritingFinishedEvent(int p, int u) { planId = p; unitId = u; }
    }
    public static class RoleProgressEvent extends IntPairEvent {
        /**
         * Reads as first and second through IntPairEvent; ExitRewardEvent has the same shape but
         * is a separate sibling.
         */
        public RoleProgressEvent(int a, int b) { super(a, b); }
    }
    public static class ExitRewardEvent extends IntPairEvent {
        public ExitRewardEvent(int a, int b) { super(a, b); }
    }
    public static class DisplayQuestChangeEvent {}
    /**
     * A DisplayQuestChangeEvent subclass, so code typed to the parent accepts both.
     */
    public static class DisplayQuestSelectedEvent extends DisplayQuestChangeEvent {}
    public static class SceneListRefreshEvent {}
    /**
     * A SceneListRefreshEvent subclass, so code typed to the parent accepts both.
     */
    public static class RefreshRequest extends SceneListRefreshEvent {}
    public static class CheckInPrepareEvent {}
    public static class UnlockQuestEvent {}
    public static class AllUnlockedEvent {}
    public static class RefreshSceneEvent {}
    public static class SceneStateEvent {}
    public static class RefreshAllEvent {}
    public static class ReloadAllEvent {}
    public static class ReloadQuestsEvent {}
    public static class UnlockLessonEvent {
        /**
         * count is a single final int; UnlockedLessonsEvent below carries a whole list instead.
         */
        public final int count;
        public UnlockLessonEvent(int c) { count = c; }
    }
    public static class UnlockedLessonsEvent {
        public final java.util.ArrayList<Integer> values;
        /**
         * Integer list held by reference; null elements throw when unboxed.
         */
        public UnlockedLessonsEvent(java.util.ArrayList<Integer> v) { values = v; }
    }

    // books
    public static class LoadingStartEvent {}
    public static class BookOpenedEvent {}
    public static class BookChangedEvent {}
    public static class BookReadyEvent {}
    public static class CloseChooseBookEvent {}
    public static class WordsPickedEvent {}
    public static class BookItemClickEvent extends IdEvent {
        /**
         * The index is kept in the inherited id field.
         */
        public BookItemClickEvent(int index) { super(index); }
    }
    public static class OfflineAudioDownloadEvent {
        /**
         * Stored as given; nothing here parses or checks the string.
         */
        public final String url;
        public OfflineAudioDownloadEvent(String u) { url = u; }
    }

    // login and account
    public static class SyncResultEvent {
        /**
         * Both fields final; SyncFinishedEvent inherits them.
         */
        public final int value;
        public final String label;
        public SyncResultEvent(int v, String l) { value = v; label = l; }
    }
    public static class AccountCreatedEvent {
        public final String text;
        public AccountCreatedEvent(String t) { text = t; }
    }
    public static class LoginCredentialsEvent {
        /**
         * Two final strings kept as passed, null included.
         */
        public final String first, second;
        public LoginCredentialsEvent(String a, String b) { first = a; second = b; }
    }
    public static class HideProgressEvent {}
    public static class SubmitLoginEvent {}
    public static class UserInfoUpdatedEvent {}
    public static class JoinGroupDialogDismissed {}
    public static class TeacherReviewUpdateEvent {}

    // recording and playback, with the request id
    public static class RecordStartEvent extends IdEvent {
        /**
         * RecordStartEvent, RecordStopEvent, RecordingStartedEvent and RecordingStoppedEvent are
         * separate IdEvent subclasses, and none extends another.
         */
        public RecordStartEvent(int i) { super(i); }
    }
    public static class RecordStopEvent extends IdEvent {
        public RecordStopEvent(int i) { super(i); }
    }
    public static class RecordingStartedEvent extends IdEvent {
        public RecordingStartedEvent(int i) { super(i); }
    }
    public static class RecordingStoppedEvent extends IdEvent {
        public RecordingStoppedEvent(int i) { super(i); }
    }
    public static class EncodeErrorEvent {}
    public static class RecordErrorEvent {}
    public static class RecordFinishEvent {}
    public static class RecordSavedEvent {}
    public static class PlaybackStopEvent extends IdEvent {
        /**
         * Parent of PlaybackCompletedEvent.
         */
        public PlaybackStopEvent(int i) { super(i); }
    }
    public static class PlaybackErrorEvent extends IdEvent {
        /**
         * Parent of PlaybackFailedEvent.
         */
        public PlaybackErrorEvent(int i) { super(i); }
    }
    public static class VoiceStateEvent extends IdEvent {
        /**
         * Sibling of StandardVoiceStateEvent; code typed to either one rejects the other.
         */
        public VoiceStateEvent(int i) { super(i); }
    }
    public static class StandardVoiceStateEvent extends IdEvent {
        public StandardVoiceStateEvent(int i) { super(i); }
    }
    public static class PushTagsEvent {
        public final java.util.Set<String> names;
        /**
         * Set held by reference, not copied.
         */
        public PushTagsEvent(java.util.Set<String> n) { names = n; }
    }

    // question pages
    public static class PlayVoiceEvent extends IdEvent {
        /**
         * questionIndex goes into id, while ReadAnswerEvent puts a question id there, so what id
         * means depends on the class.
         */
        public PlayVoiceEvent(int questionIndex) { super(questionIndex); }
    }
    public static class ReadAnswerEvent extends IdEvent {
        public ReadAnswerEvent(int questionId) { super(questionId); }
    }
    public static class PageLeaveEvent {}

    // videos
    public static class AdapterRefreshEvent {}
    public static class ItemRequestEvent extends IdEvent {
        /**
         * Parent of VideoSelectedEvent.
         */
        public ItemRequestEvent(int i) { super(i); }
    }
    public static class VideoSelectedEvent extends ItemRequestEvent {
        public VideoSelectedEvent(int videoId) { super(videoId); }
    }
    public static class VideoIndexChangedEvent extends IdEvent {
        /**
         * Parent of CurrentItemEvent, whose itemIndex reads through id.
         */
        public VideoIndexChangedEvent(int i) { super(i); }
    }
    public static class CurrentItemEvent extends VideoIndexChangedEvent {
        public CurrentItemEvent(int itemIndex) { super(itemIndex); }
    }
    public static class SwitchItemEvent extends IdEvent {
        public SwitchItemEvent(int i) { super(i); }
    }
    public static class OpenPurchaseEvent extends IdEvent {
        public OpenPurchaseEvent(int i) { super(i); }
    }
    public static class VideoListStateEvent {
        public final boolean flag;
        public VideoListStateEvent(boolean f) { flag = f; }
    }
    public static class ListTouchEvent extends VideoListStateEvent {
        /**
         * touching is kept as the inherited flag.
         */
        public ListTouchEvent(boolean touching) { super(touching); }
    }
    public static class HostNodeChangedEvent {
        /**
         * Final, and stored exactly as passed.
         */
        public final String text;
        public HostNodeChangedEvent(String t) { text = t; }
    }
    public static class PauseVideoEvent {}
    public static class PurchasePopupEvent {}

    // goods and purchases
    public static class MainEntryClickEvent extends IdEvent {
        /**
         * The id is kept in the inherited IdEvent field.
         */
        public MainEntryClickEvent(int i) { super(i); }
    }
    public static class GoodPurchasedEvent extends IdEvent {
        /**
         * goodId is kept in id; GoodStateChangedEvent has the same shape as a separate type.
         */
        public GoodPurchasedEvent(int goodId) { super(goodId); }
    }
    public static class GoodStateChangedEvent extends IdEvent {
        public GoodStateChangedEvent(int goodId) { super(goodId); }
    }
    public static class ClassPurchasedEvent extends IdEvent {
        public ClassPurchasedEvent(int classId) { super(classId); }
    }
    public static class PaySuccessEvent {
        /**
         * Same shape as PurchaseFinishedEvent but unrelated to it, and neither is an IdEvent.
         */
        public final int id;
        public final String label;
        public PaySuccessEvent(int i, String l) { id = i; label = l; }
    }
    public static class PurchaseFinishedEvent {
        public final int id;
        public final String label;
        public PurchaseFinishedEvent(int i, String l) { id = i; label = l; }
    }
    /**
     * Field-less; only its class carries meaning.
     */
    public static class PurchaseRefresh {}
}
