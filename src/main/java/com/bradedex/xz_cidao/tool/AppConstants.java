/*
 * Holds the app's shared values as public static fields, with no methods and no instance state:
 * data-file names tied to a data version, lowercase string keys, hint keys, action and label
 * strings, extra names in package-qualified form, and many small integer codes grouped only by
 * their names. Other classes read these through the class name, so no call order or setup is
 * involved. Every field is final except the two default counts. Each final field with a literal
 * initializer is a compile-time constant that javac copies into every class reading it, so
 * changing such a value means rebuilding those classes too.
 */
package com.bradedex.xz_cidao.tool;

import com.bradedex.xz_cidao.R;

/**
 * Declares no constructor, so Java supplies a public no-argument one. All fields belong to the
 * class, so an instance would carry no state of its own.
 */
public class AppConstants {
	
	/**
	 * The offset is a day count paired with the int below it, and the trailing note there restates
	 * that int plus this offset in days, so keep the note in step when either changes. Both are
	 * int, so the larger value must stay at or below 2147483647.
	 */
	public static final int releaseDayOffset = 0;
	public static final int releaseTimestamp = 1388505600;	// 1388505600  +  0天
	/**
	 * The "7.63" and "376" parts also appear in nbkHashFileName and in the resource name behind
	 * nbkHashRawId. Nothing here derives one from another, so moving to a new data version means
	 * editing all three by hand.
	 */
	public static final String dataVersion = "7.63-376";
	/**
	 * The file name keeps its dots, while the raw resource name below uses underscores in their
	 * place because Android resource names may not contain dots. The two line up only by this
	 * naming pattern, not by any code link.
	 */
	public static final String nbkHashFileName = "jpn_7.63_376_nbkhash.dat";
	/**
	 * The modifiers written as final static public mean exactly the same as public static final.
	 * The value is the generated id of a res/raw file named jpn_7_63_376_nbkhash, so renaming that
	 * file removes this R field and this line stops compiling.
	 */
	final static public int nbkHashRawId = R.raw.jpn_7_63_376_nbkhash;
	/**
	 * Carries its own "v7" tag, separate from dataVersion, so the two version markers change
	 * independently.
	 */
	public static final String zzModelFileName = "zz_model_v7.dat";
	/**
	 * Includes the leading dot, so appending it to a base name such as "abc" gives "abc.cbk" with
	 * no separator to add.
	 */
	public static final String cbkFileSuffix = ".cbk";
	/**
	 * A string label, separate from the integer videoQualityZero, videoQualityOne and
	 * videoQualityTwo codes further down; nothing in this class maps one to the other.
	 */
	public static final String videoQualitySd480 = "sd480";
	
	/**
	 * This and the two market names below are Android package names, which only match an installed
	 * package when spelled exactly, including case.
	 */
	public static final String zzplayPackageName = "com.bradedex.zzplay";
	public static final String appIdNumeric = "YOUR_APP_ID";	
	/**
	 * The keys from here to alwaysChallengeSuccKey are lowercase snake_case strings. Two constants
	 * with equal text would be indistinguishable to any code that looks them up by value, so each
	 * new key needs text of its own.
	 */
	public static final String keyboardKey = "keyboard";
	public static final String full_starKey = "full_star";
	public static final String containKanjiKey = "contain_kanji";
	public static final String trainingFirstKey = "training_first";
	/**
	 * These three keys differ only in their digit, giving three separate entries numbered 1 to 3
	 * rather than one key with an index.
	 */
	public static final String lockSuccStar1Key = "lock_succ_star1";
	public static final String lockSuccStar2Key = "lock_succ_star2";
	public static final String lockSuccStar3Key = "lock_succ_star3";
	public static final String offlineVideoKey = "offline_video";
	public static final String onlineCastKey = "online_cast";
	public static final String onlineCastDealKey = "online_cast_deal";
	public static final String popCardTopClickV2Key = "pop_card_top_click_v2";
	public static final String methodSpecifyKey = "method_specify";
	public static final String challengeSimulationKey = "challenge_simulation";	
	public static final String challengeSuccKey = "challenge_succ";	
	public static final String alwaysChallengeSuccKey = "always_challenge_succ";
	public static final String xiaomiMarketPackageName = "com.xiaomi.market";
	public static final String huaweiMarketPackageName = "com.huawei.appmarket";	
	
	/**
	 * Comparison with equals is exact, so "B" never matches "BB", "BC" or "BD", though a
	 * startsWith("B") test would match all four. "C" is one letter while most other grade codes
	 * are two.
	 */
	public static final String gradeCode = "C";
	public static final String gradeCodeB = "B";		
	public static final String gradeCodeBB = "BB";
	public static final String gradeCodeBC = "BC";	
	public static final String gradeCodeBD = "BD";	
	public static final String gradeCodeNB = "NB";
	public static final String gradeCodeNA = "NA";
	public static final String gradeCodeGT = "GT";
	public static final String gradeCodeGK = "GK";
	public static final String gradeCodeJA = "JA";
	public static final String gradeCodeJB = "JB";	
	
