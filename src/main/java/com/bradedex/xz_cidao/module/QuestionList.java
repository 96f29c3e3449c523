/*
 * Wraps a JSON array of question items and reads each item's type and its content object, which
 * holds the question text, answer, choices and answer_array. Every index-based getter except
 * getQuestionType throws JSONException on a bad index or missing key.
 */
package com.bradedex.xz_cidao.module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class QuestionList {
	
	JSONArray items;
	public QuestionList(JSONArray e) {
		items = e;
	}
	
	public Set<Integer> getAnswers(int i) throws JSONException {
		Set<Integer> ans_set = new HashSet<Integer>();
		// Repeated numbers in answer_array collapse into one entry of the set.
		JSONArray ans_arr = items.getJSONObject(i).getJSONObject("content").getJSONArray("answer_array");
		for(int j=0; j<ans_arr.length(); j++) {
			ans_set.add(ans_arr.getInt(j));
		}
		return ans_set;
	}
	
	public ArrayList<String> getChoices(int i) throws JSONException {
		ArrayList<String> choices = new ArrayList<String>();
		JSONArray choices_arr = items.getJSONObject(i).getJSONObject("content").getJSONArray("choices");
		for(int j=0; j<choices_arr.length(); j++) {
			choices.add(choices_arr.getString(j));
		}
		return choices;
	}
	
    /**
     * Counts choices without copying them, matching the size getChoices would return.
     */
    public int getChoiceCount(int i) throws JSONException {
        return items.getJSONObject(i).getJSONObject("content").getJSONArray("choices").length();
    }
    
	public String getAnswer(int i) throws JSONException {
		return items.getJSONObject(i).getJSONObject("content").getString("answer");
	}
	
	public String getQuestion(int i) throws JSONException {
		return items.getJSONObject(i).getJSONObject("content").getString("question");
	}
	
	public JSONArray getItems() {
		return items;
	}
	
	public int size() {
		return items.length();
	}
	
	public String getQuestionType(int i) {
		// Indexes at or past the end return an empty string without logging; other lookup failures
		// are logged and also give an empty string.
		if(i >= items.length())
			return "";
		try {
			return items.getJSONObject(i).getString("question_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void setItems(JSONArray items) {
		this.items = items;
	}
	
}
