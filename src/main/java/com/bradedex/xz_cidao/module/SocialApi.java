/*
 * Client for a social server: every public call logs in offline if needed, posts a form whose cmd
 * names the action, and parses a JSON reply. A reply whose stat is not succ becomes a
 * SyncException built from its msg and numeric code, thrown inside the same try, so server
 * refusals and transport failures both reach handleSyncError. Malformed or incomplete JSON sets
 * ErrorState with code 33 instead. Each call returns true only on a succ reply with all expected
 * keys present. loadMessages and loadTopics rebuild the messages and topics lists from the reply.
 */
package com.bradedex.xz_cidao.module;

import com.bradedex.voltmemomobile.PackCore.SyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.bradedex.xz_cidao.tool.AppUtils;

import app.data.ErrorState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialApi extends SyncClient {
	/**
	 * Rebuilt by loadMessages and cleared before each request, so a failed load leaves it empty or
	 * holding only the entries parsed before the error.
	 */
	private ArrayList<recite> messages = new ArrayList<recite>();
	/**
	 * Rebuilt by loadTopics the same way, holding only the latest topic list.
	 */
	private ArrayList<TopicInfo> topics = new ArrayList<TopicInfo>();

	protected String requestSocial(Map<String,String> optionMap) throws SyncManager.SyncException{
		// Posts the form with the inherited cookie to a fixed address through
		// app.data.SyncClient's static postFormToUrl; a null reply becomes SyncException code 23.
		String response = app.data.SyncClient.postFormToUrl(optionMap, cookie, "http://127.0.0.1/zzsync/social/");
		if (response == null)
			throw new SyncManager.SyncException("Fail to talk to social server", 23);
		// The full reply text is logged before any parsing, including error replies.
		AppUtils.logDebug(response);
		return response;
	}
	
	protected void clearMessages(){
		messages.clear();
	}
	
	protected void clearTopics() {
		topics.clear();
	}
	
	/**
	 * topic_id is sent as a decimal string; messages for that topic replace whatever list was held
	 * before.
	 */
	public boolean loadMessages(int topic_id){
		// If a login is needed and loginOffline fails, the method returns false before clearing
		// the old messages or sending anything.
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}
		// Cleared only after login succeeds, so the list is emptied even if the request then
		// fails.
		clearMessages();
		try{
			Map<String, String> options = new HashMap<String, String> ();
			options.put("cmd", "get_messages");
			options.put("topic_id", String.format("%d", topic_id));
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			// A missing stat, msg or code key raises JSONException, and code must be a numeric
			// string for Integer.parseInt.
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
			
			JSONArray array = response.getJSONArray("msgs");
			// Every message needs all twelve keys; one missing key stops the loop and the method
			// returns false with earlier messages already added.
			for(int i=0; i<array.length(); i++){
				JSONObject ob = array.getJSONObject(i);
					
				recite m = new recite();
				m.msgId = ob.getInt("msg_id");
				m.userId = ob.getInt("user_id");
				m.msg = ob.getString("msg");
				m.upNum = ob.getInt("up_num");
				m.downNum = ob.getInt("down_num");
				m.msgTime = ob.getString("msg_time");
				m.commentNum = ob.getInt("comment_num");
				m.userName = ob.getString("user_name");
				m.goldBadgeNum = ob.getInt("gold_badge_num");
				m.silverBadgeNum = ob.getInt("silver_badge_num");
				m.bronzeBadgeNum = ob.getInt("bronze_badge_num");
				m.userHeadImgUrl = ob.getString("user_head_img_url");
				
				messages.add(m);
			}
				
			return true;
		}catch(SyncManager.SyncException e){
			handleSyncError(e);
			return false;
		} catch (JSONException e) {
			// JSON errors record code 33 and fall through to the final return false.
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;	
	}

	/**
	 * Requests the full topic list with no parameters beyond cmd.
	 */
	public boolean loadTopics() {
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}
		// Emptied only after login succeeds, as in loadMessages.
		clearTopics();
		try{
			Map<String, String> options = new HashMap<String, String> ();
			options.put("cmd", "get_topic_list");
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
			
			
			JSONArray topic_list_array = response.getJSONArray("topic_list");
			for(int i=0; i<topic_list_array.length(); i++){
				// Each entry maps topic_id, topic_alias, topic_name, topic_point_description and
				// topic_privilege_require; sortOrder is not read and keeps its default 0.
				JSONObject ob = topic_list_array.getJSONObject(i);
					
				TopicInfo e = new TopicInfo();
				e.topicId = ob.getInt("topic_id");
				e.alias = ob.getString("topic_alias");
				e.name = ob.getString("topic_name");
				e.description = ob.getString("topic_point_description");
				e.privilegeRequire = ob.getInt("topic_privilege_require");
				
				topics.add(e);
			}
				
			return true;
		}catch(SyncManager.SyncException e){
			handleSyncError(e);
			return false;
		} catch (JSONException e) {
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean loadUserBadges() {
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}

		try{
			Map<String, String> options = new HashMap<String, String> ();
			options.put("cmd", "get_user_badges");
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
			
			// All three detail keys must be present for a true result; a missing one ends in the
			// JSON error branch.
			String gold_badge_detail = response.getString("gold_badge_detail");
			String silver_badge_detail = response.getString("silver_badge_detail");
			String bronze_badge_detail = response.getString("bronze_badge_detail");
			
			return true;
		}catch(SyncManager.SyncException e){
			// This handler does not return here; it falls through to the shared return false with
			// the same outcome as loadMessages.
			handleSyncError(e);
		} catch (JSONException e) {
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean loadUserPageInfo(int user_id) {
		// Send {get_user_page_infos;quest_user_id} to web server and get back
		// {user_id; user_name; user_social_infos{user_social_infos; user_head_img_url}; user_game_infos{user_reputation; gold_badge_num; silver_badge_num; bronze_badge_num; gold_badge_detail; silver_badge_detail; bronze_badge_detail}}.
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}

		try{
			Map<String, String> options = new HashMap<String, String> ();
			options.put("cmd", "get_user_page_infos");
			options.put("quest_user_id", String.format("%d", user_id));
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
			
			// Every key here, including those inside user_social_infos and user_game_infos, must
			// exist for a true result, even after stat is succ.
			int response_user_id = response.getInt("user_id");
			String user_name = response.getString("user_name");
			
			JSONObject user_social_info = response.getJSONObject("user_social_infos");
			String user_social_infos = user_social_info.getString("user_social_infos");
			String user_head_img_url = user_social_info.getString("user_head_img_url");
			
			JSONObject user_game_info = response.getJSONObject("user_game_infos");
			int user_reputation = user_game_info.getInt("user_reputation");
			int gold_badge_num = user_game_info.getInt("gold_badge_num");
			int silver_badge_num = user_game_info.getInt("silver_badge_num");
			int bronze_badge_num = user_game_info.getInt("bronze_badge_num");
			String gold_badge_detail = user_game_info.getString("gold_badge_detail");
			String silver_badge_detail = user_game_info.getString("silver_badge_detail");
			String bronze_badge_detail = user_game_info.getString("bronze_badge_detail");
			
			return true;
				
			
		}catch(SyncManager.SyncException e){
			handleSyncError(e);
		} catch (JSONException e) {
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;	
	}
	
	public boolean increaseReputation(int reputation_change, String reason) {
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}

		try{
			Map<String, String> options = new HashMap<String, String> ();
			options.put("cmd", "increase_user_reputation_with_reason");
			// reputation_change is sent as a decimal string; reason goes into the form as given,
			// without the URL encoding applied to message and comment text.
			options.put("reputation_change", String.format("%d", reputation_change));
			options.put("reason", reason);
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
				
			return true;
		}catch(SyncManager.SyncException e){
			handleSyncError(e);
		} catch (JSONException e) {
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;	
	}
	
	/**
	 * msg_id_out must be a non-null array with at least one slot; its first element receives the
	 * new message id as a string, written only on success.
	 */
	public boolean postMessage(String message, int topic_id, String[] msg_id_out){
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}
		
		try{
			Map<String, String> options = new HashMap<String, String> ();
			options.put("cmd", "post_message");
			options.put("topic_id", String.format("%d", topic_id));
			
			// Text is URL-encoded as UTF-8 before being placed in the form; UTF-8 is a charset
			// every Java platform supports, so the encoding exception below is not expected in
			// practice.
			String encodedMsg = URLEncoder.encode(message, "utf-8");
			options.put("msg", encodedMsg);
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
				
			// msg_id is read with getString, so a numeric id in the reply is converted to its
			// text.
			msg_id_out[0] = response.getString("msg_id");
			
			return true;
		}catch(SyncManager.SyncException e){
			handleSyncError(e);
		} catch (JSONException e) {
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			// Encoding failure also records code 33, with a different message from the JSON
			// branch, so the message and not the code tells them apart.
			ErrorState.setError("URL format error", 33);
			e.printStackTrace();
		}
		return false;		
	}

	public boolean postComment(String comment, int msg_id) {
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}
		
		try{
			Map<String, String> options = new HashMap<String, String> ();
			// Comments and replies share this cmd; a plain comment sends msg_id and text_comment
			// only.
			options.put("cmd", "post_text_comment");
			options.put("msg_id", String.format("%d", msg_id));
			String text_comment = URLEncoder.encode(comment, "utf-8");
			options.put("text_comment", text_comment);
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
				
			// Success requires a comment_id in the reply.
			int comment_id = response.getInt("comment_id");
			
			return true;
		}catch(SyncManager.SyncException e){
			handleSyncError(e);
		} catch (JSONException e) {
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ErrorState.setError("Error Coding", 33);
		}
		return false;	
	}

	public boolean postReply(String reply, int msg_id, int target_comment_id) {
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}
		
		try{
			Map<String, String> options = new HashMap<String, String> ();
			options.put("cmd", "post_text_comment");
			options.put("msg_id", String.format("%d", msg_id));
			// The reply target goes in reply_comment_id and the text under text_reply instead of
			// text_comment.
			options.put("reply_comment_id", String.format("%d", target_comment_id));
			String text_comment = URLEncoder.encode(reply, "utf-8");
			options.put("text_reply", text_comment);
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
				
			int comment_id = response.getInt("comment_id");
			
			return true;
		}catch(SyncManager.SyncException e){
			handleSyncError(e);
		} catch (JSONException e) {
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			ErrorState.setError("Error Coding", 33);
			e.printStackTrace();
		}
		return false;	
	}
	
	public boolean questBadge(String gold_badge_alias, String silver_badge_alias){
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}

		try{
			Map<String, String> options = new HashMap<String, String> ();
			options.put("cmd", "quest_badge_for_user");
			// The alias is sent under badge_alias; a refusal from the server reaches
			// handleSyncError like any other call.
			options.put("badge_alias", gold_badge_alias);
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
				
			return true;
		}catch(SyncManager.SyncException e){
			handleSyncError(e);
		} catch (JSONException e) {
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;		
	}

	public boolean voteDown(int msg_id){
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}

		try{
			Map<String, String> options = new HashMap<String, String> ();
			// voteDown and voteUp differ only in this cmd value; both send the message id and
			// report only success or failure.
			options.put("cmd", "vote_down");
			options.put("msg_id", String.format("%d", msg_id));
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
				
			return true;
		}catch(SyncManager.SyncException e){
			handleSyncError(e);
		} catch (JSONException e) {
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;		
	}
	
	public boolean voteUp(int msg_id){
		if (isNeedsLogin()) {
			if(!loginOffline()){
				return false;
			}
		}

		try{
			Map<String, String> options = new HashMap<String, String> ();
			options.put("cmd", "vote_up");
			options.put("msg_id", String.format("%d", msg_id));
			
			String responseStr = requestSocial(options);
			JSONObject response = new JSONObject(responseStr);
			
			if(!response.getString("stat").equals("succ")){
				String errMsg = response.getString("msg");
				int errCode = Integer.parseInt(response.getString("code"));
				throw new SyncManager.SyncException(errMsg, errCode);
			}
				
			return true;
		}catch(SyncManager.SyncException e){
			handleSyncError(e);
		} catch (JSONException e) {
			ErrorState.setError("Error JSON", 33);
			e.printStackTrace();
		}
		return false;		
	}
	
}
