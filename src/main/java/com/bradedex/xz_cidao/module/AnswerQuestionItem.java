/*
 * Holds one question-and-answer thread and builds it from JSON. parseList walks an array and keeps
 * each object that parse turns into an item. parse reads the top-level fields, then decodes three
 * nested blocks: control info, question content and the comment list, each of which may arrive as
 * text that is parsed again. It fills a new item through its setters and finally calls updateCache
 * to derive the draft state from stat, the control label and two update times. The item moves
 * between components as a Parcelable whose write and read orders must match field for field, and
 * the two build methods turn content back into message JSON text.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.bradedex.xz_cidao.base.SyncManagerHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerQuestionItem implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AnswerQuestionItem> CREATOR = new Parcelable.Creator<AnswerQuestionItem>() {

		@Override
		public AnswerQuestionItem createFromParcel(Parcel source) {
			return new AnswerQuestionItem(source);
		}

		@Override
		public AnswerQuestionItem[] newArray(int size) {
			return new AnswerQuestionItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// Field order here is the wire format: the private Parcel constructor reads the same
		// fields in the same order, so adding or moving a field needs the same change in both
		// places, or every later field is read misaligned.
		dest.writeInt(questionId);
		dest.writeInt(userId);
		dest.writeString(userName);
		dest.writeInt(userGender);

		dest.writeInt(teacherId);
		dest.writeParcelable(controlInfo, flag);
		dest.writeParcelable(content, flag);
		dest.writeTypedList(comments);
		dest.writeInt(nextStep);
		dest.writeInt(tag);
		dest.writeInt(type);
		dest.writeInt(stat);
		// status carries the draft state set by updateCache, so a parcelled copy keeps it without
		// recomputing.
		dest.writeInt(status);
		dest.writeString(updateTime);
	}

	/**
	 * Used by CREATOR. comments is already a fresh empty list from its field initializer when this
	 * body runs, which readTypedList needs because it fills an existing list.
	 */
	private AnswerQuestionItem(Parcel p) {
		questionId = p.readInt();
		userId = p.readInt();
		userName = p.readString();
		userGender = p.readInt();

		teacherId = p.readInt();
		controlInfo = p.readParcelable(QuestionControlInfo.class
				.getClassLoader());
		content = p.readParcelable(QuestionContent.class.getClassLoader());
		p.readTypedList(comments, QuestionContent.CREATOR);
		nextStep = p.readInt();
		tag = p.readInt();
		type = p.readInt();
		stat = p.readInt();
		status = p.readInt();
		updateTime = p.readString();
	}

	public AnswerQuestionItem() {
	}

	private int questionId;
	private int userId;
	private String userName;
	private int userGender;

	private int teacherId;

	private QuestionControlInfo controlInfo;
	private QuestionContent content;
	/**
	 * Starts as an empty list so the Parcel constructor has a list to fill; setComments replaces
	 * the reference.
	 */
	private ArrayList<QuestionContent> comments = new ArrayList<QuestionContent>();
	private int nextStep;
	private int tag;
	private int type;
	private int stat;
	/**
	 * Draft state from 0 to 4, chosen by updateCache.
	 */
	private int status;
	private String updateTime;

	/**
	 * A JSONException from any element ends the loop; items already added are still returned and
	 * the rest are lost. A null or empty array gives an empty list, never null, and elements that
	 * parse rejects are skipped.
	 */
	public static List<AnswerQuestionItem> parseList(JSONArray qa_array) {

		List<AnswerQuestionItem> list = new ArrayList<AnswerQuestionItem>();

		if (qa_array != null && qa_array.length() != 0) {
			try {
				for (int i = 0; i < qa_array.length(); i++) {
					AnswerQuestionItem answerquestion = AnswerQuestionItem
							.parse(qa_array.getJSONObject(i));
					if (answerquestion != null) {
						list.add(answerquestion);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Returns null for a null or empty object, or when any JSONException is thrown while decoding,
	 * so one malformed nested block discards the whole item. Missing numeric fields default to 0
	 * through optInt.
	 */
	public static AnswerQuestionItem parse(JSONObject qa_object) {
		if (qa_object != null && qa_object.length() != 0) {
			try {
				// 获得动态信息
				int questionId = qa_object.optInt("question_id", 0);
				int userId = qa_object.optInt("user_id", 0);

				// A missing name or gender falls back to the current user's values from
				// SyncManagerHolder, so the question is attributed to that user.
				String userName = qa_object.optString("user_name",
						SyncManagerHolder.getInstance().getUserName());
				int userGender = qa_object.optInt("user_gender",
						SyncManagerHolder.getInstance().getUserGender());

				int tid = qa_object.optInt("teacher_id", 0);

				// 编辑信息
				QuestionControlInfo controlInfo = new QuestionControlInfo();
				// has plus isNull guards against both an absent key and a JSON null; optString
				// then yields text (a nested object becomes its JSON text), which is parsed again
				// as an object. An empty string skips the block and leaves controlInfo with its
				// defaults.
				if (qa_object.has("question_control")
						&& !qa_object.isNull("question_control")) {
					final String qa_control = qa_object
							.optString("question_control");
					if (!TextUtils.isEmpty(qa_control)) {
						final JSONObject questionObject = new JSONObject(
								qa_control);
						controlInfo.setLabel(questionObject
								.optString("control_type"));

						// The teacher name is stored in key; a missing name and the placeholder
						// "quiz teacher" both become the same default display name.
						String key = questionObject.optString("teacher_name",
								"明远老师");
						controlInfo
								.setKey(key.equals("quiz teacher") ? "明远老师"
										: key);

						controlInfo.setStatus(questionObject
								.optString("control_message"));
						// The teacher and user update times are kept in hint and note;
						// updateCache compares them as strings.
						controlInfo.setHint(questionObject
								.optString("teacher_update_time"));
						controlInfo.setLastCommentTime(questionObject
								.optString("user_update_time"));
					}
				}

				QuestionContent content = new QuestionContent();
				if (qa_object.has("question_content")
						&& !qa_object.isNull("question_content")) {
					final String qa_content = qa_object
							.optString("question_content");
					if (!TextUtils.isEmpty(qa_content)) {
						final JSONObject questionObject = new JSONObject(
								qa_content);
						final JSONObject messageObject = questionObject
								.optJSONObject("message_data");

						if (messageObject != null) {
							// question_tag is read from the top-level object, not from
							// message_data; for tag 10 the first "PhotoReview" in the text is
							// replaced with a localized label.
							content.setMsgStep(messageObject.optInt("step", 0));
							int tag = qa_object.optInt("question_tag");
							String text = messageObject.optString("text");
							if (10 == tag) {
								text = text.replaceFirst("PhotoReview", "作文批改");
							}
							content.setTitle(text);
							content.setUpdateTime(messageObject
									.optString("time"));

							ArrayList<String> options = new ArrayList<String>();
							// images entries are copied unchanged, while the review URLs below are
							// read with optString and empty ones dropped.
							if (messageObject.has("images")
									&& !messageObject.isNull("images")) {
								JSONArray option_array = messageObject
										.getJSONArray("images");
								for (int i = 0; i < option_array.length(); i++) {
									options.add(option_array.getString(i));
								}
							}
							content.setOptions(options);

							ArrayList<String> hints = new ArrayList<String>();
							if (messageObject
									.has("photo_review_image_urls")
									&& !messageObject
											.isNull("photo_review_image_urls")) {
								JSONArray hint_array = messageObject
										.getJSONArray("photo_review_image_urls");
								for (int i = 0; i < hint_array.length(); i++) {
									String url = hint_array.optString(i);
									if (!TextUtils.isEmpty(url)) {
										hints.add(url);
									}

								}
							}
							content.setHints(hints);
						}
					}
				}

				// Each comment_list entry becomes a QuestionContent: teacher_id goes into category
				// and user_id into position, and msg_data, when present, fills step, text, time
				// and images as for the question message. A missing comment_list gives no
				// comments.
				ArrayList<QuestionContent> comments = new ArrayList<QuestionContent>();
				if (qa_object.has("question_comment_content")
						&& !qa_object.isNull("question_comment_content")) {
					final String qa_comment = qa_object
							.optString("question_comment_content");
					if (!TextUtils.isEmpty(qa_comment)) {
						final JSONObject commentObject = new JSONObject(
								qa_comment);
						final JSONArray comment_list = commentObject
								.optJSONArray("comment_list");

						for (int i = 0; comment_list != null && i < comment_list.length(); i++) {

							final JSONObject qa_comment_content = comment_list
									.optJSONObject(i);

							QuestionContent QA_comment = new QuestionContent();
							QA_comment.setCategory(qa_comment_content.optInt(
									"teacher_id", 0));
							QA_comment.setPosition(qa_comment_content.optInt(
									"user_id", 0));
							final JSONObject qa_msg_data = qa_comment_content
									.optJSONObject("msg_data");
							if (qa_msg_data != null) {

								QA_comment.setMsgStep(qa_msg_data.optInt("step",
										0));
								QA_comment
										.setTitle(qa_msg_data.optString("text"));
								QA_comment.setUpdateTime(qa_msg_data
										.optString("time"));

								ArrayList<String> options = new ArrayList<String>();
								if (qa_msg_data.has("images")
										&& !qa_msg_data.isNull("images")) {
									JSONArray option_array = qa_msg_data
											.optJSONArray("images");
									for (int j = 0; j < option_array.length(); j++) {
										options.add(option_array.getString(j));
									}
								}
								QA_comment.setOptions(options);

							}
							// A comment is added even when msg_data is absent, carrying only the
							// two ids.
							comments.add(QA_comment);

						}
					}
				}
				int nextStep = qa_object.optInt("question_next_step");
				int tag = qa_object.optInt("question_tag");
				int type = qa_object.optInt("question_type");
				int qa_stat = qa_object.optInt("question_stat");
				String updateTime = qa_object.optString("question_update_time");

				AnswerQuestionItem item = new AnswerQuestionItem();
				item.setQuestionId(questionId);

				item.setUserId(userId);
				item.setUserName(userName);
				item.setUserGender(userGender);

				item.setTeacherId(tid);
				item.setNextStep(nextStep);
				item.setTag(tag);
				item.setContent(content);
				item.setType(type);
				item.setStat(qa_stat);
				item.setComments(comments);
				item.setControlInfo(controlInfo);
				item.setUpdateTime(updateTime);
				// Derives status from the values just set, so it must come after setStat,
				// setTeacherId and setControlInfo.
				item.updateCache(item);
				return item;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return null;

	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Builds message JSON text for a comment; step comes from getScore and time from
	 * getExplanation, not from the msgStep and updateTime that parse sets. Returns an empty string
	 * if a put fails.
	 */
	public String buildCommentMsgData(QuestionContent content) {
		try {
			JSONObject msgObject = new JSONObject();
			msgObject.put("step", content.getScore());
			msgObject.put("text", content.getTitle());
			JSONArray jsonArray = new JSONArray(content.getOptions());
			msgObject.put("images", jsonArray);
			msgObject.put("time", content.getExplanation());

			return msgObject.toString();

		} catch (JSONException e) {
			e.printStackTrace();

		}
		return "";
	}

	/**
	 * Uses the same four keys as buildCommentMsgData, read from the given item's question content
	 * rather than from this.
	 */
	public String buildQuestionMsgData(AnswerQuestionItem item) {
		try {
			JSONObject msgObject = new JSONObject();
			msgObject.put("step", item.getQuestionContent().getScore());
			msgObject.put("text", item.getQuestionContent().getTitle());
			JSONArray jsonArray = new JSONArray(item.getQuestionContent().getOptions());
			msgObject.put("images", jsonArray);
			msgObject.put("time", item.getQuestionContent().getExplanation());

			return msgObject.toString();

		} catch (JSONException e) {
			e.printStackTrace();

		}
		return "";
	}

	public void setComments(ArrayList<QuestionContent> comments) {
		this.comments = comments;
	}

	public void setContent(QuestionContent content) {
		this.content = content;
	}

	public void setControlInfo(QuestionControlInfo controlInfo) {
		this.controlInfo = controlInfo;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	/**
	 * Works on its argument, not on this. Checks run in order: stat 2 gives 4; otherwise a
	 * "reject" label gives 2 when the teacher time in hint sorts after the user time, else 0;
	 * otherwise no teacher (id 0 or less) gives 0, a newer teacher time gives 1, else 3. Times
	 * compare as strings, so teacher "0930" against user "0915" is greater and gives 1 for an
	 * assigned teacher; both must share one format for this order to follow time.
	 */
	public void updateCache(AnswerQuestionItem item) {
		// 根据返回stat的状态得到当前的item 状态
		if (item.getStat() == 2) {
			item.setDraftState(4);
		} else if ("reject".equals(
				item.getCommentInfo().getLabel())) {
			if (item.getCommentInfo().getHint()
					.compareTo(item.getCommentInfo().getLastCommentTime()) > 0) {
				item.setDraftState(2);
			} else {

				item.setDraftState(0);
			}
		} else {

			if (item.getTeacherId() <= 0) {
				item.setDraftState(0);
			} else if (item.getCommentInfo().getHint()
					.compareTo(item.getCommentInfo().getLastCommentTime()) > 0) {
				item.setDraftState(1);
			} else {
				item.setDraftState(3);

			}
		}
	}

	public void setNextStep(int nextStep) {
		this.nextStep = nextStep;
	}

	public void setStat(int qAStat) {
		this.stat = qAStat;
	}

	public void setDraftState(int status) {
		this.status = status;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}

	public void setUserGender(int userGender) {
		this.userGender = userGender;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public ArrayList<QuestionContent> getComments() {
		return comments;
	}

	public QuestionContent getQuestionContent() {
		return content;
	}

	/**
	 * Its label, hint and last comment time drive updateCache.
	 */
	public QuestionControlInfo getCommentInfo() {
		return controlInfo;
	}

	public int getQuestionId() {
		return questionId;
	}

	public int getNextStep() {
		return nextStep;
	}

	public int getStat() {
		return stat;
	}

	public int getStatus() {
		return status;
	}

	public int getQuestionTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public int getUserId() {
		return userId;
	}

	public int getTeacherId() {
		return teacherId;
	}

	public int getUserGender() {
		return userGender;
	}

}
