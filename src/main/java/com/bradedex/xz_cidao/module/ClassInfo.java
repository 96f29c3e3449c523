/*
 * Models the result of applying to join a class and moves it between JSON, user preferences and
 * Parcels. The String constructor reads a form in which the QR code address comes as a base plus a
 * group path. parseJson reads the flat form that saveToPrefs writes, keyed by a lead name.
 * isApplySuccess chains UserPrefs and parseJson to read back only the success flag, and
 * getDetailMessage turns the detail code into display text.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bradedex.xz_cidao.tool.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassInfo implements Parcelable {
	
	/**
	 * Known values of detail, matched exactly by getDetailMessage.
	 */
	public static final String BATCH_CLASS_END = "batch-class-end";	// 招生结束
	public static final String USER_TAKEN_CLASS = "user-take-class-already";	// 已经参与过班级
	public static final String ALL_CLASS_FULL = "all-class-full";	// 所有班级已满
	public static final String STEP_INCORRECT_RETRY = "step-incorrect;retry";	// 状态错误,稍后重试
	
	// 是否申请成功
	public boolean applySuccess;
	// 我是否为此班班长
	public boolean applyLeader;
	// 班号
	public int classNumber;

	// 班级昵称
	public String classNickname;
	// 第几个申请的用户
	public int applyNumber;
	// 微信群二维码图片地址
	public String qrcodeUrl;
	// 申请结果描述
	public String detail;
	// 此班允许加入的最后有效时间
	public String lastValidTime;
	// 海测试id
	public int questId;
	
	public ClassInfo() {
		
	}
	
	/**
	 * An empty string leaves every field at its default, and malformed JSON is only logged with
	 * the same result. qrcodeUrl is set only when both parts are present, by plain concatenation:
	 * base "b/" and group "g.png" give "b/g.png". applyLeader is not read here.
	 */
	public ClassInfo(String jsonString) {
		if (TextUtils.isEmpty(jsonString))
			return;
		
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			applySuccess = jsonObj.optBoolean("apply_succ", false);
			applyNumber = jsonObj.optInt("apply_number");
			classNickname = jsonObj.optString("class_nickname");
			classNumber = jsonObj.optInt("class_number");
			String wechatGroup = jsonObj.optString("class_wechat_group");
			String baseUrl = jsonObj.optString("batch_base");
			if (!TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(wechatGroup)) {
				qrcodeUrl = baseUrl + wechatGroup;
			}
			detail = jsonObj.optString("detail");
			lastValidTime = jsonObj.optString("last_valid_time");
			questId = jsonObj.optInt("quest_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 申请结果描述对应的提示文字
	 */
	public String getDetailMessage() {
		// Unknown codes give an empty string.
		switch(detail) {
		case BATCH_CLASS_END:
			return "招生结束";
			
		case USER_TAKEN_CLASS:
			return "已经参与过班级";
			
		case ALL_CLASS_FULL:
			return "所有班级都满了";
			
		case STEP_INCORRECT_RETRY:
			return "状态错误，稍后重试";
		}
		
		return "";
	}
	
	/**
	 * False for an empty lead name, for no stored data, or when the stored flag is false.
	 * parseJson never returns null, so stored but unparseable text also yields false through the
	 * default flag.
	 */
	public static boolean isApplySuccess(String leadName) {
		
		if (TextUtils.isEmpty(leadName))
			return false;
		
		String json = UserPrefs.getClassApplyResultData(leadName);
		if (!TextUtils.isEmpty(json)) {
			ClassInfo classInfo = parseJson(json);
			if (classInfo != null) {
				return classInfo.applySuccess;
			}
		}
		
		return false;
	}
	
	/**
	 * Always returns an object; empty or malformed input leaves defaults. Reads qrcode_url and
	 * apply_leader directly, the keys saveToPrefs writes.
	 */
	public static ClassInfo parseJson(String jsonString) {
		ClassInfo classInfo = new ClassInfo();
		
		if (TextUtils.isEmpty(jsonString))
			return classInfo;
		
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			classInfo.applySuccess = jsonObj.optBoolean("apply_succ", false);
			classInfo.applyNumber = jsonObj.optInt("apply_number");
			classInfo.classNickname = jsonObj.optString("class_nickname");
			classInfo.classNumber = jsonObj.optInt("class_number");
			classInfo.applyLeader = jsonObj.optBoolean("apply_leader", false);
			classInfo.qrcodeUrl = jsonObj.optString("qrcode_url");
			classInfo.detail = jsonObj.optString("detail");
			classInfo.lastValidTime = jsonObj.optString("last_valid_time");
			classInfo.questId = jsonObj.optInt("quest_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return classInfo;
	}
	
	/**
	 * Stores under the given lead name, which isApplySuccess uses to look it up. put drops keys
	 * whose value is null, so null string fields read back as empty strings through optString.
	 */
	public void saveToPrefs(String leadName) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("apply_succ", applySuccess);
			resultJson.put("apply_number", applyNumber);
			resultJson.put("class_nickname", classNickname);
			resultJson.put("class_number", classNumber);
			resultJson.put("apply_leader", applyLeader);
			resultJson.put("qrcode_url", qrcodeUrl);
			resultJson.put("detail", detail);
			resultJson.put("last_valid_time",lastValidTime);
			resultJson.put("quest_id",questId);
			
			UserPrefs.setClassApplyResultData(leadName, resultJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are written as 1 or 0; the Parcel constructor reads them back in this same
		// order.
		dest.writeInt(applyLeader ? 1 : 0);
		dest.writeInt(applySuccess ? 1 : 0);
		dest.writeInt(classNumber);
		dest.writeString(classNickname);
		dest.writeInt(applyNumber);
		dest.writeString(qrcodeUrl);
		dest.writeString(detail);
		dest.writeString(lastValidTime);
		dest.writeInt(questId);
	}
	
	public ClassInfo(Parcel source) {
		applyLeader = source.readInt() == 1 ? true : false;
		applySuccess = source.readInt() == 1 ? true : false;
		classNumber = source.readInt();
		classNickname = source.readString();
		applyNumber = source.readInt();
		qrcodeUrl = source.readString();
		this.detail = source.readString();
		this.lastValidTime = source.readString();
		this.questId = source.readInt();
	}
	
	public static final Creator<ClassInfo> CREATOR = new Creator<ClassInfo>() {
		
		@Override
		public ClassInfo createFromParcel(Parcel source) {
			return new ClassInfo(source);
		}
		
		@Override
		public ClassInfo[] newArray(int size) {
			return new ClassInfo[size];
		}
	};
	

}