	/**
	 * The values run 0 to 4 in declaration order, so numMin < numNormal < numMax < numMaxMax
	 * holds. For example, a test value >= numNormal accepts 2, 3 and 4.
	 */
	public static final int numZero = 0;	
	public static final int numMin = 1;
	public static final int numNormal = 2;
	public static final int numMax = 3;
	public static final int numMaxMax = 4;
	/**
	 * This and the Chinese labels further down hold non-ASCII text, so the source must be compiled
	 * with the encoding it was saved in, such as javac -encoding UTF-8. Otherwise the literals
	 * change and equals checks against runtime strings fail.
	 */
	public static final String pronunciationLabel = "发音";
	
	/**
	 * The text "0", not the int numZero. "0".equals(Integer.valueOf(0)) is false, so comparisons
	 * against it need a String.
	 */
	public static final String zeroString = "0";
	/**
	 * Each of these four domains begins with "@", so concatenating a local part such as "abc" puts
	 * the domain directly after it with no separator to add.
	 */
	public static final String qqEmailDomain = "@qq.mail.example";
	public static final String weiboEmailDomain = "@weibo.mail.example";
	public static final String wechatEmailDomain = "@wechat.mail.example";	
	public static final String errorEmailDomain = "@error.mail.example";	
	
	// Action
	public static final String changeModeAction = "change_mode";
	/**
	 * The action strings are short, lowercase and distinct from one another. Any code that
	 * compares action text relies on that, so a new action needs text none of these already use.
	 */
	public static final String submitModeAction = "submit_mode";
	public static final String refreshTextviewAction = "refresh_textview";
	public static final String finishAction = "finish";

	// Value
	public static final String hideLabel = "hide";
	/**
	 * This block mixes Chinese display text with lowercase ASCII words. hideLabel "hide" and
	 * hiddenLabel are separate values, so an equals check against one never matches the other.
	 */
	public static final String chooseByCourseLabel = "按课选择";	
	public static final String deletedWordLabel = "被删除单词";
	public static final String vocabularyBookLabel = "生词本";	
	public static final String recentWrongWordsLabel = "最近错词";
	public static final String hiddenLabel = "隐藏";
	/**
	 * "submit" is not the same string as submitModeAction's "submit_mode", so the two cannot stand
	 * in for each other in an equals check.
	 */
	public static final String submitLabel = "submit";
	public static final String backLabel = "back";		
	public static final String nineKeyLabel = "nine_key";
	public static final String spaceLabel = "space";
	public static final String helpLabel = "help";
	/**
	 * "textview" is also a substring of refreshTextviewAction's "refresh_textview". A contains or
	 * endsWith test would match both, while an equals test matches only this one.
	 */
	public static final String textviewTag = "textview";	
	
	/**
	 * Each hint key's text is the snake_case form of its field name with a "hint_" start. That
	 * makes a key seen at runtime easy to trace back to its constant, and all values in this block
	 * are distinct.
	 */
	public static final String hintFirstHandwritingWrong = "hint_first_handwriting_wrong";
	public static final String hintFirstUseOfEverydayTheater = "hint_first_use_of_everyday_theater";
	public static final String hintStageLearn = "hint_stage_learn";
	public static final String hintHardChallengeMode = "hint_hard_challenge_mode";
	public static final String hintUserAgreement = "hint_user_agreement";
	public static final String hintCloudDownload = "hint_cloud_download";
	public static final String hintListLongClick = "hint_list_long_click";
	public static final String hintImageviewDoubleTap = "hint_imageview_double_tap";
	public static final String hintVideoGestureHint = "hint_video_gesture_hint";
	public static final String hintQuestionJoinGroupHint = "hint_question_join_group_hint";
	public static final String hintCloseSmallCard = "hint_close_small_card";
	public static final String hintQuestionPageImageScale = "hint_question_page_image_scale";
	public static final String hintFirstChangeToSingeMode = "hint_first_change_to_singe_mode";
	public static final String hintUserWrongWordsReview = "hint_user_wrong_words_review";
	public static final String hintFailLearnHint = "hint_fail_learn_hint";
	/**
	 * These reward-related keys share the prefix "hint_quest_reward_", together with
	 * hintQuestRewardPointGet below. Matching by prefix would catch all of them, so only equals
	 * tells them apart.
	 */
	public static final String hintQuestRewardHint = "hint_quest_reward_hint";
	public static final String hintQuestDayEndHint = "hint_quest_day_end_hint";
	public static final String hintQuestFiftyShow = "hint_quest_fifty_show";
	public static final String hintQuestRewardClickHint = "hint_quest_reward_click_hint";
	public static final String hintQuestTimeLimitClickHint = "hint_quest_time_limit_click_hint";
	public static final String hintQuestRewardPointGet = "hint_quest_reward_point_get";
	public static final String hintQuestOneDirection = "hint_quest_one_direction";
	public static final String hintQuestPatientLearning = "hint_quest_patient_learning";
	public static final String hintQuestFirstClickHint = "hint_quest_first_click_hint";
	public static final String hintQuestFinishDayHint = "hint_quest_finish_day_hint";
	public static final String hintWritingShareRewardHint = "hint_writing_share_reward_hint";
	public static final String hintFirstPlayRecordVoiceHint = "hint_first_play_record_voice_hint";
	public static final String hintFirstUseTalkRoomVideoLearnHint = "hint_first_use_talk_room_video_learn_hint";	
	/**
	 * The talk-room keys differ only in middle words, such as "talk_room" versus
	 * "match_talk_room". A key copied from a neighbour and edited must still end up with text of
	 * its own.
	 */
	public static final String hintFirstUseTalkRoomEvalStartHint = "hint_first_use_talk_room_eval_start_hint";	
	public static final String hintFirstUseTalkRoomEvalEndHint = "hint_first_use_talk_room_eval_end_hint";
	public static final String hintFirstUseTalkRoomRecordHint = "hint_first_use_talk_room_record_hint";	
	public static final String hintTalkRoomEvalTapNextHint = "hint_talk_room_eval_tap_next_hint";
	public static final String hintFirstUseMatchTalkRoomStartHint = "hint_first_use_match_talk_room_start_hint";	
	public static final String hintFirstUseMatchTalkRoomStandardVoiceHint = "hint_first_use_match_talk_room_standard_voice_hint";
	public static final String hintFirstUseMatchTalkRoomRecordButtonHint = "hint_first_use_match_talk_room_record_button_hint";	
	public static final String hintTalkRoomReputationGroupWarningHint = "hint_talk_room_reputation_group_warning_hint";
	public static final String hintFirstUseMatchTalkRoomRecordHint = "hint_first_use_match_talk_room_record_hint";	
	
