/*
 * Checks and requests Android runtime permissions, grouped by integer request codes that select
 * both a permission list and a message. The request methods skip work when everything is already
 * granted. They then either call ActivityCompat.requestPermissions directly or first show a
 * rationale dialog whose accept button makes that same call, and the outcome reaches the
 * Activity's permission result callback with the request code. The request methods cast the
 * Context to Activity, so callers must pass one. hasPermission and hasAllPermissions report
 * granted below Android 6.0, where permissions are granted at install.
 */
package com.bradedex.xz_cidao.tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtils {

	/**
	 * Request codes. Each is passed back in the permission result and picks a message from
	 * descriptions; only STORAGE and PHONE_STATE also map to a permission list in
	 * getPermissionsForRequest.
	 */
	public static final int GENERAL = 0;
	public static final int RECORD_AUDIO = 1;
	public static final int STORAGE = 2;
	public static final int PHONE_STATE = 3;
	public static final int CAMERA = 4;

	/**
	 * Messages contain HTML tags and are keyed by request code. getPermissionMessage falls back to
	 * a general text for codes without an entry.
	 */
	private static final Map<Integer, String> descriptions = new HashMap<>();

	/**
	 * Both lists are empty, so requestRequiredPermissions returns without asking and
	 * getMissingPermissions returns an empty list.
	 */
	public static final String[] requiredPermissions = {};

	public static final int[] requiredRequestCodes = {};

	static {
		descriptions.put(GENERAL, "<strong><font color='#ff5722'>1. 存储权限</font></strong>：" +
				"用于存储课程视频、学习教材以及单词发音等学习数据<br><br>" +
				"<strong><font color='#ff5722'>2. 设备信息权限</font></strong>：" +
				"用于获取手机设备识别码，匿名地进行用户活跃、留存等数据统计，以及保障您的登录安全。不会拨打电话或终止通话。");
		descriptions.put(STORAGE, "最最日语需要存储权限来存储课程视频、学习教材以及单词发音等学习数据。");
		descriptions.put(PHONE_STATE, "最最日语需要设备信息权限来获取手机设备识别码，匿名地进行用户活跃、留存等数据统计，以及保障您的登录安全。不会拨打电话或终止通话。");
		descriptions.put(RECORD_AUDIO, "最最日语需要录音权限才能进行录音操作");
		descriptions.put(CAMERA, "最最日语需要拍照权限才能进行拍照操作");
	}

	public static boolean hasCameraPermission(Context context){
		return hasPermission(context, Manifest.permission.CAMERA);
	}

	public static boolean hasRecordAudioPermission(Context context) {
		return hasPermission(context, Manifest.permission.RECORD_AUDIO);
	}

	public static boolean hasRecordPermission(Context context) {
		return hasRecordAudioPermission(context);
	}

	public static boolean hasPermission(Context context, String permission) {
		// Runtime permissions start at API 23 (M). Before it, true is returned without any check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

		if (context == null || TextUtils.isEmpty(permission)) return false;

		if (ContextCompat.checkSelfPermission(context, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	public static boolean hasAllPermissions(Context context, String[] permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

		// A null or empty list counts as not granted on API 23 and later, so
		// hasRequiredPermissions is false there while requiredPermissions stays empty.
		if (context == null || permissions == null || permissions.length == 0) return false;

		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasRequiredPermissions(Context context) {
		return hasAllPermissions(context, requiredPermissions);
	}

	/**
	 * Returns each required request code whose permission group is not fully granted. A code with
	 * no group, such as CAMERA, gets an empty array and is therefore listed as missing on API 23
	 * and later.
	 */
	public static List<Integer> getMissingPermissions(Context context) {
		List<Integer> deniedRequests = new ArrayList<>();
		for (Integer requestCode : requiredRequestCodes) {
			if (!hasAllPermissions(context, getPermissionsForRequest(requestCode))) {
				deniedRequests.add(requestCode);
			}
		}
		return deniedRequests;
	}

	public static String getPermissionMessage(int requestCode) {
		if (descriptions.containsKey(requestCode)) {
			return descriptions.get(requestCode);
		}
		return "此操作需要授予权限才能进行。";
	}

	public static String[] getPermissionsForRequest(int requestCode) {
		switch (requestCode) {
			case STORAGE:
				return new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE
				};
			case PHONE_STATE:
				return new String[] {
						Manifest.permission.READ_PHONE_STATE
				};
			// RECORD_AUDIO, CAMERA, GENERAL and unknown codes all fall here and get an empty
			// array.
			default:
				return new String[] {};
		}
	}

	public static void requestRequiredPermissions(Context context) {
		List<String> permBuff = new ArrayList<>();
		for (String permission : requiredPermissions) {
			if (!hasPermission(context, permission)) {
				permBuff.add(permission);
			}
		}
		String[] permissions = permBuff.toArray(new String[permBuff.size()]);
		if (permissions.length == 0) return;
		requestPermissions(context, permissions, GENERAL);
	}

	public static void requestRecordAudioPermission(Context context) {
		requestPermission(context, Manifest.permission.RECORD_AUDIO, RECORD_AUDIO);
	}

	public static void requestRecordPermission(Context context) {
		requestRecordAudioPermission(context);
	}

	public static void requestCameraPermission(Context context){
		requestPermission(context, Manifest.permission.CAMERA, CAMERA);
	}

	public static void requestPermission(
			final Context context,
			final String permission,
			final int requestCode) {
		if (hasPermission(context, permission)) {
			return;
		}
		// The rationale flag is true when the user has declined before without choosing not to be
		// asked again. In that case an explanation dialog comes before the system prompt.
		boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
		if (shouldShowRationale) {
			String[] permissions = {permission};
			showRationaleDialog(context, permissions, requestCode, getPermissionMessage(requestCode));
		} else {
			ActivityCompat.requestPermissions((Activity) context,
					new String[]{permission},
					requestCode);
		}
	}

	/**
	 * Same flow as requestPermission, but the dialog text comes from the caller instead of being
	 * looked up by request code.
	 */
	public static void requestPermissionWithRationale(
			final Context context,
			final String permission,
			final int requestCode,
			final String description) {
		if (hasPermission(context, permission)) {
			return;
		}
		boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
		if (shouldShowRationale) {
			String[] permissions = {permission};
			showRationaleDialog(context, permissions, requestCode, description);
		} else {
			ActivityCompat.requestPermissions((Activity) context,
					new String[]{permission},
					requestCode);
		}
	}

	public static void requestPermissions(Context context, String[] permissions, int requestCode) {
		if (hasAllPermissions(context, permissions)) return;

		// The rationale dialog is shown if any one permission needs it, whereas
		// shouldShowRationale below needs all of them.
		boolean shouldShowRationale = false;
		for (String permission : permissions) {
			shouldShowRationale = shouldShowRationale ||
					ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
		}
		if (shouldShowRationale) {
			showRationaleDialog(context, permissions, requestCode, getPermissionMessage(requestCode));
		} else {
			ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
		}
	}

	/**
	 * Requests the group's permissions with no granted check and no rationale. group and
	 * requestCode are separate, so the result can carry a code that differs from the group.
	 */
	public static void requestPermission(Context context, int group, int requestCode) {
		String[] permissions = getPermissionsForRequest(group);

		ActivityCompat.requestPermissions((Activity) context,
				permissions,
				requestCode);
	}

	public static void requestPermissionsDirect(Context context, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
	}

	/**
	 * Returns true only if every permission wants a rationale; an empty array returns true.
	 */
	public static boolean shouldShowRationale(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
				return false;
			}
		}
		return true;
	}

	public static void showRationaleDialog(final Context context, final String[] permissions,
										   final int requestCode, String rationale) {
		// The dialog cannot be cancelled by back or outside taps. The negative button closes it
		// without requesting anything, so no result callback follows.
		new MaterialDialog.Builder(context)
				.title("权限请求说明")
				.content(rationale)
				.positiveText("同意授权")
				.negativeText("放弃")
				.cancelable(false)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// User agrees to authorize.
						PermissionUtils.requestPermissionsDirect(context, permissions, requestCode);
					}
				})
				.show();
	}
}
