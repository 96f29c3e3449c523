/*
 * Loads a survey from a raw JSON resource and answers queries about the question at the current
 * position and its options. loadSurvey must run first; until then the question list is null, so
 * the getters return "", null or 0. Callers move through the survey with setCurrentId, which is
 * used as a list position and is not compared with question_id. They then read an option's action,
 * next question, target page, book name or quest id from that option's config by its index.
 */
package com.bradedex.xz_cidao.module;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyManager {
	public static final int SURVEY_ID = 6000;

	public static final int TARGET_NONE = 0;
	public static final int TARGET_MAIN = 1;
	public static final int TARGET_MISSION_CENTER = 2;
	public static final int TARGET_CHOOSE_BOOK = 3;

	public static final int ACTION_NEXT = 1;
	public static final int ACTION_OPEN = 2;

	/**
	 * Both start at 1. loadSurvey replaces only startId, so currentId stays 1 until setCurrentId
	 * is called.
	 */
	private int startId = 1;
	private int currentId = 1;
	private ArrayList<Question> questions;

	public class Question{
		public int id;
		public String text;
		public ArrayList<Option> selections;

		public Question(){

		}
	}

	public class Option{
		public String text;
		public String actionType;  //action type
		public JSONObject config;

		public Option(){

		}
	}

	// get survey information
	public int getStartId 	(){
		return startId;
	}

	public String getQuestionText(){
		if(getCurrentQuestion()!=null){
			return getCurrentQuestion().text;
		}
		return "";
	}

	public ArrayList<Option> getSelections(){
		if(getCurrentQuestion()!=null){
			return getCurrentQuestion().selections;
		}
		return null;
	}

	/**
	 * A config without next_question_id makes getInt throw JSONException, and the method yields 0.
	 */
	public int getNextQuestionId(int selectionIndex){
		try{
			return getSelection(selectionIndex).config.getInt("next_question_id");
		}catch (JSONException ex){
			ex.printStackTrace();
		}
		return 0;
	}

	protected Question getCurrentQuestion(){
		return getQuestion(currentId);
	}

	protected Question getQuestion(int qId){
		// qId is a zero-based position in question_list order, so position 1 is the second
		// question parsed.
		if(isValidIndex(questions, qId))
			return questions.get(qId);
		return null;
	}

	public int getQuestionCount(){
		if(questions!=null)
			return questions.size();
		return 0;
	}

	protected Option getSelection(int index){
		if (isValidIndex(getSelections(), index)){
			return getSelections().get(index);
		}
		return null;
	}

	/**
	 * Only "next" and "open" are recognised; any other action type returns 0, the value of
	 * TARGET_NONE.
	 */
	public int getActionType(int index){
		String actionType = getSelection(index).actionType;
		if("next".equals(actionType)){
			return ACTION_NEXT;
		}else if("open".equals(actionType)){
			return ACTION_OPEN;
		}
		return TARGET_NONE;
	}

	public String getBookName(int index){
		try{
			return getSelection(index).config.getString("book_name");
		}catch (JSONException ex){
			ex.printStackTrace();
		}
		return "";
	}

	public String getSelectionText(int index){
		if(getSelection(index)!=null)
			return getSelection(index).text;
		return "";
	}

	/**
	 * getTarget returns "" when the config has no what key; that matches none of the names and
	 * gives TARGET_NONE.
	 */
	public int getTargetPage(int index){
		String targetPage = getTarget(index);
		if(targetPage.equals("main")){
			return TARGET_MAIN;
		}else if(targetPage.equals("mission_center")){
			return TARGET_MISSION_CENTER;
		}else if(targetPage.equals("choose_book")){
			return TARGET_CHOOSE_BOOK;
		}
		return TARGET_NONE;
	}

	protected String getTarget(int index){
		try{
			return getSelection(index).config.getString("what");
		}catch (JSONException ex){
			ex.printStackTrace();
		}
		return "";
	}

	public int getQuestId(int index){
		try{
			return getSelection(index).config.getInt("quest_id");
		}catch (JSONException ex){
			ex.printStackTrace();
		}
		return 0;
	}


	protected boolean isValidIndex(List c, int i){
		if(c == null)
			return false;
		// Valid positions run from 0 to size - 1; a null list has none.
		return (i<c.size() && i >=0);
	}

	// load from raw resource
	public boolean loadSurvey(int surveyId){
		String surveyContent = AppUtils.readRawResourceText(getSurveyRawRes(surveyId));
		try{
			JSONObject j = new JSONObject(surveyContent);

			// get survey info
			JSONObject surveyInfo = j.getJSONObject("survey_info");
			// A file whose survey_id differs from the request is rejected before anything changes.
			// Past this check, startId is stored before parsing, so a parse failure returns false
			// with the new startId and a partly filled question list.
			if(surveyInfo.getInt("survey_id") != surveyId){
				return false;
			}

			// get start question id
			startId = surveyInfo.getInt("start_id");

			// get questions
			parseQuestions(j);
			return true;
		}catch (JSONException ex){
			ex.printStackTrace();
		}
		return false;
	}

	public void setCurrentId(int currentId){
		this.currentId = currentId;
	}

	// parse questions
	private void parseQuestions(JSONObject j) throws JSONException{
		// Every question needs question_id, question and selection_list, and every option needs
		// selection, action_type and config. One missing key throws and stops the whole parse.
		questions = new ArrayList();
		JSONArray questionsJSON = j.getJSONArray("question_list");
		for (int i=0; i< questionsJSON.length(); i++){
			JSONObject qObj = questionsJSON.getJSONObject(i);

			Question q = new Question();
			q.id = qObj.getInt("question_id");
			q.text = qObj.getString("question");
			q.selections = new ArrayList();
			JSONArray options = qObj.getJSONArray("selection_list");
			for(int k=0; k<options.length(); k++){
				JSONObject oObj = options.getJSONObject(k);
				Option o = new Option();
				o.text = oObj.getString("selection");
				o.actionType = oObj.getString("action_type");
				o.config = oObj.getJSONObject("config");
				q.selections.add(o);
			}
			questions.add(q);
		}
	}

	// get survey raw resource
	public int getSurveyRawRes(int surveyId){
		// Only SURVEY_ID has a resource; any other id returns 0.
		int res = 0;
		switch (surveyId){
			case SURVEY_ID:
				res = R.raw.v1_new_user_survey;
				break;
			default:
				break;
		}
		return res;
	}
}
