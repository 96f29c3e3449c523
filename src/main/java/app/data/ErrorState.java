/*
 * Holds the most recent error code, its detail text, a status text and a list version in static
 * fields shared by the whole process. Code that fails calls setError, and code that reports it
 * later reads the code or calls getErrorMessage, which builds user text from app string resources
 * and, for two codes, the stored detail. Each setter overwrites the previous value for every
 * reader, and nothing is persisted between runs.
 */
package app.data;

import android.content.Context;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.zzhanzi.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorState {
	/**
	 * Starts at 0, so getErrorMessage returns the no-error text until setError is first called.
	 */
	private static int errorCode;
	private static String errorDetail = "";
	private static int listVersion;
	private static String statusText = "";

	public static int getErrorCode() {
		return errorCode;
	}

	public static String getErrorDetail() {
		return errorDetail;
	}

	public static String getStatusText() {
		return statusText;
	}

	public static int getListVersion() {
		return listVersion;
	}

	/**
	 * Replaces both values together; the detail appears in the message only for GENERAL_ERROR and
	 * LOCAL_MISC_ERROR.
	 */
	public static void setError(String detail, int code) {
		errorCode = code;
		errorDetail = detail;
	}

	public static void setStatusText(String detail) {
		statusText = detail;
	}

	/**
	 * Held only in memory and separate from the list versions that AppPrefs persists.
	 */
	public static void setListVersion(int version) {
		listVersion = version;
	}

	/** Localized message for the current error code. */
	public static String getErrorMessage() {
		Context context = CiDaoApplication.getAppContext();
		switch (errorCode) {
		case ErrorCode.NO_ERROR:
			return context.getString(R.string.w_no_error);
		case ErrorCode.SERVER_ERROR_1:
		case ErrorCode.SERVER_ERROR_2:
		case ErrorCode.SERVER_ERROR_3:
		case ErrorCode.SERVER_ERROR_4:
		case ErrorCode.SERVER_ERROR_5:
		case ErrorCode.SERVER_ERROR_6:
		case ErrorCode.SERVER_ERROR_8:
		case ErrorCode.SERVER_ERROR_9:
		case ErrorCode.SERVER_ERROR_10:
		case ErrorCode.SERVER_ERROR_11:
		case ErrorCode.SERVER_ERROR_12:
		case ErrorCode.SERVER_ERROR_13:
		case ErrorCode.SERVER_ERROR_14:
		case ErrorCode.SERVER_ERROR_15:
		case ErrorCode.SERVER_ERROR_17:
		case ErrorCode.SERVER_ERROR_19:
		case ErrorCode.SERVER_ERROR_20:
		case ErrorCode.SERVER_ERROR_21:
			return context.getString(R.string.w_server_error);
		case ErrorCode.SYNC_INTERRUPTED:
			return context.getString(R.string.w_sync_interupted);
		case ErrorCode.LOCAL_TIME_NOT_RIGHT: {
			// The current time is formatted as "yyyy-MM-dd HH:mm" using the default locale and
			// appended after the resource message with a hard-coded Chinese suffix.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String time = format.format(new Date());
			String msg = context.getString(R.string.w_local_time_not_right);
			return String.format("%s：本地时间是%s", msg, time);
		}
		case ErrorCode.USER_OR_PASSWORD_INVALID:
			return context.getString(R.string.w_user_or_passwd_invalid);
		case ErrorCode.GENERAL_ERROR:
			// The resource string is used as a format pattern with errorDetail as its argument; a
			// null detail is printed as "null".
			return String.format(context.getString(R.string.w_general_error),
					errorDetail);
		case ErrorCode.INTERNET_ERROR:
			return context.getString(R.string.w_internet_error);
		case ErrorCode.LOCAL_ERROR_24:
		case ErrorCode.LOCAL_ERROR_25:
		case ErrorCode.LOCAL_ERROR_26:
		case ErrorCode.LOCAL_ERROR_27:
		case ErrorCode.LOCAL_ERROR_28:
		case ErrorCode.LOCAL_ERROR_29:
		case ErrorCode.LOCAL_ERROR_30:
		case ErrorCode.LOCAL_ERROR_31:
		case ErrorCode.LOCAL_ERROR_32:
			return context.getString(R.string.w_local_error);
		case ErrorCode.LOCAL_MISC_ERROR:
			return String.format(context.getString(R.string.w_local_misc_error),
					errorDetail);
		case ErrorCode.LANGUAGE_NOT_AUTHORIZED:
			return context.getString(R.string.w_language_not_auth);
		case ErrorCode.LICENSE_INVALID:
			return context.getString(R.string.s_license_invalid);
		case ErrorCode.NOT_ANDROID_AUTH_USER:
			return context.getString(R.string.s_not_android_auth_user);
		case ErrorCode.NO_LANGUAGE_AUTHORIZED:
			return context.getString(R.string.s_no_language_authorized_error);
		case ErrorCode.COMMUNICATION_ABORTED:
			// These cases return fixed Chinese text instead of resources, so their text does not
			// follow the device language.
			return "手动中止通信";
		case ErrorCode.DOWNLOAD_INCOMPLETE:
			return "下载文件不完整";
		case ErrorCode.NO_NETWORK:
			return "无法联网";
		case ErrorCode.PRODUCT_DISCONTINUED:
			return "商品已下架，请升级到最新版";
		case ErrorCode.COMPRESS_FILE_FAILED:
			return "压缩文件失败";
		case ErrorCode.INVALID_PRIZE_ID:
			return "奖品ID错误";
		case ErrorCode.TASK_VERSION_ERROR:
			return "任务版本错误";
		case ErrorCode.TASK_NOT_OPEN_OR_EXPIRED:
			return "任务未开启或者已超时，请刷新任务后重试";
		// Any code without a case of its own, including every ERROR_* constant, ends up here.
		default:
			return context.getString(R.string.w_unknown_error);
		}
	}
}