	/**
	 * These keys and the three after the next blank line follow the same hint_ snake_case pattern
	 * as the block above. The blank lines only group them.
	 */
	public static final String hintFirstPlayTrainingPlanVoiceIntro = "hint_first_play_training_plan_voice_intro";
	public static final String hintBackgroundDownloadVoice = "hint_background_download_voice";	
	
	public static final String hintNextDayBranchMission = "hint_next_day_branch_mission";	
	public static final String hintVideoAvailable = "hint_video_available";	
	public static final String hintVideoPopClick = "hint_video_pop_click";
	
	// Extra
	public static final String extraColor = "com.bradedex.xz_cidao.VAL_COLOR";
	/**
	 * Every extra name from here to extraSurveyUrl starts with the app's package name. This keeps
	 * these keys apart from keys that other code chooses without that prefix.
	 */
	public static final String extraLesson = "com.bradedex.xz_cidao.VAL_LESSON";
	public static final String extraChooseBookStat = "com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT";
	public static final String extraVideoType = "com.bradedex.xz_cidao.VAL_VIDEO_TYPE";
	public static final String extraVideoPlayStat = "com.bradedex.xz_cidao.VAL_VIDEO_PLAY_STAT";
	public static final String extraMsgDetail = "com.bradedex.xz_cidao.VAL_MSG_DETAIL";
	public static final String extraMsgGoal = "com.bradedex.xz_cidao.VAL_MSG_GOAL";
	public static final String extraVideoPlayList = "com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST";
	public static final String extraVideoPosition = "com.bradedex.xz_cidao.VAL_VIDEO_POSITION";
	public static final String extraSceneIdx = "com.bradedex.xz_cidao.VAL_SCENE_IDX";
	public static final String extraCommentMode = "com.bradedex.xz_cidao.VAL_COMMENT_MODE";
	public static final String extraIsDisplayWords = "com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS";
	public static final String extraCommentMinLength = "com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH";
	public static final String extraWordsMode = "com.bradedex.xz_cidao.VAL_WORDS_MODE";
	public static final String extraCommentExtra = "com.bradedex.xz_cidao.VAL_COMMENT_EXTRA";
	/**
	 * Has no VAL_ segment after the package prefix, unlike its neighbours, so its exact text is
	 * only available from this constant.
	 */
	public static final String extraIQuestScene = "com.bradedex.xz_cidao.I_QUEST_SCENE";
	public static final String extraToolbarTitle = "com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE";
	public static final String extraSeekbarProgress = "com.bradedex.xz_cidao.VAL_SEEKBAR_PROGRESS";
	/**
	 * These two keys differ by a whole word, so a value stored under one is not visible under the
	 * other.
	 */
	public static final String extraSeekbarSecondaryProgress = "com.bradedex.xz_cidao.VAL_SEEKBAR_SECONDARY_PROGRESS";
	public static final String extraActivityTransitionType = "com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE";
	public static final String extraLearnMethodLastRatio = "com.bradedex.xz_cidao.VAL_LEARN_METHOD_LAST_RATIO";
	public static final String extraLearnMethodTitle = "com.bradedex.xz_cidao.VAL_LEARN_METHOD_TITLE";
	public static final String extraLearnMethodImageArray = "com.bradedex.xz_cidao.VAL_LEARN_METHOD_IMAGE_ARRAY";
	public static final String extraClassQuestId = "com.bradedex.xz_cidao.VAL_CLASS_QUEST_ID";
	public static final String extraQuestIdx = "com.bradedex.xz_cidao.VAL_QUEST_IDX";
	public static final String extraQuestDayCnt = "com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT";
	public static final String extraPackageDetailVideoPackage = "com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE";
	public static final String extraPackageDetailGoodId = "com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID";
	public static final String extraPackageDetailGoodIndex = "com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_INDEX";
	public static final String extraGoodGroupIndex = "com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX";
	public static final String extraSetenceRatio = "com.bradedex.xz_cidao.VAL_SETENCE_RATIO";
	public static final String extraAnswerQuestionDetail = "com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL";
	public static final String extraImageFullScreenOperationHintText = "com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_OPERATION_HINT_TEXT";
	public static final String extraImageFullScreenCanModify = "com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY";
	public static final String extraImageFullScreenCacheEnable = "com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE";
	public static final String extraImageFullScreenPosition = "com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION";
	public static final String extraPositiveAdTitle = "com.bradedex.xz_cidao.VAL_POSITIVE_AD_TITLE";	
	public static final String extraPositiveImagePath = "com.bradedex.xz_cidao.VAL_POSITIVE_IMAGE_PATH";	
	public static final String extraPositiveUrl = "com.bradedex.xz_cidao.VAL_POSITIVE_URL";
	public static final String extraShareViewLocation = "com.bradedex.xz_cidao.VAL_SHARE_VIEW_LOCATION";	
	public static final String extraGoodItemIndex = "com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX";	
	public static final String extraQuestionPageId = "com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID";	
	public static final String extraQuestionPageType = "com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE";	
	public static final String extraQuestionPageSupportAgainAnswer = "com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUPPORT_AGAIN_ANSWER";	
	public static final String extraQuestionPageAnswerAuthKey = "com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY";
	public static final String extraQuestionPageSubmitRequire = "com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE";	
	public static final String extraAnswerQuestionCardPosition = "com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_CARD_POSITION";
	public static final String extraMethodList = "com.bradedex.xz_cidao.VAL_METHOD_LIST";
	public static final String extraSmallCardData = "com.bradedex.xz_cidao.VAL_SMALL_CARD_DATA";
	public static final String extraSmallCardItemType = "com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE";
	public static final String extraSmallCardTag = "com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG";
	public static final String extraSmallCardMainTitle = "com.bradedex.xz_cidao.VAL_SMALL_CARD_MAIN_TITLE";
	public static final String extraSmallCardLastValidDay = "com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY";
	public static final String extraClassBatchNickname = "com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME";
	public static final String extraClassBatchTypeList = "com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST";
	public static final String extraClassQuestionnaireUrl = "com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL";
	public static final String extraClassApplyResult = "com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT";
	public static final String extraClassServiceVerifyInfo = "com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO";
	public static final String extraPresetClassId = "com.bradedex.xz_cidao.VAL_PRESET_CLASS_ID";
	public static final String extraFromRegisterPage = "com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE";
	public static final String extraFromClassServicePage = "com.bradedex.xz_cidao.VAL_FROM_CLASS_SERVICE_PAGE";
	public static final String extraVoiceUrl = "com.bradedex.xz_cidao.VAL_VOICE_URL";
	public static final String extraJoinWxLastValidTime = "com.bradedex.xz_cidao.VAL_JOIN_WX_LAST_VALID_TIME";

