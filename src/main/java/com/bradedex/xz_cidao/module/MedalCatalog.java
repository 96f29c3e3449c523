/*
 * Holds a fixed catalogue of medal records keyed by integer id, built once in the static
 * initialiser and exposed only as a read-only map, and turns the medal ids returned by
 * SyncManagerHolder into per-series summaries. groupByCategory puts each held catalogue id into a
 * bucket keyed by getGroupId. listMedals and resolveMedal both start from that grouping, and
 * buildSummaryMedal and computeTier fold one bucket into a single RecordInfo with a tier of 0, 1
 * or 2 and text assembled from getSeriesTitle, getTierName and getPasserTitle. Ids that getGroupId
 * places in no series keep their own id as bucket key and are shown with their catalogue record.
 * Every method is static, the only shared state is the read-only map, and each grouping call reads
 * the held ids afresh.
 */
package com.bradedex.xz_cidao.module;

import com.bradedex.xz_cidao.base.SyncManagerHolder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MedalCatalog {
	
	/**
	 * 口语达人：
	 * 开口说任务
	 */
	public static final int SPEAKING_INTRO_BRONZE = 5007;
	/**
	 * Within each triple the silver and gold ids follow the bronze id by one and two, but no code
	 * reads the tier from the id. The tier comes only from the level stored with each record in
	 * the static block, so renumbering a triple is safe as long as the map entries keep their
	 * levels.
	 */
	public static final int SPEAKING_INTRO_SILVER = 5008;
	public static final int SPEAKING_INTRO_GOLD = 5009;
	
	/**
	 * 口语达人：
	 * 标日初级上基础朗读任务
	 */
	public static final int BASIC_READ_UP_A_BRONZE = 6010;
	/**
	 * Each reading stage takes a run of three consecutive ids, 6010 to 6018 for the upper book.
	 * getGroupId folds all six reading triples and the speaking triple into the one
	 * SPOKEN_EXPERT_PASSER series, so they are summed together by computeTier.
	 */
	public static final int BASIC_READ_UP_A_SILVER = 6011;
	public static final int BASIC_READ_UP_A_GOLD = 6012;
	
	public static final int BASIC_READ_UP_B_BRONZE = 6013;
	public static final int BASIC_READ_UP_B_SILVER = 6014;
	public static final int BASIC_READ_UP_B_GOLD = 6015;
	
	public static final int BASIC_READ_UP_C_BRONZE = 6016;
	public static final int BASIC_READ_UP_C_SILVER = 6017;
	public static final int BASIC_READ_UP_C_GOLD = 6018;
	
	/**
	 * 口语达人：
	 * 标日初级下基础朗读任务
	 */
	public static final int BASIC_READ_DOWN_A_BRONZE = 6020;
	/**
	 * The lower-book reading ids run from 6020 to 6028. getSeriesTitle labels them with titles
	 * containing 下, which is the only place in the summary text where the A, B and C stages of the
	 * two books are told apart.
	 */
	public static final int BASIC_READ_DOWN_A_SILVER = 6021;
	public static final int BASIC_READ_DOWN_A_GOLD = 6022;
	
	public static final int BASIC_READ_DOWN_B_BRONZE = 6023;
	public static final int BASIC_READ_DOWN_B_SILVER = 6024;
	public static final int BASIC_READ_DOWN_B_GOLD = 6025;
	
	public static final int BASIC_READ_DOWN_C_BRONZE = 6026;
	public static final int BASIC_READ_DOWN_C_SILVER = 6027;
	public static final int BASIC_READ_DOWN_C_GOLD = 6028;
	
	/**
	 * 大家一达人：
	 * 大家日本语1，一至三阶段单词特训任务
	 */
	public static final int ALL_ONE_VOCAB_A_BRONZE = 5050;
	/**
	 * The three 大家日本语1 drill stages, 5050 to 5058, map to ALL_ONE_PASSER. getSeriesTitle labels
	 * them only by stage letter, so the per-line text of a summary does not name the book; the
	 * book appears only in the passer title of the last line.
	 */
	public static final int ALL_ONE_VOCAB_A_SILVER = 5051;
	public static final int ALL_ONE_VOCAB_A_GOLD = 5052;
	
	public static final int ALL_ONE_VOCAB_B_BRONZE = 5053;
	public static final int ALL_ONE_VOCAB_B_SILVER = 5054;
	public static final int ALL_ONE_VOCAB_B_GOLD = 5055;
	
	public static final int ALL_ONE_VOCAB_C_BRONZE = 5056;
	public static final int ALL_ONE_VOCAB_C_SILVER = 5057;
	public static final int ALL_ONE_VOCAB_C_GOLD = 5058;
	
	/**
	 * 大家二达人：
	 * 大家日本语2，第一阶段单词特训任务
	 */
	public static final int ALL_TWO_VOCAB_A_BRONZE = 5060;
	/**
	 * Only this one stage triple maps to ALL_TWO_PASSER. When the held ids contain just one of
	 * these three, the bucket has one entry and buildSummaryMedal returns the catalogue record
	 * itself instead of building a summary.
	 */
	public static final int ALL_TWO_VOCAB_A_SILVER = 5061;
	public static final int ALL_TWO_VOCAB_A_GOLD = 5062;
	
	/**
	 * 标日初上达人：
	 * 新版标准日本语初级上，一至三阶段单词特训任务
	 */
	public static final int STANDARD_ELEM_UP_VOCAB_A_BRONZE = 5010;
	/**
	 * The elementary-upper drill triples, 5010 to 5018, all map to STANDARD_ELEM_UP_PASSER. Their
	 * series labels are the same bare 单词特训A, B and C strings used by the other drill series.
	 */
	public static final int STANDARD_ELEM_UP_VOCAB_A_SILVER = 5011;
	public static final int STANDARD_ELEM_UP_VOCAB_A_GOLD = 5012;
	
	public static final int STANDARD_ELEM_UP_VOCAB_B_BRONZE = 5013;
	public static final int STANDARD_ELEM_UP_VOCAB_B_SILVER = 5014;
	public static final int STANDARD_ELEM_UP_VOCAB_B_GOLD = 5015;
	
	public static final int STANDARD_ELEM_UP_VOCAB_C_BRONZE = 5016;
	public static final int STANDARD_ELEM_UP_VOCAB_C_SILVER = 5017;
	public static final int STANDARD_ELEM_UP_VOCAB_C_GOLD = 5018;
	
	/**
	 * 标日初下达人：
	 * 新版标准日本语初级下，一至三阶段单词特训任务
	 */
	public static final int STANDARD_ELEM_DOWN_VOCAB_A_BRONZE = 5020;
	/**
	 * The elementary-lower drill triples, 5020 to 5028, map to STANDARD_ELEM_DOWN_PASSER, and
	 * their labels in getSeriesTitle are again the stage letters only.
	 */
	public static final int STANDARD_ELEM_DOWN_VOCAB_A_SILVER = 5021;
	public static final int STANDARD_ELEM_DOWN_VOCAB_A_GOLD = 5022;
	
	public static final int STANDARD_ELEM_DOWN_VOCAB_B_BRONZE = 5023;
	public static final int STANDARD_ELEM_DOWN_VOCAB_B_SILVER = 5024;
	public static final int STANDARD_ELEM_DOWN_VOCAB_B_GOLD = 5025;
	
	public static final int STANDARD_ELEM_DOWN_VOCAB_C_BRONZE = 5026;
	public static final int STANDARD_ELEM_DOWN_VOCAB_C_SILVER = 5027;
	public static final int STANDARD_ELEM_DOWN_VOCAB_C_GOLD = 5028;
	
	/**
	 * 标日中上达人：
	 * 新版标准日本语中级上，第一阶段单词特训任务
	 */
	public static final int STANDARD_MID_UP_VOCAB_BRONZE = 5030;
	/**
	 * This single mid-upper drill triple is the only member of STANDARD_MID_UP_PASSER, and
	 * getSeriesTitle labels it 单词特训A even though there is no B or C stage.
	 */
	public static final int STANDARD_MID_UP_VOCAB_SILVER = 5031;
	public static final int STANDARD_MID_UP_VOCAB_GOLD = 5032;
	
	/**
	 * 单词达人：
	 * 标日初级上单词任务
	 */
	public static final int STANDARD_ELEM_UP_WORD_BRONZE = 5211;
	/**
	 * Every word-task triple from here down to the 第二版2 ids, 5211 to 5463, is mapped by getGroupId
	 * into the single WORD_PASSER series. Word medals from different textbooks therefore land in
	 * one bucket, and computeTier averages them together.
	 */
	public static final int STANDARD_ELEM_UP_WORD_SILVER = 5212;
	public static final int STANDARD_ELEM_UP_WORD_GOLD = 5213;
	
	/**
	 * 单词达人：
	 * 标日初级下单词任务
	 */
	public static final int STANDARD_ELEM_DOWN_WORD_BRONZE = 5221;
	/**
	 * Like every word triple, this one ends in 1, 2 and 3 within its block of ten, and its entries
	 * in the static block give those ids the levels 0, 1 and 2.
	 */
	public static final int STANDARD_ELEM_DOWN_WORD_SILVER = 5222;
	public static final int STANDARD_ELEM_DOWN_WORD_GOLD = 5223;
	
	/**
	 * 单词达人：
	 * 标日中级上单词任务
	 */
	public static final int STANDARD_MID_UP_WORD_BRONZE = 5231;
	public static final int STANDARD_MID_UP_WORD_SILVER = 5232;
	public static final int STANDARD_MID_UP_WORD_GOLD = 5233;
	
	/**
	 * 单词达人：
	 * 标日中级下单词任务
	 */
	public static final int STANDARD_MID_DOWN_WORD_BRONZE = 5241;
	/**
	 * The mid-lower word triple has a catalogue entry and a WORD_PASSER mapping, but there are no
	 * matching drill constants for this book.
	 */
	public static final int STANDARD_MID_DOWN_WORD_SILVER = 5242;
	public static final int STANDARD_MID_DOWN_WORD_GOLD = 5243;
	
	/**
	 * 单词达人：
	 * 大家日语1单词任务
	 */
	public static final int ALL_ONE_WORD_BRONZE = 5251;
	public static final int ALL_ONE_WORD_SILVER = 5252;
	public static final int ALL_ONE_WORD_GOLD = 5253;
	
	/**
	 * 单词达人：
	 * 大家日语2单词任务
	 */
	public static final int ALL_TWO_WORD_BRONZE = 5261;
	public static final int ALL_TWO_WORD_SILVER = 5262;
	public static final int ALL_TWO_WORD_GOLD = 5263;
	
	/**
	 * 单词达人：
	 * 高考日语单词任务
	 */
	public static final int GAOKAO_WORD_BRONZE = 5271;
	/**
	 * The 高考 word triple is grouped with the textbook word tasks under WORD_PASSER. The separate
	 * 高考 graduation triple further down is not grouped with anything.
	 */
	public static final int GAOKAO_WORD_SILVER = 5272;
	public static final int GAOKAO_WORD_GOLD = 5273;
	
	/**
	 * 单词达人：
	 * N4单词任务
	 */
	public static final int N4_WORD_BRONZE = 5291;
	public static final int N4_WORD_SILVER = 5292;
	public static final int N4_WORD_GOLD = 5293;
	
	/**
	 * 单词达人：
	 * N2单词任务
	 */
	public static final int N2_WORD_BRONZE = 5311;
	/**
	 * The N2 and N1 word triples are put into the map before the other word triples. A HashMap
	 * keeps no insertion order, so where they sit in the static block does not change any lookup
	 * or grouping.
	 */
	public static final int N2_WORD_SILVER = 5312;
	public static final int N2_WORD_GOLD = 5313;
	
	/**
	 * 单词达人：
	 * N1单词任务
	 */
	public static final int N1_WORD_BRONZE = 5321;
	public static final int N1_WORD_SILVER = 5322;
	public static final int N1_WORD_GOLD = 5323;
	
	/**
	 * 单词达人：
	 * 新编日语1单词任务
	 */
	public static final int NEW_EDITION1_WORD_BRONZE = 5331;
	/**
	 * The four 新编 and four 综合 word triples follow the same block-of-ten numbering, 5331 to 5403,
	 * and each has its own label in getSeriesTitle.
	 */
	public static final int NEW_EDITION1_WORD_SILVER = 5332;
	public static final int NEW_EDITION1_WORD_GOLD = 5333;
	
	/**
	 * 单词达人：
	 * 新编日语2单词任务
	 */
	public static final int NEW_EDITION2_WORD_BRONZE = 5341;
	public static final int NEW_EDITION2_WORD_SILVER = 5342;
	public static final int NEW_EDITION2_WORD_GOLD = 5343;
	
	/**
	 * 单词达人：
	 * 新编日语3单词任务
	 */
	public static final int NEW_EDITION3_WORD_BRONZE = 5351;
	public static final int NEW_EDITION3_WORD_SILVER = 5352;
	public static final int NEW_EDITION3_WORD_GOLD = 5353;
	
	/**
	 * 单词达人：
	 * 新编日语4单词任务
	 */
	public static final int NEW_EDITION4_WORD_BRONZE = 5361;
	public static final int NEW_EDITION4_WORD_SILVER = 5362;
	public static final int NEW_EDITION4_WORD_GOLD = 5363;
	
	/**
	 * 单词达人：
	 * 综合日语1单词任务
	 */
	public static final int COMPREHENSIVE1_WORD_BRONZE = 5371;
	public static final int COMPREHENSIVE1_WORD_SILVER = 5372;
	public static final int COMPREHENSIVE1_WORD_GOLD = 5373;
	
	/**
	 * 单词达人：
	 * 综合日语2单词任务
	 */
	public static final int COMPREHENSIVE2_WORD_BRONZE = 5381;
	public static final int COMPREHENSIVE2_WORD_SILVER = 5382;
	public static final int COMPREHENSIVE2_WORD_GOLD = 5383;
	
	/**
	 * 单词达人：
	 * 综合日语3单词任务
	 */
	public static final int COMPREHENSIVE3_WORD_BRONZE = 5391;
	public static final int COMPREHENSIVE3_WORD_SILVER = 5392;
	public static final int COMPREHENSIVE3_WORD_GOLD = 5393;
	
	/**
	 * 单词达人：
	 * 综合日语4单词任务
	 */
	public static final int COMPREHENSIVE4_WORD_BRONZE = 5401;
	public static final int COMPREHENSIVE4_WORD_SILVER = 5402;
	public static final int COMPREHENSIVE4_WORD_GOLD = 5403;
	
	/**
	 * 单词达人：
	 * 大地日语初级上单词任务
	 */
	public static final int LANDMARK_UP_WORD_BRONZE = 5411;
	/**
	 * The four 大地 word triples, 5411 to 5443, are also WORD_PASSER members with their own series
	 * labels.
	 */
	public static final int LANDMARK_UP_WORD_SILVER = 5412;
	public static final int LANDMARK_UP_WORD_GOLD = 5413;
	
	/**
	 * 单词达人：
	 * 大地日语初级下单词任务
	 */
	public static final int LANDMARK_DOWN_WORD_BRONZE = 5421;
	public static final int LANDMARK_DOWN_WORD_SILVER = 5422;
	public static final int LANDMARK_DOWN_WORD_GOLD = 5423;
	
	/**
	 * 单词达人：
	 * 大地日语中级上单词任务
	 */
	public static final int LANDMARK_MID_UP_WORD_BRONZE = 5431;
	public static final int LANDMARK_MID_UP_WORD_SILVER = 5432;
	public static final int LANDMARK_MID_UP_WORD_GOLD = 5433;
	
	/**
	 * 单词达人：
	 * 大地日语中级下单词任务
	 */
	public static final int LANDMARK_MID_DOWN_WORD_BRONZE = 5441;
	public static final int LANDMARK_MID_DOWN_WORD_SILVER = 5442;
	public static final int LANDMARK_MID_DOWN_WORD_GOLD = 5443;
	
	/**
	 * 单词达人：
	 * 大家的日语第二版1单词任务
	 */
	public static final int ALL_JP2_1_WORD_BRONZE = 5451;
	/**
	 * The two 第二版 word triples, 5451 to 5463, are the last WORD_PASSER members. Unlike the 第二版
	 * graduation triples, they keep bronze as the lowest id.
	 */
	public static final int ALL_JP2_1_WORD_SILVER = 5452;
	public static final int ALL_JP2_1_WORD_GOLD = 5453;

	/**
	 * 单词达人：
	 * 大家的日语第二版2单词任务
	 */
	public static final int ALL_JP2_2_WORD_BRONZE = 5461;
	public static final int ALL_JP2_2_WORD_SILVER = 5462;
	public static final int ALL_JP2_2_WORD_GOLD = 5463;
	
	/**
	 * 标日初上毕业
	 */
	public static final int STANDARD_UP_GRADUATE_BRONZE = 50001;
	/**
	 * None of the graduation triples from here down to the intro-graduate ids has a case in
	 * getGroupId. Each one therefore keeps its own id as bucket key, is normally alone in its
	 * bucket, and is shown with its catalogue text.
	 */
	public static final int STANDARD_UP_GRADUATE_SILVER = 50002;
	public static final int STANDARD_UP_GRADUATE_GOLD = 50003;
	
	/**
	 * 标日初下毕业
	 */
	public static final int STANDARD_DOWN_GRADUATE_BRONZE = 60001;
	/**
	 * The graduation ids step by 10000 per course, 50001 through 110003, with the bronze id ending
	 * in 1.
	 */
	public static final int STANDARD_DOWN_GRADUATE_SILVER = 60002;
	public static final int STANDARD_DOWN_GRADUATE_GOLD = 60003;
	
	/**
	 * 标日中上毕业
	 */
	public static final int STANDARD_MID_UP_GRADUATE_BRONZE = 70001;
	public static final int STANDARD_MID_UP_GRADUATE_SILVER = 70002;
	public static final int STANDARD_MID_UP_GRADUATE_GOLD = 70003;
	
	/**
	 * 标日中下毕业
	 */
	public static final int STANDARD_MID_DOWN_GRADUATE_BRONZE = 80001;
	public static final int STANDARD_MID_DOWN_GRADUATE_SILVER = 80002;
	public static final int STANDARD_MID_DOWN_GRADUATE_GOLD = 80003;
	
	/**
	 * N2毕业
	 */
	public static final int N2_GRADUATE_BRONZE = 90001;
	public static final int N2_GRADUATE_SILVER = 90002;
	public static final int N2_GRADUATE_GOLD = 90003;
	
	/**
	 * N1毕业
	 */
	public static final int N1_GRADUATE_BRONZE = 100001;
	public static final int N1_GRADUATE_SILVER = 100002;
	public static final int N1_GRADUATE_GOLD = 100003;
	
	/**
	 * TryN3毕业
	 */
	public static final int TRY_N3_GRADUATE_BRONZE = 110001;
	public static final int TRY_N3_GRADUATE_SILVER = 110002;
	public static final int TRY_N3_GRADUATE_GOLD = 110003;
	
	/**
	 * 高考日语毕业
	 */
	public static final int GAOKAO_JAPANESE_GRADUATE_BRONZE = 110010;
	/**
	 * The 高考 graduation triple sits at 110010 to 110012, just above the TryN3 triple, and shares
	 * its base of 110000.
	 */
	public static final int GAOKAO_JAPANESE_GRADUATE_SILVER = 110011;
	public static final int GAOKAO_JAPANESE_GRADUATE_GOLD = 110012;
	
	/**
	 * 大家的日语第二版1毕业
	 */
	public static final int ALL_JP2_1_GRADUATE_GOLD = 120001;
	/**
	 * In the two 第二版 graduation triples the gold id is the lowest and bronze the highest, the
	 * reverse of every other triple. Their records in the static block still give gold level 2 and
	 * bronze level 0, and that stored level is all computeTier and getTierName use.
	 */
	public static final int ALL_JP2_1_GRADUATE_SILVER = 120002;
	public static final int ALL_JP2_1_GRADUATE_BRONZE = 120003;
	
	/**
	 * 大家的日语第二版2毕业
	 */
	public static final int ALL_JP2_2_GRADUATE_GOLD = 130001;
	/**
	 * Numbered the same inverted way as the 第二版1 graduation triple above: 130001 is gold and
	 * 130003 is bronze.
	 */
	public static final int ALL_JP2_2_GRADUATE_SILVER = 130002;
	public static final int ALL_JP2_2_GRADUATE_BRONZE = 130003;
	
	/**
	 * 小书法家：假名强化任务
	 */
	public static final int FAKE_NAME_ENHANCE_BRONZE = 5004;
	/**
	 * The 假名强化 triple has no group mapping, so each of these medals is reported on its own through
	 * its catalogue record.
	 */
	public static final int FAKE_NAME_ENHANCE_SILVER = 5005;
	public static final int FAKE_NAME_ENHANCE_GOLD = 5006;
	
	/**
	 * 日语入门任务
	 */
	public static final int JAPANESE_INTRO_BRONZE = 5000;
	/**
	 * The 日语入门 task triple, 5000 to 5002, is also ungrouped. Note that 5003 is not used by any
	 * constant in this class.
	 */
	public static final int JAPANESE_INTRO_SILVER = 5001;
	public static final int JAPANESE_INTRO_GOLD = 5002;
	
	/**
	 * 日语入门学习评级勋章
	 */
	public static final int JAPANESE_INTRO_GRADUATE_BRONZE 	= 40001;
	/**
	 * The intro graduation triple, 40001 to 40003, has no case in getGroupId.
	 */
	public static final int JAPANESE_INTRO_GRADUATE_SILVER 	= 40002;
	public static final int JAPANESE_INTRO_GRADUATE_GOLD 		= 40003;
	
	/**
	 * 标日总成绩单评级勋章
	 */
	public static final int STANDARD_ELEM_UP_PASSER = 50105010;
	/**
	 * These series keys are returned by getGroupId, serve as bucket keys in groupByCategory, and
	 * become the id of each summary record. Every one of them is far above the highest catalogue
	 * key, 130003, so findMedal returns null and isMedal returns false for them.
	 */
	public static final int STANDARD_ELEM_DOWN_PASSER = 50205020;
	/**
	 * The mid-upper key pairs with the single mid-upper drill triple. No key is defined for the
	 * mid-lower drill or word tasks, so those go through WORD_PASSER or stay ungrouped.
	 */
	public static final int STANDARD_MID_UP_PASSER = 50305030;
	/**
	 * 口语达人总成绩单评级勋章
	 */
	public static final int SPOKEN_EXPERT_PASSER = 50075007;
	/**
	 * 大家的日语一达人总成绩单评级勋章
	 */
	public static final int ALL_ONE_PASSER = 50505050;
	/**
	 * 大家的日语二达人总成绩单评级勋章
	 */
	public static final int ALL_TWO_PASSER = 50605060;
	/**
	 * 单词达人总成绩单评级勋章
	 */
	public static final int WORD_PASSER = 50905090;

	/**
	 * Assigned once, at the end of the static block, to an unmodifiable view. Any put or remove
	 * through it throws UnsupportedOperationException. Every lookup in the class goes through this
	 * field, via findMedal and isMedal.
	 */
	private static Map<Integer, RecordInfo> MEDALS;
	
	static {
		// Each key is the id a record is looked up by, and each record stores that same id. A key
		// put twice keeps only the last record.
		Map<Integer, RecordInfo> medals = new HashMap<Integer, RecordInfo>();
		
		// The second argument is the level: 2 for gold, 1 for silver and 0 for bronze. computeTier
		// adds these values, and getTierName turns 2, 1 or any other value back into a tier word.
		medals.put(JAPANESE_INTRO_GOLD, new RecordInfo(JAPANESE_INTRO_GOLD, 2, "日语入门", "我完成了日语入门任务，获得超过800枚金币，这是我获得的勋章。"));
		medals.put(JAPANESE_INTRO_SILVER, new RecordInfo(JAPANESE_INTRO_SILVER, 1, "日语入门", "我完成了日语入门任务，并获得超过500枚金币，这是我获得的勋章。"));
		medals.put(JAPANESE_INTRO_BRONZE, new RecordInfo(JAPANESE_INTRO_BRONZE, 0, "日语入门", "我完成了日语入门任务，并获得超过300枚金币，这是我获得的勋章。"));
		
		medals.put(FAKE_NAME_ENHANCE_GOLD, new RecordInfo(FAKE_NAME_ENHANCE_GOLD, 2, "小书法家", "我完成了假名强化任务，并获得超过600枚金币，这是我获得的勋章。"));
		medals.put(FAKE_NAME_ENHANCE_SILVER, new RecordInfo(FAKE_NAME_ENHANCE_SILVER, 1, "小书法家", "我完成了假名强化任务，并获得超过500枚金币，这是我获得的勋章。"));
		medals.put(FAKE_NAME_ENHANCE_BRONZE, new RecordInfo(FAKE_NAME_ENHANCE_BRONZE, 0, "小书法家", "我完成了假名强化任务，并获得超过400枚金币，这是我获得的勋章。"));
		
		// The stored title ends in 1段 because this record is what buildSummaryMedal returns when a
		// series bucket holds a single medal. Larger buckets get a freshly built title with the
		// real count.
		medals.put(SPEAKING_INTRO_GOLD, new RecordInfo(SPEAKING_INTRO_GOLD, 2, "口语达人1段", "我完成了开口说任务，并获得超过1500枚金币，这是我获得的勋章。"));
		medals.put(SPEAKING_INTRO_SILVER, new RecordInfo(SPEAKING_INTRO_SILVER, 1, "口语达人1段", "我完成了开口说任务，并获得超过1400枚金币，这是我获得的勋章。"));
		medals.put(SPEAKING_INTRO_BRONZE, new RecordInfo(SPEAKING_INTRO_BRONZE, 0, "口语达人1段", "我完成了开口说任务，并获得超过1200枚金币，这是我获得的勋章。"));
		
		// The drill records name a coin threshold in their text, and the threshold differs per
		// stage and tier. The *_WORD and graduation records name only the tier.
		medals.put(ALL_ONE_VOCAB_A_GOLD, new RecordInfo(ALL_ONE_VOCAB_A_GOLD, 2, "大家一达人1段", "我完成了大家日本语1第一阶段单词特训任务，并获得超过1200枚，这是我获得的勋章。"));
		medals.put(ALL_ONE_VOCAB_A_SILVER, new RecordInfo(ALL_ONE_VOCAB_A_SILVER, 1, "大家一达人1段", "我完成了大家日本语1第一阶段单词特训任务，并获得超过1100枚金币，这是我获得的勋章。"));
		medals.put(ALL_ONE_VOCAB_A_BRONZE, new RecordInfo(ALL_ONE_VOCAB_A_BRONZE, 0, "大家一达人1段", "我完成了大家日本语1第一阶段单词特训任务，并获得超过900枚金币，这是我获得的勋章。"));
				
		medals.put(ALL_ONE_VOCAB_B_GOLD, new RecordInfo(ALL_ONE_VOCAB_B_GOLD, 2, "大家一达人1段", "我完成了大家日本语1第二阶段单词特训任务，并获得超过1100枚，这是我获得的勋章。"));
		medals.put(ALL_ONE_VOCAB_B_SILVER, new RecordInfo(ALL_ONE_VOCAB_B_SILVER, 1, "大家一达人1段", "我完成了大家日本语1第二阶段单词特训任务，并获得超过1000枚金币，这是我获得的勋章。"));
		medals.put(ALL_ONE_VOCAB_B_BRONZE, new RecordInfo(ALL_ONE_VOCAB_B_BRONZE, 0, "大家一达人1段", "我完成了大家日本语1第二阶段单词特训任务，并获得超过800枚金币，这是我获得的勋章。"));
				
		medals.put(ALL_ONE_VOCAB_C_GOLD, new RecordInfo(ALL_ONE_VOCAB_C_GOLD, 2, "大家一达人1段", "我完成了大家日本语1第三阶段单词特训任务，并获得超过900枚，这是我获得的勋章。"));
		medals.put(ALL_ONE_VOCAB_C_SILVER, new RecordInfo(ALL_ONE_VOCAB_C_SILVER, 1, "大家一达人1段", "我完成了大家日本语1第三阶段单词特训任务，并获得超过800枚金币，这是我获得的勋章。"));
		medals.put(ALL_ONE_VOCAB_C_BRONZE, new RecordInfo(ALL_ONE_VOCAB_C_BRONZE, 0, "大家一达人1段", "我完成了大家日本语1第三阶段单词特训任务，并获得超过600枚金币，这是我获得的勋章。"));

		// The single 大家日本语2 stage follows the same 1200, 1100 and 900 coin thresholds as the first
		// 大家日本语1 stage.
		medals.put(ALL_TWO_VOCAB_A_GOLD, new RecordInfo(ALL_TWO_VOCAB_A_GOLD, 2, "大家二达人1段", "我完成了大家日本语2第一阶段单词特训任务，并获得超过1200枚，这是我获得的勋章。"));
		medals.put(ALL_TWO_VOCAB_A_SILVER, new RecordInfo(ALL_TWO_VOCAB_A_SILVER, 1, "大家二达人1段", "我完成了大家日本语2第一阶段单词特训任务，并获得超过1100枚金币，这是我获得的勋章。"));
		medals.put(ALL_TWO_VOCAB_A_BRONZE, new RecordInfo(ALL_TWO_VOCAB_A_BRONZE, 0, "大家二达人1段", "我完成了大家日本语2第一阶段单词特训任务，并获得超过900枚金币，这是我获得的勋章。"));

		medals.put(STANDARD_ELEM_UP_VOCAB_A_GOLD, new RecordInfo(STANDARD_ELEM_UP_VOCAB_A_GOLD, 2, "标日初上达人1段", "我完成了新版标准日本语初级上第一阶段单词特训任务，并获得超过1300枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_UP_VOCAB_A_SILVER, new RecordInfo(STANDARD_ELEM_UP_VOCAB_A_SILVER, 1, "标日初上达人1段", "我完成了新版标准日本语初级上第一阶段单词特训任务，并获得超过1200枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_UP_VOCAB_A_BRONZE, new RecordInfo(STANDARD_ELEM_UP_VOCAB_A_BRONZE, 0, "标日初上达人1段", "我完成了新版标准日本语初级上第一阶段单词特训任务，并获得超过1000枚金币，这是我获得的勋章。"));
		
		medals.put(STANDARD_ELEM_UP_VOCAB_B_GOLD, new RecordInfo(STANDARD_ELEM_UP_VOCAB_B_GOLD, 2, "标日初上达人1段", "我完成了新版标准日本语初级上第二阶段单词特训任务，并获得超过1300枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_UP_VOCAB_B_SILVER, new RecordInfo(STANDARD_ELEM_UP_VOCAB_B_SILVER, 1, "标日初上达人1段", "我完成了新版标准日本语初级上第二阶段单词特训任务，并获得超过1200枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_UP_VOCAB_B_BRONZE, new RecordInfo(STANDARD_ELEM_UP_VOCAB_B_BRONZE, 0, "标日初上达人1段", "我完成了新版标准日本语初级上第二阶段单词特训任务，并获得超过1000枚金币，这是我获得的勋章。"));
		
		medals.put(STANDARD_ELEM_UP_VOCAB_C_GOLD, new RecordInfo(STANDARD_ELEM_UP_VOCAB_C_GOLD, 2, "标日初上达人1段", "我完成了新版标准日本语初级上第三阶段单词特训任务，并获得超过1000枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_UP_VOCAB_C_SILVER, new RecordInfo(STANDARD_ELEM_UP_VOCAB_C_SILVER, 1, "标日初上达人1段", "我完成了新版标准日本语初级上第三阶段单词特训任务，并获得超过900枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_UP_VOCAB_C_BRONZE, new RecordInfo(STANDARD_ELEM_UP_VOCAB_C_BRONZE, 0, "标日初上达人1段", "我完成了新版标准日本语初级上第三阶段单词特训任务，并获得超过700枚金币，这是我获得的勋章。"));
		
		// The N1 and N2 word records are grouped with the other word tasks by getGroupId, wherever
		// they sit in this block.
		medals.put(N1_WORD_GOLD, new RecordInfo(N1_WORD_GOLD, 2, "单词达人1段", "我完成了N1单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(N1_WORD_SILVER, new RecordInfo(N1_WORD_SILVER, 1, "单词达人1段", "我完成了N1单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(N1_WORD_BRONZE, new RecordInfo(N1_WORD_BRONZE, 0, "单词达人1段", "我完成了N1单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(N2_WORD_GOLD, new RecordInfo(N2_WORD_GOLD, 2, "单词达人1段", "我完成了N2单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(N2_WORD_SILVER, new RecordInfo(N2_WORD_SILVER, 1, "单词达人1段", "我完成了N2单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(N2_WORD_BRONZE, new RecordInfo(N2_WORD_BRONZE, 0, "单词达人1段", "我完成了N2单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		// For the elementary-lower drills the gold, silver and bronze thresholds step down by 100
		// and then 200 coins, as in most drill triples.
		medals.put(STANDARD_ELEM_DOWN_VOCAB_A_GOLD, new RecordInfo(STANDARD_ELEM_DOWN_VOCAB_A_GOLD, 2, "标日初下达人1段", "我完成了新版标准日本语初级下第一阶段单词特训任务，并获得超过800枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_DOWN_VOCAB_A_SILVER, new RecordInfo(STANDARD_ELEM_DOWN_VOCAB_A_SILVER, 1, "标日初下达人1段", "我完成了新版标准日本语初级下第一阶段单词特训任务，并获得超过700枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_DOWN_VOCAB_A_BRONZE, new RecordInfo(STANDARD_ELEM_DOWN_VOCAB_A_BRONZE, 0, "标日初下达人1段", "我完成了新版标准日本语初级下第一阶段单词特训任务，并获得超过500枚金币，这是我获得的勋章。"));

		medals.put(STANDARD_ELEM_DOWN_VOCAB_B_GOLD, new RecordInfo(STANDARD_ELEM_DOWN_VOCAB_B_GOLD, 2, "标日初下达人1段", "我完成了新版标准日本语初级下第二阶段单词特训任务，并获得超过900枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_DOWN_VOCAB_B_SILVER, new RecordInfo(STANDARD_ELEM_DOWN_VOCAB_B_SILVER, 1, "标日初下达人1段", "我完成了新版标准日本语初级下第二段单词特训任务，并获得超过800枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_DOWN_VOCAB_B_BRONZE, new RecordInfo(STANDARD_ELEM_DOWN_VOCAB_B_BRONZE, 0, "标日初下达人1段", "我完成了新版标准日本语初级下第二阶段单词特训任务，并获得超过600枚金币，这是我获得的勋章。"));
		
		medals.put(STANDARD_ELEM_DOWN_VOCAB_C_GOLD, new RecordInfo(STANDARD_ELEM_DOWN_VOCAB_C_GOLD, 2, "标日初下达人1段", "我完成了新版标准日本语初级下第三阶段单词特训任务，并获得超过900枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_DOWN_VOCAB_C_SILVER, new RecordInfo(STANDARD_ELEM_DOWN_VOCAB_C_SILVER, 1, "标日初下达人1段", "我完成了新版标准日本语初级下第三阶段单词特训任务，并获得超过800枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_DOWN_VOCAB_C_BRONZE, new RecordInfo(STANDARD_ELEM_DOWN_VOCAB_C_BRONZE, 0, "标日初下达人1段", "我完成了新版标准日本语初级下第三阶段单词特训任务，并获得超过600枚金币，这是我获得的勋章。"));
		
		// The word-task records all carry the title 单词达人1段, the title shown when only one word
		// medal is held.
		medals.put(STANDARD_ELEM_UP_WORD_GOLD, new RecordInfo(STANDARD_ELEM_UP_WORD_GOLD, 2, "单词达人1段", "我完成了新版标准日本语初级上单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_UP_WORD_SILVER, new RecordInfo(STANDARD_ELEM_UP_WORD_SILVER, 1, "单词达人1段", "我完成了新版标准日本语初级上单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_UP_WORD_BRONZE, new RecordInfo(STANDARD_ELEM_UP_WORD_BRONZE, 0, "单词达人1段", "我完成了新版标准日本语初级上单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(STANDARD_ELEM_DOWN_WORD_GOLD, new RecordInfo(STANDARD_ELEM_DOWN_WORD_GOLD, 2, "单词达人1段", "我完成了新版标准日本语初级下单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_DOWN_WORD_SILVER, new RecordInfo(STANDARD_ELEM_DOWN_WORD_SILVER, 1, "单词达人1段", "我完成了新版标准日本语初级下单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(STANDARD_ELEM_DOWN_WORD_BRONZE, new RecordInfo(STANDARD_ELEM_DOWN_WORD_BRONZE, 0, "单词达人1段", "我完成了新版标准日本语初级下单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(STANDARD_MID_UP_WORD_GOLD, new RecordInfo(STANDARD_MID_UP_WORD_GOLD, 2, "单词达人1段", "我完成了新版标准日本语中级上单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(STANDARD_MID_UP_WORD_SILVER, new RecordInfo(STANDARD_MID_UP_WORD_SILVER, 1, "单词达人1段", "我完成了新版标准日本语中级上单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(STANDARD_MID_UP_WORD_BRONZE, new RecordInfo(STANDARD_MID_UP_WORD_BRONZE, 0, "单词达人1段", "我完成了新版标准日本语中级上单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		// The mid-upper drill records use the highest drill thresholds here, 1500, 1400 and 1200
		// coins, the same as the speaking task.
		medals.put(STANDARD_MID_UP_VOCAB_GOLD, new RecordInfo(STANDARD_MID_UP_VOCAB_GOLD, 2, "标日中上达人1段", "我完成了新版标准日本语中级上第一阶段单词特训任务，并获得超过1500枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_MID_UP_VOCAB_SILVER, new RecordInfo(STANDARD_MID_UP_VOCAB_SILVER, 1, "标日中上达人1段", "我完成了新版标准日本语中级上第一阶段单词特训任务，并获得超过1400枚金币，这是我获得的勋章。"));
		medals.put(STANDARD_MID_UP_VOCAB_BRONZE, new RecordInfo(STANDARD_MID_UP_VOCAB_BRONZE, 0, "标日中上达人1段", "我完成了新版标准日本语中级上第一阶段单词特训任务，并获得超过1200枚金币，这是我获得的勋章。"));
		
		medals.put(STANDARD_MID_DOWN_WORD_GOLD, new RecordInfo(STANDARD_MID_DOWN_WORD_GOLD, 2, "单词达人1段", "我完成了新版标准日本语中级下单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(STANDARD_MID_DOWN_WORD_SILVER, new RecordInfo(STANDARD_MID_DOWN_WORD_SILVER, 1, "单词达人1段", "我完成了新版标准日本语中级下单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(STANDARD_MID_DOWN_WORD_BRONZE, new RecordInfo(STANDARD_MID_DOWN_WORD_BRONZE, 0, "单词达人1段", "我完成了新版标准日本语中级下单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(ALL_ONE_WORD_GOLD, new RecordInfo(ALL_ONE_WORD_GOLD, 2, "单词达人1段", "我完成了大家日语1单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(ALL_ONE_WORD_SILVER, new RecordInfo(ALL_ONE_WORD_SILVER, 1, "单词达人1段", "我完成了大家日语1单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(ALL_ONE_WORD_BRONZE, new RecordInfo(ALL_ONE_WORD_BRONZE, 0, "单词达人1段", "我完成了大家日语1单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(ALL_TWO_WORD_GOLD, new RecordInfo(ALL_TWO_WORD_GOLD, 2, "单词达人1段", "我完成了大家日语2单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(ALL_TWO_WORD_SILVER, new RecordInfo(ALL_TWO_WORD_SILVER, 1, "单词达人1段", "我完成了大家日语2单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(ALL_TWO_WORD_BRONZE, new RecordInfo(ALL_TWO_WORD_BRONZE, 0, "单词达人1段", "我完成了大家日语2单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(GAOKAO_WORD_GOLD, new RecordInfo(GAOKAO_WORD_GOLD, 2, "单词达人1段", "我完成了高考日语单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(GAOKAO_WORD_SILVER, new RecordInfo(GAOKAO_WORD_SILVER, 1, "单词达人1段", "我完成了高考日语单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(GAOKAO_WORD_BRONZE, new RecordInfo(GAOKAO_WORD_BRONZE, 0, "单词达人1段", "我完成了高考日语单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(N4_WORD_GOLD, new RecordInfo(N4_WORD_GOLD, 2, "单词达人1段", "我完成了N4单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(N4_WORD_SILVER, new RecordInfo(N4_WORD_SILVER, 1, "单词达人1段", "我完成了N4单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(N4_WORD_BRONZE, new RecordInfo(N4_WORD_BRONZE, 0, "单词达人1段", "我完成了N4单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(NEW_EDITION1_WORD_GOLD, new RecordInfo(NEW_EDITION1_WORD_GOLD, 2, "单词达人1段", "我完成了新编日语1单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(NEW_EDITION1_WORD_SILVER, new RecordInfo(NEW_EDITION1_WORD_SILVER, 1, "单词达人1段", "我完成了新编日语1单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(NEW_EDITION1_WORD_BRONZE, new RecordInfo(NEW_EDITION1_WORD_BRONZE, 0, "单词达人1段", "我完成了新编日语1单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(NEW_EDITION2_WORD_GOLD, new RecordInfo(NEW_EDITION2_WORD_GOLD, 2, "单词达人1段", "我完成了新编日语2单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(NEW_EDITION2_WORD_SILVER, new RecordInfo(NEW_EDITION2_WORD_SILVER, 1, "单词达人1段", "我完成了新编日语2单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(NEW_EDITION2_WORD_BRONZE, new RecordInfo(NEW_EDITION2_WORD_BRONZE, 0, "单词达人1段", "我完成了新编日语2单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(NEW_EDITION3_WORD_GOLD, new RecordInfo(NEW_EDITION3_WORD_GOLD, 2, "单词达人1段", "我完成了新编日语3单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(NEW_EDITION3_WORD_SILVER, new RecordInfo(NEW_EDITION3_WORD_SILVER, 1, "单词达人1段", "我完成了新编日语3单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(NEW_EDITION3_WORD_BRONZE, new RecordInfo(NEW_EDITION3_WORD_BRONZE, 0, "单词达人1段", "我完成了新编日语3单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(NEW_EDITION4_WORD_GOLD, new RecordInfo(NEW_EDITION4_WORD_GOLD, 2, "单词达人1段", "我完成了新编日语4单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(NEW_EDITION4_WORD_SILVER, new RecordInfo(NEW_EDITION4_WORD_SILVER, 1, "单词达人1段", "我完成了新编日语4单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(NEW_EDITION4_WORD_BRONZE, new RecordInfo(NEW_EDITION4_WORD_BRONZE, 0, "单词达人1段", "我完成了新编日语4单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(COMPREHENSIVE1_WORD_GOLD, new RecordInfo(COMPREHENSIVE1_WORD_GOLD, 2, "单词达人1段", "我完成了综合日语1单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(COMPREHENSIVE1_WORD_SILVER, new RecordInfo(COMPREHENSIVE1_WORD_SILVER, 1, "单词达人1段", "我完成了综合日语1单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(COMPREHENSIVE1_WORD_BRONZE, new RecordInfo(COMPREHENSIVE1_WORD_BRONZE, 0, "单词达人1段", "我完成了综合日语1单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(COMPREHENSIVE2_WORD_GOLD, new RecordInfo(COMPREHENSIVE2_WORD_GOLD, 2, "单词达人1段", "我完成了综合日语2单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(COMPREHENSIVE2_WORD_SILVER, new RecordInfo(COMPREHENSIVE2_WORD_SILVER, 1, "单词达人1段", "我完成了综合日语2单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(COMPREHENSIVE2_WORD_BRONZE, new RecordInfo(COMPREHENSIVE2_WORD_BRONZE, 0, "单词达人1段", "我完成了综合日语2单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(COMPREHENSIVE3_WORD_GOLD, new RecordInfo(COMPREHENSIVE3_WORD_GOLD, 2, "单词达人1段", "我完成了综合日语3单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(COMPREHENSIVE3_WORD_SILVER, new RecordInfo(COMPREHENSIVE3_WORD_SILVER, 1, "单词达人1段", "我完成了综合日语3单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(COMPREHENSIVE3_WORD_BRONZE, new RecordInfo(COMPREHENSIVE3_WORD_BRONZE, 0, "单词达人1段", "我完成了综合日语3单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(COMPREHENSIVE4_WORD_GOLD, new RecordInfo(COMPREHENSIVE4_WORD_GOLD, 2, "单词达人1段", "我完成了综合日语4单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(COMPREHENSIVE4_WORD_SILVER, new RecordInfo(COMPREHENSIVE4_WORD_SILVER, 1, "单词达人1段", "我完成了综合日语4单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(COMPREHENSIVE4_WORD_BRONZE, new RecordInfo(COMPREHENSIVE4_WORD_BRONZE, 0, "单词达人1段", "我完成了综合日语4单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(LANDMARK_UP_WORD_GOLD, new RecordInfo(LANDMARK_UP_WORD_GOLD, 2, "单词达人1段", "我完成了大地日语初级上单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(LANDMARK_UP_WORD_SILVER, new RecordInfo(LANDMARK_UP_WORD_SILVER, 1, "单词达人1段", "我完成了大地日语初级上单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(LANDMARK_UP_WORD_BRONZE, new RecordInfo(LANDMARK_UP_WORD_BRONZE, 0, "单词达人1段", "我完成了大地日语初级上单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(LANDMARK_DOWN_WORD_GOLD, new RecordInfo(LANDMARK_DOWN_WORD_GOLD, 2, "单词达人1段", "我完成了大地日语初级下单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(LANDMARK_DOWN_WORD_SILVER, new RecordInfo(LANDMARK_DOWN_WORD_SILVER, 1, "单词达人1段", "我完成了大地日语初级下单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(LANDMARK_DOWN_WORD_BRONZE, new RecordInfo(LANDMARK_DOWN_WORD_BRONZE, 0, "单词达人1段", "我完成了大地日语初级下单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(LANDMARK_MID_UP_WORD_GOLD, new RecordInfo(LANDMARK_MID_UP_WORD_GOLD, 2, "单词达人1段", "我完成了大地日语中级上单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(LANDMARK_MID_UP_WORD_SILVER, new RecordInfo(LANDMARK_MID_UP_WORD_SILVER, 1, "单词达人1段", "我完成了大地日语中级上单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(LANDMARK_MID_UP_WORD_BRONZE, new RecordInfo(LANDMARK_MID_UP_WORD_BRONZE, 0, "单词达人1段", "我完成了大地日语中级上单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(LANDMARK_MID_DOWN_WORD_GOLD, new RecordInfo(LANDMARK_MID_DOWN_WORD_GOLD, 2, "单词达人1段", "我完成了大地日语中级下单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(LANDMARK_MID_DOWN_WORD_SILVER, new RecordInfo(LANDMARK_MID_DOWN_WORD_SILVER, 1, "单词达人1段", "我完成了大地日语中级下单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(LANDMARK_MID_DOWN_WORD_BRONZE, new RecordInfo(LANDMARK_MID_DOWN_WORD_BRONZE, 0, "单词达人1段", "我完成了大地日语中级下单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(ALL_JP2_1_WORD_GOLD, new RecordInfo(ALL_JP2_1_WORD_GOLD, 2, "单词达人1段", "我完成了大家的日语第二版1单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(ALL_JP2_1_WORD_SILVER, new RecordInfo(ALL_JP2_1_WORD_SILVER, 1, "单词达人1段", "我完成了大家的日语第二版1单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(ALL_JP2_1_WORD_BRONZE, new RecordInfo(ALL_JP2_1_WORD_BRONZE, 0, "单词达人1段", "我完成了大家的日语第二版1单词任务，并获得铜制评价，这是我获得的勋章。"));

		medals.put(ALL_JP2_2_WORD_GOLD, new RecordInfo(ALL_JP2_2_WORD_GOLD, 2, "单词达人1段", "我完成了大家的日语第二版2单词任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(ALL_JP2_2_WORD_SILVER, new RecordInfo(ALL_JP2_2_WORD_SILVER, 1, "单词达人1段", "我完成了大家的日语第二版2单词任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(ALL_JP2_2_WORD_BRONZE, new RecordInfo(ALL_JP2_2_WORD_BRONZE, 0, "单词达人1段", "我完成了大家的日语第二版2单词任务，并获得铜制评价，这是我获得的勋章。"));
		
		// Graduation records carry their course title without a 段 count, since these medals are
		// never merged into a series summary.
		medals.put(STANDARD_UP_GRADUATE_GOLD, new RecordInfo(STANDARD_UP_GRADUATE_GOLD, 2, "标日初上毕业", "我完成了标日初级上班级学习任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(STANDARD_UP_GRADUATE_SILVER, new RecordInfo(STANDARD_UP_GRADUATE_SILVER, 1, "标日初上毕业", "我完成了标日初级上班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(STANDARD_UP_GRADUATE_BRONZE, new RecordInfo(STANDARD_UP_GRADUATE_BRONZE, 0, "标日初上毕业", "我完成了标日初级上班级学习任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(STANDARD_DOWN_GRADUATE_GOLD, new RecordInfo(STANDARD_DOWN_GRADUATE_GOLD, 2, "标日初下毕业", "我完成了标日初级下班级学习任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(STANDARD_DOWN_GRADUATE_SILVER, new RecordInfo(STANDARD_DOWN_GRADUATE_SILVER, 1, "标日初下毕业", "我完成了标日初级下班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(STANDARD_DOWN_GRADUATE_BRONZE, new RecordInfo(STANDARD_DOWN_GRADUATE_BRONZE, 0, "标日初下毕业", "我完成了标日初级下班级学习任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(STANDARD_MID_UP_GRADUATE_GOLD, new RecordInfo(STANDARD_MID_UP_GRADUATE_GOLD, 2, "标日中上毕业", "我完成了标日中级上班级学习任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(STANDARD_MID_UP_GRADUATE_SILVER, new RecordInfo(STANDARD_MID_UP_GRADUATE_SILVER, 1, "标日中上毕业", "我完成了标日中级上班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(STANDARD_MID_UP_GRADUATE_BRONZE, new RecordInfo(STANDARD_MID_UP_GRADUATE_BRONZE, 0, "标日中上毕业", "我完成了标日中级上班级学习任务，并获得铜制评价，这是我获得的勋章。"));

		medals.put(STANDARD_MID_DOWN_GRADUATE_GOLD, new RecordInfo(STANDARD_MID_DOWN_GRADUATE_GOLD, 2, "标日中下毕业", "我完成了标日中级下班级学习任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(STANDARD_MID_DOWN_GRADUATE_SILVER, new RecordInfo(STANDARD_MID_DOWN_GRADUATE_SILVER, 1, "标日中下毕业", "我完成了标日中级下班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(STANDARD_MID_DOWN_GRADUATE_BRONZE, new RecordInfo(STANDARD_MID_DOWN_GRADUATE_BRONZE, 0, "标日中下毕业", "我完成了标日中级下班级学习任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(N2_GRADUATE_GOLD, new RecordInfo(N2_GRADUATE_GOLD, 2, "N2毕业", "我完成了N2班级学习任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(N2_GRADUATE_SILVER, new RecordInfo(N2_GRADUATE_SILVER, 1, "N2毕业", "我完成了N2班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(N2_GRADUATE_BRONZE, new RecordInfo(N2_GRADUATE_BRONZE, 0, "N2毕业", "我完成了N2班级学习任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(N1_GRADUATE_GOLD, new RecordInfo(N1_GRADUATE_GOLD, 2, "N1毕业", "我完成了N1班级学习任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(N1_GRADUATE_SILVER, new RecordInfo(N1_GRADUATE_SILVER, 1, "N1毕业", "我完成了N1班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(N1_GRADUATE_BRONZE, new RecordInfo(N1_GRADUATE_BRONZE, 0, "N1毕业", "我完成了N1班级学习任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(TRY_N3_GRADUATE_GOLD, new RecordInfo(TRY_N3_GRADUATE_GOLD, 2, "TryN3毕业", "我完成了TryN3班级学习任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(TRY_N3_GRADUATE_SILVER, new RecordInfo(TRY_N3_GRADUATE_SILVER, 1, "TryN3毕业", "我完成了TryN3班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(TRY_N3_GRADUATE_BRONZE, new RecordInfo(TRY_N3_GRADUATE_BRONZE, 0, "TryN3毕业", "我完成了TryN3班级学习任务，并获得铜制评价，这是我获得的勋章。"));
		
		medals.put(GAOKAO_JAPANESE_GRADUATE_GOLD, new RecordInfo(GAOKAO_JAPANESE_GRADUATE_GOLD, 2, "高考日语毕业", "我完成了高考日语班级学习任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(GAOKAO_JAPANESE_GRADUATE_SILVER, new RecordInfo(GAOKAO_JAPANESE_GRADUATE_SILVER, 1, "高考日语毕业", "我完成了高考日语班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(GAOKAO_JAPANESE_GRADUATE_BRONZE, new RecordInfo(GAOKAO_JAPANESE_GRADUATE_BRONZE, 0, "高考日语毕业", "我完成了高考日语班级学习任务，并获得铜制评价，这是我获得的勋章。"));
		
		// The 第二版1 graduation records pair the lowest id with level 2. The lookup key and the
		// stored id are the same constant, so the inverted numbering does not affect lookups.
		medals.put(ALL_JP2_1_GRADUATE_GOLD, new RecordInfo(ALL_JP2_1_GRADUATE_GOLD, 2, "大家的日语第二版1毕业", "我完成了大家的日语第二版1班级学习任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(ALL_JP2_1_GRADUATE_SILVER, new RecordInfo(ALL_JP2_1_GRADUATE_SILVER, 1, "大家的日语第二版1毕业", "我完成了大家的日语第二版1班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(ALL_JP2_1_GRADUATE_BRONZE, new RecordInfo(ALL_JP2_1_GRADUATE_BRONZE, 0, "大家的日语第二版1毕业", "我完成了大家的日语第二版1班级学习任务，并获得铜制评价，这是我获得的勋章。"));
		
		// 金制记录使用第二版2自身的金制勋章编号
		medals.put(ALL_JP2_2_GRADUATE_GOLD, new RecordInfo(ALL_JP2_2_GRADUATE_GOLD, 2, "大家的日语第二版2毕业", "我完成了大家的日语第二版2班级学习任务，并获得金制评价，这是我获得的勋章。"));
		// Silver and bronze use the same inverted numbering as the gold entry above.
		medals.put(ALL_JP2_2_GRADUATE_SILVER, new RecordInfo(ALL_JP2_2_GRADUATE_SILVER, 1, "大家的日语第二版2毕业", "我完成了大家的日语第二版2班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(ALL_JP2_2_GRADUATE_BRONZE, new RecordInfo(ALL_JP2_2_GRADUATE_BRONZE, 0, "大家的日语第二版2毕业", "我完成了大家的日语第二版2班级学习任务，并获得铜制评价，这是我获得的勋章。"));
		
		// 基础朗读的金制记录使用基础朗读自身的金制勋章编号
		medals.put(BASIC_READ_UP_A_GOLD, new RecordInfo(BASIC_READ_UP_A_GOLD, 2, "口语达人1段", "我完成了新版标准日本语初级上第一阶段基础朗读任务，并获得超过1100枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_UP_A_SILVER, new RecordInfo(BASIC_READ_UP_A_SILVER, 1, "口语达人1段", "我完成了新版标准日本语初级上第一阶段基础朗读任务，并获得超过1000枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_UP_A_BRONZE, new RecordInfo(BASIC_READ_UP_A_BRONZE, 0, "口语达人1段", "我完成了新版标准日本语初级上第一阶段基础朗读任务，并获得超过800枚金币，这是我获得的勋章。"));
		
		medals.put(BASIC_READ_UP_B_GOLD, new RecordInfo(BASIC_READ_UP_B_GOLD, 2, "口语达人1段", "我完成了新版标准日本语初级上第二阶段基础朗读任务，并获得超过1100枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_UP_B_SILVER, new RecordInfo(BASIC_READ_UP_B_SILVER, 1, "口语达人1段", "我完成了新版标准日本语初级上第二阶段基础朗读任务，并获得超过1000枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_UP_B_BRONZE, new RecordInfo(BASIC_READ_UP_B_BRONZE, 0, "口语达人1段", "我完成了新版标准日本语初级上第二阶段基础朗读任务，并获得超过800枚金币，这是我获得的勋章。"));
		
		medals.put(BASIC_READ_UP_C_GOLD, new RecordInfo(BASIC_READ_UP_C_GOLD, 2, "口语达人1段", "我完成了新版标准日本语初级上第三阶段基础朗读任务，并获得超过800枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_UP_C_SILVER, new RecordInfo(BASIC_READ_UP_C_SILVER, 1, "口语达人1段", "我完成了新版标准日本语初级上第三阶段基础朗读任务，并获得超过700枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_UP_C_BRONZE, new RecordInfo(BASIC_READ_UP_C_BRONZE, 0, "口语达人1段", "我完成了新版标准日本语初级上第三阶段基础朗读任务，并获得超过500枚金币，这是我获得的勋章。"));
		
		// The lower-book reading records have thresholds that rise for the third stage, 1000, 900
		// and 700 coins, unlike the upper book, where the third stage is the lowest.
		medals.put(BASIC_READ_DOWN_A_GOLD, new RecordInfo(BASIC_READ_DOWN_A_GOLD, 2, "口语达人1段", "我完成了新版标准日本语初级下第一阶段基础朗读任务，并获得超过900枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_DOWN_A_SILVER, new RecordInfo(BASIC_READ_DOWN_A_SILVER, 1, "口语达人1段", "我完成了新版标准日本语初级下第一阶段基础朗读任务，并获得超过800枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_DOWN_A_BRONZE, new RecordInfo(BASIC_READ_DOWN_A_BRONZE, 0, "口语达人1段", "我完成了新版标准日本语初级下第一阶段基础朗读任务，并获得超过600枚金币，这是我获得的勋章。"));
		
		medals.put(BASIC_READ_DOWN_B_GOLD, new RecordInfo(BASIC_READ_DOWN_B_GOLD, 2, "口语达人1段", "我完成了新版标准日本语初级下第二阶段基础朗读任务，并获得超过900枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_DOWN_B_SILVER, new RecordInfo(BASIC_READ_DOWN_B_SILVER, 1, "口语达人1段", "我完成了新版标准日本语初级下第二阶段基础朗读任务，并获得超过800枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_DOWN_B_BRONZE, new RecordInfo(BASIC_READ_DOWN_B_BRONZE, 0, "口语达人1段", "我完成了新版标准日本语初级下第二阶段基础朗读任务，并获得超过600枚金币，这是我获得的勋章。"));
		
		medals.put(BASIC_READ_DOWN_C_GOLD, new RecordInfo(BASIC_READ_DOWN_C_GOLD, 2, "口语达人1段", "我完成了新版标准日本语初级下第三阶段基础朗读任务，并获得超过1000枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_DOWN_C_SILVER, new RecordInfo(BASIC_READ_DOWN_C_SILVER, 1, "口语达人1段", "我完成了新版标准日本语初级下第三阶段基础朗读任务，并获得超过900枚金币，这是我获得的勋章。"));
		medals.put(BASIC_READ_DOWN_C_BRONZE, new RecordInfo(BASIC_READ_DOWN_C_BRONZE, 0, "口语达人1段", "我完成了新版标准日本语初级下第三阶段基础朗读任务，并获得超过700枚金币，这是我获得的勋章。"));
		
		// The intro graduation records are put last. Where a record sits in this block does not
		// change grouping or lookup.
		medals.put(JAPANESE_INTRO_GRADUATE_GOLD, new RecordInfo(JAPANESE_INTRO_GRADUATE_GOLD, 2, "日语入门毕业", "我完成了日语入门班级学习任务，并获得金制评价，这是我获得的勋章。"));
		medals.put(JAPANESE_INTRO_GRADUATE_SILVER, new RecordInfo(JAPANESE_INTRO_GRADUATE_SILVER, 1, "日语入门毕业", "我完成了日语入门班级学习任务，并获得银制评价，这是我获得的勋章。"));
		medals.put(JAPANESE_INTRO_GRADUATE_BRONZE, new RecordInfo(JAPANESE_INTRO_GRADUATE_BRONZE, 0, "日语入门毕业", "我完成了日语入门班级学习任务，并获得铜制评价，这是我获得的勋章。"));
		 		
		// The map is wrapped only after every put, so the static block fills a plain HashMap while
		// callers only ever see the read-only view. No other reference to the local map escapes
		// this block.
		MEDALS = Collections.unmodifiableMap(medals);
	}
	
	/**
	 * Returns 2 when the levels of the catalogue ids in the list average at least 2, 1 when they
	 * average at least 1, and 0 otherwise. The count used for the average includes ids the
	 * catalogue does not know. With the levels of a gold, a silver and a bronze medal, the sum is
	 * 3 and the size is 3: 3 is below 6 but reaches 3, so the result is 1. Since no level exceeds
	 * 2, the result is 2 only when every entry is a gold medal.
	 */
	public static int computeTier(ArrayList<Integer> list) {
		// A null or empty list yields -1. getTierName renders -1 as bronze, and buildSummaryMedal
		// never reaches this call with such a list because it returns earlier.
		if (list == null || list.size() == 0) {
			return -1;
		}
		int sum = 0;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			// Unboxing each element means a null entry would throw NullPointerException here.
			int medalId = list.get(i);
			// Unknown ids add nothing to the sum but still count in size, so they pull the average
			// down. A list of one gold medal and one unknown id gives a sum of 2 and a size of 2,
			// which yields 1.
			if (!isMedal(medalId)) {
				continue;
			}
			// findMedal cannot return null here, because isMedal has just confirmed that the key
			// is present.
			RecordInfo medal = findMedal(medalId);
			int level = medal.level;
			sum += level;
		}
		// The thresholds are the size times 2 and times 1, so the comparison is an average with no
		// division. Four medals at levels 2, 2, 2 and 1 sum to 7, which is below 8 but at least 4,
		// so the result is 1.
		if (sum >= size * 2) {
			return 2;
		} else if (sum >= size * 1) {
			return 1;
		} else {
			// Reached only when the average is below 1, for example one silver and two bronze
			// medals, with a sum of 1 against a size of 3.
			return 0;
		}
	}
	
	/**
	 * 将评级勋章集合展现给客户端显示
	 */
	public static ArrayList<RecordInfo> listMedals() {
		// The result is never null. With nothing held, the empty list is returned.
		ArrayList<RecordInfo> medals = new ArrayList<RecordInfo>();
		// Reads the held medal ids anew on every call, so two calls can differ if the source
		// changes in between.
		Map<Integer, ArrayList<Integer>> groupMedal = groupByCategory();
		// When none of the held ids is a catalogue id, the grouping is empty and the empty list is
		// returned at once.
		if (groupMedal.size() == 0) {
			return medals;
		}
		// The keys come from a HashMap, so the order of the returned records follows hash order,
		// not the order of the held ids or of the constants.
		Iterator<Integer> it = groupMedal.keySet().iterator();
		while (it.hasNext()) {
			Integer groupId = it.next();
			ArrayList<Integer> list = groupMedal.get(groupId);
			// A bucket with one medal yields its shared catalogue record. A larger bucket yields a
			// new summary record whose id is the series key.
			RecordInfo medal = buildSummaryMedal(groupId, list);
			// buildSummaryMedal returns null only for an empty list, and groupByCategory never
			// creates an empty bucket, so this check guards an edge that the grouping does not
			// produce.
			if (medal != null) {
				medals.add(medal);
			}
		}
		return medals;
	}
	
	/**
	 * Buckets every held catalogue id under getGroupId's key. Grouped medals fall under a passer
	 * constant, and every other catalogue id falls under itself. Ids not in the catalogue are
	 * dropped. Each bucket keeps the held ids in their original order.
	 */
	public static Map<Integer, ArrayList<Integer>> groupByCategory() {
		Map<Integer, ArrayList<Integer>> groupMedal = new HashMap<Integer, ArrayList<Integer>>();
		// The list comes from the shared SyncManagerHolder instance and is read here without being
		// changed.
		ArrayList<Integer> medalIds = SyncManagerHolder.getInstance().getMedalIds();
		for (int i = 0; i < medalIds.size(); ++i) {
			int medalId = medalIds.get(i);
			// Only catalogue ids are grouped. Any other value is skipped by the empty else branch
			// below.
			if (isMedal(medalId)) {
				// This reads the same element again, so the key is getGroupId(medalId).
				int groupId = getGroupId(medalIds.get(i));
				// The first id of a series creates its bucket, and later ids are appended. An id
				// held twice is appended twice, which raises the 段 count and weighs that medal
				// double in computeTier.
				if (!groupMedal.containsKey(groupId)) {
					ArrayList<Integer> group = new ArrayList<Integer>();
					group.add(medalId);
					groupMedal.put(groupId, group);
				} else {
					groupMedal.get(groupId).add(medalId);
				}
			} else {
				continue;
			}
		}
		// An empty map results when nothing held is in the catalogue. resolveMedal and listMedals
		// test for this.
		return groupMedal;
	}
	
	/**
	 * Returns null for any id outside the catalogue, including every passer key. An int argument
	 * is autoboxed to match the Integer keys.
	 */
	public static RecordInfo findMedal(Integer medalId) {
		return MEDALS.get(medalId);
	}
	
	/**
	 * 单套评级勋章集合对应的勋章描述器
	 */
	public static RecordInfo buildSummaryMedal(Integer groupId, ArrayList<Integer> list) {
		// Null or empty input gives null, which listMedals skips.
		if (list == null || list.size() == 0) {
			return null;
		}
		// A single known medal is answered with the shared catalogue record. Its id is the medal
		// id rather than the series key, and its title is the stored one, such as 单词达人1段.
		if (list.size() == 1 && isMedal(list.get(0))) {
			return findMedal(list.get(0));
		}
		// The text begins with a header line, then adds one indented line per known medal, then
		// closes with the upgraded medal line.
		String medalCannon = "我的任务成绩单：\n";
		int size = list.size();
		// Unknown ids are skipped in the text but still counted in size and by computeTier.
		for (int i = 0; i < size; i++) {
			int medalId = list.get(i);
			if (!isMedal(medalId)) {
				continue;
			}
			RecordInfo medal = findMedal(medalId);
			// Each line reads like 标日初级上基础朗读A 金制等级: the series label from getSeriesTitle and the
			// tier word of that medal's own level.
			medalCannon = medalCannon + String.format("\t\t%s %s等级\n", MedalCatalog.getSeriesTitle(medalId), 
					MedalCatalog.getTierName(medal.level));
		}
		// The title is the passer title followed by the bucket size, so three word medals give
		// 单词达人3段. For a key with no passer title, such as an ungrouped id held twice, the title is
		// just 2段.
		String title = String.format("%s%d段", MedalCatalog.getPasserTitle(groupId), size);
		// computeTier sees the same list, so the overall tier and the 段 count are derived from the
		// same entries.
		int tier = computeTier(list);
		// The closing line puts the overall tier word before the title, for example 银制单词达人3段勋章.
		medalCannon = medalCannon + String.format("我的勋章升级到：\n\t\t%s%s勋章", 
				MedalCatalog.getTierName(tier), title);
		// A new record is built on each call, with the series key as its id and the computed tier
		// as its level.
		return new RecordInfo(groupId, tier, title, medalCannon);
	}
	
	/**
	 * Describes what holding medalId means for the current medals. An ungrouped medal that is held
	 * yields its own announcement. A grouped medal yields the summary of its series when any medal
	 * of that series is held, even if medalId itself is not among them. Otherwise the result is
	 * null.
	 */
	public static RecordInfo resolveMedal(int medalId) {
		// Re-reads the held ids, so the answer reflects the moment of the call.
		Map<Integer, ArrayList<Integer>> rawGroup = groupByCategory();
		// With no catalogue ids held, there is nothing to announce and the result is null.
		if (rawGroup.size() == 0) {
			return null;
		}
		// For a catalogue id this is true only when the id is ungrouped and held, because grouped
		// ids are bucketed under passer keys and never under their own id. The content is the tier
		// word followed by the record's tag and 勋章, and the second text prefixes it with 获得.
		if (rawGroup.containsKey(medalId)) {
			int level = findMedal(medalId).level;
			String content = String.format("%s%s勋章", 
					MedalCatalog.getTierName(level), findMedal(medalId).tag);
			String impressive = String.format("获得%s", content);
			return new RecordInfo(medalId, level, content, impressive);
		}
		// For a grouped id this gives its passer key. For an ungrouped id it gives the id back,
		// which was already tested above, so an ungrouped id that is not held ends in null.
		int groupId = MedalCatalog.getGroupId(medalId);
		// Suppose the held ids include N2_WORD_GOLD (level 2) and GAOKAO_WORD_BRONZE (level 0) and
		// N1_WORD_SILVER is asked about. Its key is WORD_PASSER, the sum is 2 against a size of 2,
		// so the tier is 1 and the content reads 银制单词达人2段勋章.
		if (rawGroup.containsKey(groupId)) {
			ArrayList<Integer> group = rawGroup.get(groupId);
			int level = computeTier(group);
			// The 段 count is the size of the bucket, the same count that buildSummaryMedal uses
			// for its title.
			String content = String.format("%s%s%d段勋章", 
					MedalCatalog.getTierName(level), MedalCatalog.getPasserTitle(groupId), group.size());
			String impressive = String.format("升级为：%s", content);
			// The summary record's id is the series key, matching what listMedals returns for the
			// same bucket.
			return new RecordInfo(groupId, level, content, impressive);
		}
		// Reached when the asked series, or the ungrouped id, is absent from what is held.
		return null;
	}
	
	/**
	 * Membership in the catalogue map is the sole test. Passer keys and any id not put in the
	 * static block are false.
	 */
	public static boolean isMedal(Integer medalId) {
		return MEDALS.containsKey(medalId);
	}
	
	/**
	 * Gives a title only for the seven passer keys. Any other value, including an ungrouped medal
	 * id, yields the empty string, not null.
	 */
	protected static String getPasserTitle(int groupId) {
		String title = "";
		switch (groupId) {
		case SPOKEN_EXPERT_PASSER:
			title = "口语达人";
			break;
		case STANDARD_ELEM_UP_PASSER:
			title = "标日初上达人";
			break;
		case STANDARD_ELEM_DOWN_PASSER:
			title = "标日初下达人";
			break;
		case STANDARD_MID_UP_PASSER:
			title = "标日中上达人";
			break;
		case ALL_ONE_PASSER:
			title = "大家一达人";
			break;
		case ALL_TWO_PASSER:
			title = "大家二达人";
			break;
		case WORD_PASSER:
			title = "单词达人";
			break;
		}
		return title;
	}
	
	/**
	 * Maps each drill, reading, speaking and word medal id to its passer key. Every other id,
	 * known or not, is returned unchanged, which is what makes ungrouped medals their own buckets.
	 * A new grouped triple needs cases here as well as entries in the static block.
	 */
	protected static int getGroupId(int medalId) {
		switch (medalId) {
		case SPEAKING_INTRO_SILVER:
		case SPEAKING_INTRO_GOLD:
		case SPEAKING_INTRO_BRONZE:
		case BASIC_READ_UP_A_SILVER:
		case BASIC_READ_UP_A_GOLD:
		case BASIC_READ_UP_A_BRONZE:
		case BASIC_READ_UP_B_SILVER:
		case BASIC_READ_UP_B_GOLD:
		case BASIC_READ_UP_B_BRONZE:
		case BASIC_READ_UP_C_SILVER:
		case BASIC_READ_UP_C_GOLD:
		case BASIC_READ_UP_C_BRONZE:
		case BASIC_READ_DOWN_A_SILVER:
		case BASIC_READ_DOWN_A_GOLD:
		case BASIC_READ_DOWN_A_BRONZE:
		case BASIC_READ_DOWN_B_SILVER:
		case BASIC_READ_DOWN_B_GOLD:
		case BASIC_READ_DOWN_B_BRONZE:
		case BASIC_READ_DOWN_C_SILVER:
		case BASIC_READ_DOWN_C_GOLD:
		case BASIC_READ_DOWN_C_BRONZE:
			return SPOKEN_EXPERT_PASSER;
		case STANDARD_ELEM_UP_VOCAB_A_SILVER:
		case STANDARD_ELEM_UP_VOCAB_A_GOLD:
		case STANDARD_ELEM_UP_VOCAB_A_BRONZE:
		case STANDARD_ELEM_UP_VOCAB_B_SILVER:
		case STANDARD_ELEM_UP_VOCAB_B_GOLD:
		case STANDARD_ELEM_UP_VOCAB_B_BRONZE:
		case STANDARD_ELEM_UP_VOCAB_C_SILVER:
		case STANDARD_ELEM_UP_VOCAB_C_GOLD:
		case STANDARD_ELEM_UP_VOCAB_C_BRONZE:
			return STANDARD_ELEM_UP_PASSER;
		case STANDARD_ELEM_DOWN_VOCAB_A_SILVER:
		case STANDARD_ELEM_DOWN_VOCAB_A_GOLD:
		case STANDARD_ELEM_DOWN_VOCAB_A_BRONZE:
		case STANDARD_ELEM_DOWN_VOCAB_B_SILVER:
		case STANDARD_ELEM_DOWN_VOCAB_B_GOLD:
		case STANDARD_ELEM_DOWN_VOCAB_B_BRONZE:
		case STANDARD_ELEM_DOWN_VOCAB_C_SILVER:
		case STANDARD_ELEM_DOWN_VOCAB_C_GOLD:
		case STANDARD_ELEM_DOWN_VOCAB_C_BRONZE:
			return STANDARD_ELEM_DOWN_PASSER;
		case STANDARD_MID_UP_VOCAB_SILVER:
		case STANDARD_MID_UP_VOCAB_GOLD:
		case STANDARD_MID_UP_VOCAB_BRONZE:
			return STANDARD_MID_UP_PASSER;
		case ALL_ONE_VOCAB_A_SILVER:
		case ALL_ONE_VOCAB_A_GOLD:
		case ALL_ONE_VOCAB_A_BRONZE:
		case ALL_ONE_VOCAB_B_SILVER:
		case ALL_ONE_VOCAB_B_GOLD:
		case ALL_ONE_VOCAB_B_BRONZE:
		case ALL_ONE_VOCAB_C_SILVER:
		case ALL_ONE_VOCAB_C_GOLD:
		case ALL_ONE_VOCAB_C_BRONZE:
			return ALL_ONE_PASSER;
		case ALL_TWO_VOCAB_A_SILVER:
		case ALL_TWO_VOCAB_A_GOLD:
		case ALL_TWO_VOCAB_A_BRONZE:
			return ALL_TWO_PASSER;
		case STANDARD_ELEM_UP_WORD_SILVER:
		case STANDARD_ELEM_UP_WORD_GOLD:
		case STANDARD_ELEM_UP_WORD_BRONZE:
		case STANDARD_ELEM_DOWN_WORD_SILVER:
		case STANDARD_ELEM_DOWN_WORD_GOLD:
		case STANDARD_ELEM_DOWN_WORD_BRONZE:
		case STANDARD_MID_UP_WORD_SILVER:
		case STANDARD_MID_UP_WORD_GOLD:
		case STANDARD_MID_UP_WORD_BRONZE:
		case STANDARD_MID_DOWN_WORD_SILVER:
		case STANDARD_MID_DOWN_WORD_GOLD:
		case STANDARD_MID_DOWN_WORD_BRONZE:
		case ALL_ONE_WORD_SILVER:
		case ALL_ONE_WORD_GOLD:
		case ALL_ONE_WORD_BRONZE:
		case ALL_TWO_WORD_SILVER:
		case ALL_TWO_WORD_GOLD:
		case ALL_TWO_WORD_BRONZE:
		case GAOKAO_WORD_SILVER:
		case GAOKAO_WORD_GOLD:
		case GAOKAO_WORD_BRONZE:
		case N4_WORD_SILVER:
		case N4_WORD_GOLD:
		case N4_WORD_BRONZE:
		case N2_WORD_SILVER:
		case N2_WORD_GOLD:
		case N2_WORD_BRONZE:
		case N1_WORD_SILVER:
		case N1_WORD_GOLD:
		case N1_WORD_BRONZE:
		case NEW_EDITION1_WORD_SILVER:
		case NEW_EDITION1_WORD_GOLD:
		case NEW_EDITION1_WORD_BRONZE:
		case NEW_EDITION2_WORD_SILVER:
		case NEW_EDITION2_WORD_GOLD:
		case NEW_EDITION2_WORD_BRONZE:
		case NEW_EDITION3_WORD_SILVER:
		case NEW_EDITION3_WORD_GOLD:
		case NEW_EDITION3_WORD_BRONZE:
		case NEW_EDITION4_WORD_SILVER:
		case NEW_EDITION4_WORD_GOLD:
		case NEW_EDITION4_WORD_BRONZE:
		case COMPREHENSIVE1_WORD_SILVER:
		case COMPREHENSIVE1_WORD_GOLD:
		case COMPREHENSIVE1_WORD_BRONZE:
		case COMPREHENSIVE2_WORD_SILVER:
		case COMPREHENSIVE2_WORD_GOLD:
		case COMPREHENSIVE2_WORD_BRONZE:
		case COMPREHENSIVE3_WORD_SILVER:
		case COMPREHENSIVE3_WORD_GOLD:
		case COMPREHENSIVE3_WORD_BRONZE:
		case COMPREHENSIVE4_WORD_SILVER:
		case COMPREHENSIVE4_WORD_GOLD:
		case COMPREHENSIVE4_WORD_BRONZE:
		case LANDMARK_UP_WORD_SILVER:
		case LANDMARK_UP_WORD_GOLD:
		case LANDMARK_UP_WORD_BRONZE:
		case LANDMARK_DOWN_WORD_SILVER:
		case LANDMARK_DOWN_WORD_GOLD:
		case LANDMARK_DOWN_WORD_BRONZE:
		case LANDMARK_MID_UP_WORD_SILVER:
		case LANDMARK_MID_UP_WORD_GOLD:
		case LANDMARK_MID_UP_WORD_BRONZE:
		case LANDMARK_MID_DOWN_WORD_SILVER:
		case LANDMARK_MID_DOWN_WORD_GOLD:
		case LANDMARK_MID_DOWN_WORD_BRONZE:
		case ALL_JP2_1_WORD_SILVER:
		case ALL_JP2_1_WORD_GOLD:
		case ALL_JP2_1_WORD_BRONZE:
		case ALL_JP2_2_WORD_SILVER:
		case ALL_JP2_2_WORD_GOLD:
		case ALL_JP2_2_WORD_BRONZE:
			return WORD_PASSER;
		default:
			// Ids without a case are returned as they are, so getGroupId(x) == x means that x
			// belongs to no series.
			return medalId;
		}
	}
	
	/**
	 * Only 2 and 1 have their own words. Every other value, including 0 and the -1 that
	 * computeTier returns for an empty list, reads as 铜制.
	 */
	public static String getTierName(int tier) {
		switch (tier) {
		case 2:
			return "金制";
		case 1:
			return "银制";
		default:
			return "铜制";
		}
	}
	
	/**
	 * Gives the per-line label used in summary text. Drill stages share the bare 单词特训A, B or C
	 * labels across books, reading and speaking medals have their own labels, each word triple
	 * names its book, and every other id falls to 教材任务.
	 */
	public static String getSeriesTitle(int medalId) {
		// Every path through the switch assigns title, the default case included, so this initial
		// value is never returned.
		String title = "单词特训C";
		switch (medalId) {
		//口语达人勋章集合部分
		case BASIC_READ_UP_A_SILVER:
		case BASIC_READ_UP_A_GOLD:
		case BASIC_READ_UP_A_BRONZE:
			title = "标日初级上基础朗读A";
			break;
		case BASIC_READ_UP_B_SILVER:
		case BASIC_READ_UP_B_GOLD:
		case BASIC_READ_UP_B_BRONZE:
			title = "标日初级上基础朗读B";
			break;
		case BASIC_READ_UP_C_SILVER:
		case BASIC_READ_UP_C_GOLD:
		case BASIC_READ_UP_C_BRONZE:
			title = "标日初级上基础朗读C";
			break;
		case BASIC_READ_DOWN_A_SILVER:
		case BASIC_READ_DOWN_A_GOLD:
		case BASIC_READ_DOWN_A_BRONZE:
			title = "标日初级下基础朗读A";
			break;
		case BASIC_READ_DOWN_B_SILVER:
		case BASIC_READ_DOWN_B_GOLD:
		case BASIC_READ_DOWN_B_BRONZE:
			title = "标日初级下基础朗读B";
			break;
		case BASIC_READ_DOWN_C_SILVER:
		case BASIC_READ_DOWN_C_GOLD:
		case BASIC_READ_DOWN_C_BRONZE:
			title = "标日初级下基础朗读C";
			break;
		case SPEAKING_INTRO_SILVER:
		case SPEAKING_INTRO_GOLD:
		case SPEAKING_INTRO_BRONZE:
			title = "开口说";
			break;
			//标日达人勋章集合部分
		case STANDARD_ELEM_UP_VOCAB_A_BRONZE:
		case STANDARD_ELEM_UP_VOCAB_A_SILVER:
		case STANDARD_ELEM_UP_VOCAB_A_GOLD:
			title = "单词特训A";
			break;
		case STANDARD_ELEM_UP_VOCAB_B_SILVER:
		case STANDARD_ELEM_UP_VOCAB_B_GOLD:
		case STANDARD_ELEM_UP_VOCAB_B_BRONZE:
			title = "单词特训B";
			break;
		case STANDARD_ELEM_UP_VOCAB_C_SILVER:
		case STANDARD_ELEM_UP_VOCAB_C_GOLD:
		case STANDARD_ELEM_UP_VOCAB_C_BRONZE:
			title = "单词特训C";
			// Stage C of a drill and the initial value above share the same label. The label alone
			// does not show whether a case matched.
			break;
			
		case STANDARD_ELEM_DOWN_VOCAB_A_SILVER:
		case STANDARD_ELEM_DOWN_VOCAB_A_GOLD:
		case STANDARD_ELEM_DOWN_VOCAB_A_BRONZE:
			title = "单词特训A";
			break;
		case STANDARD_ELEM_DOWN_VOCAB_B_SILVER:
		case STANDARD_ELEM_DOWN_VOCAB_B_GOLD:
		case STANDARD_ELEM_DOWN_VOCAB_B_BRONZE:
			title = "单词特训B";
			break;
		case STANDARD_ELEM_DOWN_VOCAB_C_SILVER:
		case STANDARD_ELEM_DOWN_VOCAB_C_GOLD:
		case STANDARD_ELEM_DOWN_VOCAB_C_BRONZE:
			title = "单词特训C";
			break;
			
		case STANDARD_MID_UP_VOCAB_SILVER:
		case STANDARD_MID_UP_VOCAB_GOLD:
		case STANDARD_MID_UP_VOCAB_BRONZE:
			title = "单词特训A";
			// The single mid-upper drill triple is labelled as stage A, like the first stage of
			// the other drill series.
			break;
			//大家一达人勋章集合部分
		case ALL_ONE_VOCAB_A_BRONZE:
		case ALL_ONE_VOCAB_A_SILVER:
		case ALL_ONE_VOCAB_A_GOLD:
			title = "单词特训A";
			break;
		case ALL_ONE_VOCAB_B_BRONZE:
		case ALL_ONE_VOCAB_B_SILVER:
		case ALL_ONE_VOCAB_B_GOLD:
			title = "单词特训B";
			break;
			
		case ALL_ONE_VOCAB_C_BRONZE:
		case ALL_ONE_VOCAB_C_SILVER:
		case ALL_ONE_VOCAB_C_GOLD:
			title = "单词特训C";
			break;
			//大家二达人勋章集合部分
		case ALL_TWO_VOCAB_A_BRONZE:
		case ALL_TWO_VOCAB_A_SILVER:
		case ALL_TWO_VOCAB_A_GOLD:
			title = "单词特训A";
			break;
			
		case STANDARD_ELEM_UP_WORD_BRONZE:
		case STANDARD_ELEM_UP_WORD_SILVER:
		case STANDARD_ELEM_UP_WORD_GOLD:
			title = "标日初级上单词专练";
			break;
		case STANDARD_ELEM_DOWN_WORD_BRONZE:
		case STANDARD_ELEM_DOWN_WORD_SILVER:
		case STANDARD_ELEM_DOWN_WORD_GOLD:
			title = "标日初级下单词专练";
			break;
		case STANDARD_MID_UP_WORD_BRONZE:
		case STANDARD_MID_UP_WORD_SILVER:
		case STANDARD_MID_UP_WORD_GOLD:
			title = "标日中级上单词专练";
			break;
		case STANDARD_MID_DOWN_WORD_BRONZE:
		case STANDARD_MID_DOWN_WORD_SILVER:
		case STANDARD_MID_DOWN_WORD_GOLD:
			title = "标日中级下单词专练";
			break;
		case ALL_ONE_WORD_BRONZE:
		case ALL_ONE_WORD_SILVER:
		case ALL_ONE_WORD_GOLD:
			title = "大家日语1单词专练";
			break;
		case ALL_TWO_WORD_BRONZE:
		case ALL_TWO_WORD_SILVER:
		case ALL_TWO_WORD_GOLD:
			title = "大家日语2单词专练";
			break;
		case GAOKAO_WORD_BRONZE:
		case GAOKAO_WORD_SILVER:
		case GAOKAO_WORD_GOLD:
			title = "高考日语单词专练";
			break;
		case N4_WORD_BRONZE:
		case N4_WORD_SILVER:
		case N4_WORD_GOLD:
			title = "N4单词专练";
			break;
		case N2_WORD_BRONZE:
		case N2_WORD_SILVER:
		case N2_WORD_GOLD:
			title = "N2单词专练";
			break;
		case N1_WORD_BRONZE:
		case N1_WORD_SILVER:
		case N1_WORD_GOLD:
			title = "N1单词专练";
			break;
		case NEW_EDITION1_WORD_BRONZE:
		case NEW_EDITION1_WORD_SILVER:
		case NEW_EDITION1_WORD_GOLD:
			title = "新编日语1单词专练";
			break;
		case NEW_EDITION2_WORD_BRONZE:
		case NEW_EDITION2_WORD_SILVER:
		case NEW_EDITION2_WORD_GOLD:
			title = "新编日语2单词专练";
			break;
		case NEW_EDITION3_WORD_BRONZE:
		case NEW_EDITION3_WORD_SILVER:
		case NEW_EDITION3_WORD_GOLD:
			title = "新编日语3单词专练";
			break;
		case NEW_EDITION4_WORD_BRONZE:
		case NEW_EDITION4_WORD_SILVER:
		case NEW_EDITION4_WORD_GOLD:
			title = "新编日语4单词专练";
			break;
		case COMPREHENSIVE1_WORD_BRONZE:
		case COMPREHENSIVE1_WORD_SILVER:
		case COMPREHENSIVE1_WORD_GOLD:
			title = "综合日语1单词专练";
			break;
		case COMPREHENSIVE2_WORD_BRONZE:
		case COMPREHENSIVE2_WORD_SILVER:
		case COMPREHENSIVE2_WORD_GOLD:
			title = "综合日语2单词专练";
			break;
		case COMPREHENSIVE3_WORD_BRONZE:
		case COMPREHENSIVE3_WORD_SILVER:
		case COMPREHENSIVE3_WORD_GOLD:
			title = "综合日语3单词专练";
			break;
		case COMPREHENSIVE4_WORD_BRONZE:
		case COMPREHENSIVE4_WORD_SILVER:
		case COMPREHENSIVE4_WORD_GOLD:
			title = "综合日语4单词专练";
			break;
		case LANDMARK_UP_WORD_BRONZE:
		case LANDMARK_UP_WORD_SILVER:
		case LANDMARK_UP_WORD_GOLD:
			title = "大地日语初级上单词专练";
			break;
		case LANDMARK_DOWN_WORD_BRONZE:
		case LANDMARK_DOWN_WORD_SILVER:
		case LANDMARK_DOWN_WORD_GOLD:
			title = "大地日语初级下单词专练";
			break;
		case LANDMARK_MID_UP_WORD_BRONZE:
		case LANDMARK_MID_UP_WORD_SILVER:
		case LANDMARK_MID_UP_WORD_GOLD:
			title = "大地日语中级上单词专练";
			break;
		case LANDMARK_MID_DOWN_WORD_BRONZE:
		case LANDMARK_MID_DOWN_WORD_SILVER:
		case LANDMARK_MID_DOWN_WORD_GOLD:
			title = "大地日语中级下单词专练";
			break;
		case ALL_JP2_1_WORD_BRONZE:
		case ALL_JP2_1_WORD_SILVER:
		case ALL_JP2_1_WORD_GOLD:
			title = "大家的日语第二版1单词专练";
			break;
		case ALL_JP2_2_WORD_BRONZE:
		case ALL_JP2_2_WORD_SILVER:
		case ALL_JP2_2_WORD_GOLD:
			title = "大家的日语第二版2单词专练";
			break;
		default:
			// Graduation, intro and 假名 medals reach this default. Since those are ungrouped and
			// normally alone in a bucket, the label is seen only when such an id is held more than
			// once.
			title = "教材任务";
		}
		return title;
	}
}
