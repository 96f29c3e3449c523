/*
 * Defines the integer error codes used across the data layer; ErrorState stores one of them as the
 * current error, and its getErrorMessage switch turns a code into user text. That switch gives one
 * shared message to the numbered SERVER_ERROR_* group and another to the LOCAL_ERROR_* group,
 * while ERROR_*, 403 to 501 and 9999 are not listed there and get the unknown-error text. Because
 * these constants serve as switch case labels, any two that the switch lists must keep different
 * values or it will not compile.
 */
package app.data;

public class ErrorCode {
	/** Successful operation. */
	public final static int NO_ERROR = 0;
	public final static int SERVER_ERROR_1 = 1;
	public final static int SERVER_ERROR_2 = 2;
	public final static int SERVER_ERROR_3 = 3;
	public final static int SERVER_ERROR_4 = 4;
	public final static int SERVER_ERROR_5 = 5;
	public final static int SERVER_ERROR_6 = 6;

	/** Users interrupted sync. */
	public final static int SYNC_INTERRUPTED = 7;

	public final static int SERVER_ERROR_8 = 8;
	public final static int SERVER_ERROR_9 = 9;
	public final static int SERVER_ERROR_10 = 10;
	public final static int SERVER_ERROR_11 = 11;
	public final static int SERVER_ERROR_12 = 12;
	public final static int SERVER_ERROR_13 = 13;
	public final static int SERVER_ERROR_14 = 14;
	public final static int SERVER_ERROR_15 = 15;

	/** Local time not correct. */
	public final static int LOCAL_TIME_NOT_RIGHT = 16;
	public final static int SERVER_ERROR_17 = 17;

	/** User email or password invalid. */
	public final static int USER_OR_PASSWORD_INVALID = 18;

	public final static int SERVER_ERROR_19 = 19;
	public final static int SERVER_ERROR_20 = 20;
	public final static int SERVER_ERROR_21 = 21;

	/**
	 * GENERAL_ERROR and LOCAL_MISC_ERROR (33) are the only codes whose message includes the stored
	 * error detail text.
	 */
	public final static int GENERAL_ERROR = 22;

	public final static int INTERNET_ERROR = 23;

	public final static int LOCAL_ERROR_24 = 24;
	public final static int LOCAL_ERROR_25 = 25;
	public final static int LOCAL_ERROR_26 = 26;
	public final static int LOCAL_ERROR_27 = 27;
	public final static int LOCAL_ERROR_28 = 28;
	public final static int LOCAL_ERROR_29 = 29;
	public final static int LOCAL_ERROR_30 = 30;
	public final static int LOCAL_ERROR_31 = 31;
	public final static int LOCAL_ERROR_32 = 32;

	public final static int LOCAL_MISC_ERROR = 33;
	public final static int ERROR_34 = 34;
	public final static int ERROR_35 = 35;
	public final static int ERROR_36 = 36;
	public final static int ERROR_37 = 37;
	public final static int ERROR_38 = 38;
	public final static int ERROR_39 = 39;
	public final static int ERROR_40 = 40;
	public final static int ERROR_41 = 41;
	public final static int ERROR_42 = 42;
	public final static int ERROR_43 = 43;
	public final static int ERROR_44 = 44;
	public final static int ERROR_45 = 45;
	public final static int ERROR_46 = 46;
	
	/** 当前语种未授权 */
	public final static int LANGUAGE_NOT_AUTHORIZED = 80;
	/** 授权无效 */
	public final static int LICENSE_INVALID = 81;
	/** 当前用户没有 Android 授权 */
	public final static int NOT_ANDROID_AUTH_USER = 82;
	/** 用户尚未购买任何语种 */
	public final static int NO_LANGUAGE_AUTHORIZED = 83;
	/** 手动中止 */
	public final static int COMMUNICATION_ABORTED = 84;
	/** 下载的文件不完整 */
	public final static int DOWNLOAD_INCOMPLETE = 85;
	/** 无法联网 */
	public final static int NO_NETWORK = 86;
	

	/**
	 * Codes 100 to 102 and 110 also get hard-coded literal messages; 103 to 109 and 116 to 123
	 * fall through to the unknown-error text.
	 */
	public final static int PRODUCT_DISCONTINUED = 100;
	public final static int INVALID_PRIZE_ID = 101;
	public final static int TASK_VERSION_ERROR = 102;
	
	public final static int ERROR_103 = 103;
	public final static int ERROR_104 = 104;
	public final static int ERROR_105 = 105;
	public final static int ERROR_106 = 106;
	
	public final static int ERROR_107 = 107;
	public final static int ERROR_108 = 108;
	public final static int ERROR_109 = 109;

	public final static int TASK_NOT_OPEN_OR_EXPIRED = 110;
	public final static int ERROR_116 = 116;
	public final static int ERROR_117 = 117;
	
	public final static int ERROR_118 = 118;
	public final static int ERROR_119 = 119;
	public final static int ERROR_120 = 120;
	
	public final static int ERROR_121 = 121;
	public final static int ERROR_122 = 122;
	public final static int ERROR_123 = 123;
	
	
	/**
	 * Apart from COMPRESS_FILE_FAILED, these codes are not listed in getErrorMessage and produce
	 * the unknown-error message.
	 */
	public static final int ERROR_403 = 403;
	public static final int ERROR_404 = 404;
	public static final int ERROR_500 = 500;
	public static final int ERROR_501 = 501;
	public static final int COMPRESS_FILE_FAILED = 502;
	
	
	/**
	 * Also has no case of its own and produces the unknown-error message.
	 */
	public static final int ERROR_9999 = 9999;
}