	/**
	 * A second run of extra names with the same package prefix. The blank lines between runs have
	 * no effect on any value.
	 */
	public static final String extraHeartNum = "com.bradedex.xz_cidao.VAL_HEART_NUM";
	public static final String extraTotalGoodId = "com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID";
	public static final String extraQuestId = "com.bradedex.xz_cidao.VAL_QUEST_ID";
	public static final String extraQuestStepItemIdx = "com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX";
	public static final String extraQuestStepItemIsNormal = "com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_ISNORMAL";
	public static final String extraIgnoreAppBeenKilledCheck = "com.bradedex.xz_cidao.VAL_IGNORE_APP_BEEN_KILLED_CHECK";
	public static final String extraIgnoreQuestDoneEvent = "com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT";
	public static final String extraReciteIsEnd = "com.bradedex.xz_cidao.VAL_RECITE_IS_END";
	public static final String extraReciteRepeatTimes = "com.bradedex.xz_cidao.VAL_RECITE_REPEAT_TIMES";
	public static final String extraNewMission = "com.bradedex.xz_cidao.VAL_NEW_MISSION";
	public static final String extraQuestListPosition = "com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION";
	public static final String extraAppReachStaticsEnable = "com.bradedex.xz_cidao.VAL_APP_REACH_STATICS_ENABLE";
	public static final String extraRequireChallengeConfig = "com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG";

	public static final String extraVlDirectQuestDay = "com.bradedex.xz_cidao.VAL_VL_DIRECT_QUEST_DAY";
	public static final String extraVlDirectQuestItemIdx = "com.bradedex.xz_cidao.VAL_VL_DIRECT_QUEST_ITEM_IDX";	
	
	public static final String extraImageUri = "com.bradedex.xz_cidao.VAL_IMAGE_URI";	
	
	public static final String extraTalkRoomDialogDataPath = "com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_PATH ";
	public static final String extraTalkRoomType = "com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE";
	public static final String extraTalkRoomDialogLessonNo = "com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_LESSON_NO";
	public static final String extraTalkRoomContentType = "com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE";
	public static final String extraTalkGroupTag = "com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG";	
	public static final String extraTalkRoomDialogDataUrl = "com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_URL";
	public static final String extraTalkRoomTheme = "com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME";
	public static final String extraTalkRoomMessageType = "com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE";
	public static final String extraTalkRoomRecordAverageLength = "com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH";	
	
	public static final String extraLiveCalendarDataUrl = "com.bradedex.xz_cidao.VAL_LIVE_CALENDAR_DATA_URL";
	public static final String extraLiveEventModelList = "com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL_LIST";
	public static final String extraLiveEventModel = "com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL";	
	public static final String extraLiveRoomInfoJsonUrl = "com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO_JSON_URL";
	public static final String extraLiveRoomTalkEnable = "com.bradedex.xz_cidao.VAL_LIVE_ROOM_TALK_ENABLE";	
	public static final String extraLiveRoomInfo = "com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO";
	public static final String extraLiveRoomStatus = "com.bradedex.xz_cidao.VAL_LIVE_ROOM_STATUS";	
	
	public static final String extraVideoFullscreenUrl = "com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_URL";
	public static final String extraVideoFullscreenDuration = "com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_DURATION";
	public static final String extraVideoFullscreenLessonName = "com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_LESSON_NAME";
	public static final String extraVideoVdataUrl = "com.bradedex.xz_cidao.VAL_VIDEO_VDATA_URL";
	public static final String extraVideoLessonIdx = "com.bradedex.xz_cidao.VAL_VIDEO_LESSON_IDX";
	
	public static final String extraSurveyUrl = "com.bradedex.xz_cidao.VAL_SURVEY_URL";

	// Numeric values
	public static int defaultRoundCount = 3;
	/**
	 * This field and defaultRoundCount above are the only non-final fields in the class, so any
	 * class can reassign them at run time and every later reader sees the new value. Being
	 * non-final, they are read from the field on each access rather than copied into callers at
	 * compile time.
	 */
	public static int defaultRetryCount = 3;

	/**
	 * stageZero to stageTen cover 0 to 10 with no gaps, eleven values in all, so a range test
	 * stageZero <= s && s <= stageTen accepts exactly these.
	 */
	public static final int stageZero = 0;
	public static final int stageOne = 1;
	public static final int stageTwo = 2;
	public static final int stageThree = 3;
	public static final int stageFour = 4;
	public static final int stageFive = 5;
	public static final int stageSix = 6;
	public static final int stageSeven = 7;
	public static final int stageEight = 8;
	public static final int stageNine = 9;
	public static final int stageTen = 10;

	/**
	 * At 999, modeOther sits far outside modeZero to modeTwo. It cannot equal any of those three,
	 * and room remains for more consecutive modes below it.
	 */
	public static final int modeZero = 0;
	public static final int modeOne = 1;
	public static final int modeTwo = 2;
	public static final int modeOther = 999;

	/**
	 * The rank codes start at 1, not 0, so using one as an array index would need rank - 1; for
	 * example, rankFive maps to index 4.
	 */
	public static final int rankOne = 1;
	public static final int rankTwo = 2;
	public static final int rankThree = 3;
	public static final int rankFour = 4;
	public static final int rankFive = 5;

	/**
	 * The small groups from here on reuse the same integers: sourceOne, directionOne, filterOne
	 * and many others are all 1. The int type alone cannot tell which group a value came from, and
	 * a switch written for one group also accepts another group's equal values.
	 */
	public static final int sourceZero = 0;
	public static final int sourceOne = 1;
	public static final int sourceTwo = 2;

	public static final int directionZero = 0;
	public static final int directionOne = 1;
	public static final int directionTwo = 2;

	/**
	 * Like the rank codes, the page codes start at 1 and run to 10 with no gaps.
	 */
	public static final int pageOne = 1;
	public static final int pageTwo = 2;
	public static final int pageThree = 3;
	public static final int pageFour = 4;
	public static final int pageFive = 5;
	public static final int pageSix = 6;
	public static final int pageSeven = 7;
	public static final int pageEight = 8;
	public static final int pageNine = 9;
	public static final int pageTen = 10;

	public static final int filterZero = 0;
	public static final int filterOne = 1;
	public static final int filterTwo = 2;

	public static final int orderZero = 0;
	public static final int orderOne = 1;
	public static final int orderTwo = 2;

	/**
	 * switchOff and switchOn share 0 and 1 with disabledValue and enabledValue and with the
	 * toggle, cast, eval, side and update pairs. So value == switchOn and value == enabledValue
	 * are the same comparison.
	 */
	public static final int switchOff = 0;
	public static final int switchOn = 1;

	public static final int sortZero = 0;
	public static final int sortOne = 1;
	public static final int sortTwo = 2;

	public static final int layoutZero = 0;
	public static final int layoutOne = 1;
	public static final int layoutTwo = 2;

	/**
	 * taskZero to taskEight give nine codes, 0 to 8, with no gaps.
	 */
	public static final int taskZero = 0;
	public static final int taskOne = 1;
	public static final int taskTwo = 2;
	public static final int taskThree = 3;
	public static final int taskFour = 4;
	public static final int taskFive = 5;
	public static final int taskSix = 6;
	public static final int taskSeven = 7;
	public static final int taskEight = 8;

	public static final int resultZero = 0;
	public static final int resultOne = 1;
	public static final int resultTwo = 2;

	/**
	 * 70 is 70 out of percentHundred's 100. For example, 7 correct of 10 gives 7 * 100 / 10 = 70
	 * in integer arithmetic, which exactly meets this value.
	 */
	public static final int thresholdSeventy = 70;
	/**
	 * The limits are declared out of numeric order (1, 0, 6, 4, 3). Declaration order has no
	 * effect on final constant values, so reordering them changes nothing.
	 */
	public static final int limitOne = 1;
	public static final int limitZero = 0;
	public static final int limitSix = 6;
	public static final int limitFour = 4;
	public static final int limitThree = 3;
	/**
	 * Equals rangeEnd at the bottom of the class, but the two are separate constants, so changing
	 * one leaves the other at 200.
	 */
	public static final int capacityTwoHundred = 200;

	public static final int channelZero = 0;
	public static final int channelOne = 1;
	public static final int channelTwo = 2;
	public static final int channelThree = 3;

	public static final int statusZero = 0;
	public static final int statusOne = 1;
	public static final int statusTwo = 2;

	/**
	 * pageSizeTwenty is twice pageSizeTen. For example, 45 items take ceil(45 / 20) = 3 pages of
	 * twenty, or ceil(45 / 10) = 5 pages of ten.
	 */
	public static final int pageSizeTwenty = 20;
	public static final int pageSizeTen = 10;
	/**
	 * 31 is one more than dayThirty, so a loop from dayOne while d < countThirtyOne would visit 1
	 * to 30.
	 */
	public static final int countThirtyOne = 31;

	public static final int enabledValue = 1;
	public static final int disabledValue = 0;

	/**
	 * Declared in the order 1, 2, 0; only the values count, so videoQualityZero is numerically the
	 * lowest wherever it sits.
	 */
	public static final int videoQualityOne = 1;
	public static final int videoQualityTwo = 2;
	public static final int videoQualityZero = 0;

	/**
	 * Five player states, 0 to 4, with no gaps.
	 */
	public static final int playerStateZero = 0;
	public static final int playerStateOne = 1;
	public static final int playerStateTwo = 2;
	public static final int playerStateThree = 3;
	public static final int playerStateFour = 4;

	/**
	 * The event codes start at 4, and no names for 0 to 3 exist in this group, so a value below 4
	 * matches none of them.
	 */
	public static final int eventFour = 4;
	public static final int eventFive = 5;
	public static final int eventSix = 6;
	public static final int eventSeven = 7;
	public static final int eventEight = 8;
	public static final int eventNine = 9;

	/**
	 * lessonTypeZero to lessonTypeSeven give eight codes, 0 to 7.
	 */
	public static final int lessonTypeZero = 0;
	public static final int lessonTypeOne = 1;
	public static final int lessonTypeTwo = 2;
	public static final int lessonTypeThree = 3;
	public static final int lessonTypeFour = 4;
	public static final int lessonTypeFive = 5;
	public static final int lessonTypeSix = 6;
	public static final int lessonTypeSeven = 7;

	public static final int answerZero = 0;
	public static final int answerOne = 1;
	public static final int answerTwo = 2;
	public static final int answerThree = 3;

	public static final int sideZero = 0;
	public static final int sideOne = 1;

	/**
	 * The message types run 0 to 22 with no gaps, 23 codes in all. An array indexed by message
	 * type would need length messageTypeTwentyTwo + 1 = 23.
	 */
	public static final int messageTypeZero = 0;
	public static final int messageTypeOne = 1;
	public static final int messageTypeTwo = 2;
	public static final int messageTypeThree = 3;
	public static final int messageTypeFour = 4;
	public static final int messageTypeFive = 5;
	public static final int messageTypeSix = 6;
	public static final int messageTypeSeven = 7;
	public static final int messageTypeEight = 8;
	public static final int messageTypeNine = 9;
	public static final int messageTypeTen = 10;
	public static final int messageTypeEleven = 11;
	public static final int messageTypeTwelve = 12;
	public static final int messageTypeThirteen = 13;
	public static final int messageTypeFourteen = 14;
	public static final int messageTypeFifteen = 15;
	public static final int messageTypeSixteen = 16;
	public static final int messageTypeSeventeen = 17;
	public static final int messageTypeEighteen = 18;
	public static final int messageTypeNineteen = 19;
	public static final int messageTypeTwenty = 20;
	public static final int messageTypeTwentyOne = 21;
	public static final int messageTypeTwentyTwo = 22;

	/**
	 * Four room states, 0 to 3.
	 */
	public static final int roomStateZero = 0;
	public static final int roomStateOne = 1;
	public static final int roomStateTwo = 2;
	public static final int roomStateThree = 3;

	/**
	 * 120 is 2 × secondsSixty, and secondsThreeHundred further down is 5 × secondsSixty. In
	 * milliseconds, 120 becomes 120000.
	 */
	public static final int secondsOneTwenty = 120;

	public static final int toggleZero = 0;
	public static final int toggleOne = 1;

	/**
	 * Together with sizeSixtyFour below, these are powers of two, each double the last: 32, 64,
	 * 128.
	 */
	public static final int sizeThirtyTwo = 32;
	public static final int sizeOneTwentyEight = 128;

	/**
	 * Declared in descending order 2, 1, 0; only the values matter.
	 */
	public static final int hintStateTwo = 2;
	public static final int hintStateOne = 1;
	public static final int hintStateZero = 0;

	public static final int castZero = 0;
	public static final int castOne = 1;

	/**
	 * The version numbers are not sorted; for example, appVersion170 follows appVersion110001. A
	 * range test must compare values, not rely on position. Because 110001 exceeds every other
	 * entry, a check such as v >= appVersion228 is also true for it.
	 */
	public static final int appVersion9 = 9;
	public static final int appVersion69 = 69;
	public static final int appVersion100 = 100;
	public static final int appVersion126 = 126;
	public static final int appVersion143 = 143;
	public static final int appVersion168 = 168;
	public static final int appVersion179 = 179;
	public static final int appVersion180 = 180;
	public static final int appVersion181 = 181;
	public static final int appVersion226 = 226;
	public static final int appVersion227 = 227;
	public static final int appVersion110001 = 110001;
	public static final int appVersion170 = 170;
	public static final int appVersion171 = 171;
	public static final int appVersion172 = 172;
	public static final int appVersion174 = 174;
	public static final int appVersion175 = 175;
	public static final int appVersion177 = 177;
	public static final int appVersion184 = 184;
	public static final int appVersion198 = 198;
	public static final int appVersion199 = 199;
	public static final int appVersion200 = 200;
	public static final int appVersion202 = 202;
	public static final int appVersion206 = 206;
	public static final int appVersion208 = 208;
	public static final int appVersion210 = 210;
	public static final int appVersion212 = 212;
	public static final int appVersion216 = 216;
	public static final int appVersion217 = 217;
	public static final int appVersion219 = 219;
	public static final int appVersion220 = 220;
	public static final int appVersion221 = 221;
	public static final int appVersion222 = 222;
	public static final int appVersion185 = 185;
	public static final int appVersion228 = 228;
	public static final int appVersion215 = 215;

	public static final int updateZero = 0;
	public static final int updateOne = 1;

	/**
	 * The share targets are 2, 3, 4, 5, 6 and 8. No name here has the value 7, so 7 matches none
	 * of these constants.
	 */
	public static final int shareTargetThree = 3;
	public static final int shareTargetFour = 4;
	public static final int shareTargetFive = 5;
	public static final int shareTargetSix = 6;
	public static final int shareTargetTwo = 2;
	public static final int shareTargetEight = 8;

	public static final int syncZero = 0;
	public static final int syncOne = 1;
	public static final int syncTwo = 2;

	/**
	 * questStepZero to questStepEight give nine codes, 0 to 8.
	 */
	public static final int questStepZero = 0;
	public static final int questStepOne = 1;
	public static final int questStepTwo = 2;
	public static final int questStepThree = 3;
	public static final int questStepFour = 4;
	public static final int questStepFive = 5;
	public static final int questStepSix = 6;
	public static final int questStepSeven = 7;
	public static final int questStepEight = 8;

	/**
	 * dayOne to dayThirty cover 1 to 30 with no gaps and no dayZero. A day number d maps to index
	 * d - 1, so dayThirty is index 29.
	 */
	public static final int dayOne = 1;
	public static final int dayTwo = 2;
	public static final int dayThree = 3;
	public static final int dayFour = 4;
	public static final int dayFive = 5;
	public static final int daySix = 6;
	public static final int daySeven = 7;
	public static final int dayEight = 8;
	public static final int dayNine = 9;
	public static final int dayTen = 10;
	public static final int dayEleven = 11;
	public static final int dayTwelve = 12;
	public static final int dayThirteen = 13;
	public static final int dayFourteen = 14;
	public static final int dayFifteen = 15;
	public static final int daySixteen = 16;
	public static final int daySeventeen = 17;
	public static final int dayEighteen = 18;
	public static final int dayNineteen = 19;
	public static final int dayTwenty = 20;
	public static final int dayTwentyOne = 21;
	public static final int dayTwentyTwo = 22;
	public static final int dayTwentyThree = 23;
	public static final int dayTwentyFour = 24;
	public static final int dayTwentyFive = 25;
	public static final int dayTwentySix = 26;
	public static final int dayTwentySeven = 27;
	public static final int dayTwentyEight = 28;
	public static final int dayTwentyNine = 29;
	public static final int dayThirty = 30;

	/**
	 * Two small level numbers are interleaved with 500, 3000 and 6000. The long value is twice the
	 * medium one and twelve times the short one.
	 */
	public static final int delayLevelOne = 1;
	public static final int delayShortMs = 500;
	public static final int delayLevelTwo = 2;
	public static final int delayMediumMs = 3000;
	public static final int delayLongMs = 6000;

	/**
	 * Five network codes, 0 to 4.
	 */
	public static final int networkZero = 0;
	public static final int networkOne = 1;
	public static final int networkTwo = 2;
	public static final int networkThree = 3;
	public static final int networkFour = 4;

	/**
	 * With requestTimeoutMs at 8000 and one retry after a first timed-out attempt, the worst case
	 * waits 2 × 8000 = 16000 before giving up.
	 */
	public static final int timeoutRetryCount = 1;
	public static final int requestTimeoutMs = 8000;

	/**
	 * -1 is the only negative value in the class, so it cannot equal any other index or code
	 * declared here, all of which are 0 or greater.
	 */
	public static final int invalidIndex = -1;

	/**
	 * The record states are 0, 1, 3, 4, 5 and 6; this group has no constant for 2.
	 */
	public static final int recordStateZero = 0;
	public static final int recordStateOne = 1;
	public static final int recordStateThree = 3;
	public static final int recordStateFour = 4;
	public static final int recordStateFive = 5;
	public static final int recordStateSix = 6;

	public static final int evalZero = 0;
	public static final int evalOne = 1;

	/**
	 * These counters and sizes are grouped by name only, and several share values, such as
	 * countThree, columnCountThree and rowCountThree (3), or lengthTen, sizeTen and secondsTen
	 * (10). Changing one leaves the others unchanged.
	 */
	public static final int secondsThreeHundred = 300;
	public static final int sizeNinety = 90;
	public static final int sizeNinetySix = 96;
	public static final int countThree = 3;
	public static final int countOne = 1;
	public static final int secondsSixty = 60;
	public static final int countZero = 0;
	public static final int secondsThirty = 30;
	public static final int secondsFifteen = 15;
	public static final int secondsTen = 10;
	public static final int lengthTen = 10;
	public static final int sizeTen = 10;
	public static final int secondsFive = 5;
	public static final int indexZero = 0;
	public static final int indexNine = 9;
	public static final int indexTwo = 2;
	public static final int percentHundred = 100;
	/**
	 * columnCountThree × rowCountThree gives 9 cells, indexed 0 to 8 from indexZero. Four columns
	 * with three rows give 12.
	 */
	public static final int columnCountThree = 3;
	public static final int columnCountFour = 4;
	public static final int rowCountThree = 3;

	/**
	 * keyCodeTen to keyCodeTwentySeven run 10 to 27 with no gaps, eighteen codes. keyCode -
	 * keyCodeTen maps them to 0 to 17.
	 */
	public static final int keyCodeTen = 10;
	public static final int keyCodeEleven = 11;
	public static final int keyCodeTwelve = 12;
	public static final int keyCodeThirteen = 13;
	public static final int keyCodeFourteen = 14;
	public static final int keyCodeFifteen = 15;
	public static final int keyCodeSixteen = 16;
	public static final int keyCodeSeventeen = 17;
	public static final int keyCodeEighteen = 18;
	public static final int keyCodeNineteen = 19;
	public static final int keyCodeTwenty = 20;
	public static final int keyCodeTwentyOne = 21;
	public static final int keyCodeTwentyTwo = 22;
	public static final int keyCodeTwentyThree = 23;
	public static final int keyCodeTwentyFour = 24;
	public static final int keyCodeTwentyFive = 25;
	public static final int keyCodeTwentySix = 26;
	public static final int keyCodeTwentySeven = 27;

	/**
	 * 40000 fits easily in an int. sizeSixtyFour is 2 × sizeThirtyTwo.
	 */
	public static final int limitFortyThousand = 40000;
	public static final int sizeSixtyFour = 64;

	/**
	 * The challenge codes are 0 to 3 plus 10 and 9, declared in that order; no names exist for 4
	 * to 8.
	 */
	public static final int challengeZero = 0;
	public static final int challengeOne = 1;
	public static final int challengeTwo = 2;
	public static final int challengeThree = 3;
	public static final int challengeTen = 10;
	public static final int challengeNine = 9;

	/**
	 * The simulation codes are 3, 0 and 1; this group has no name for 2.
	 */
	public static final int simulationThree = 3;
	public static final int simulationZero = 0;
	public static final int simulationOne = 1;

	/**
	 * Seven market codes, 0 to 6. They are separate from the market package-name strings near the
	 * top, and nothing here maps one to the other.
	 */
	public static final int marketZero = 0;
	public static final int marketOne = 1;
	public static final int marketTwo = 2;
	public static final int marketThree = 3;
	public static final int marketFour = 4;
	public static final int marketFive = 5;
	public static final int marketSix = 6;

	/**
	 * The grade levels run 0 to 7, then jump to 10, leaving 8 and 9 unnamed. They are separate
	 * from the string grade codes above, and nothing here maps one to the other.
	 */
	public static final int gradeLevelZero = 0;
	public static final int gradeLevelOne = 1;
	public static final int gradeLevelTwo = 2;
	public static final int gradeLevelThree = 3;
	public static final int gradeLevelFour = 4;
	public static final int gradeLevelFive = 5;
	public static final int gradeLevelSix = 6;
	public static final int gradeLevelSeven = 7;
	public static final int gradeLevelTen = 10;

	/**
	 * 0 to 200 holds 200 values if the end is exclusive (0 to 199) and 201 if it is inclusive.
	 */
	public static final int rangeStart = 0;
	public static final int rangeEnd = 200;
}
