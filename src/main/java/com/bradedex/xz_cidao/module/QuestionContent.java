/*
 * Holds one question's category, title, options, explanation, hints, position and score, and moves
 * it between Android components as a Parcelable. writeToParcel and the private Parcel constructor
 * must keep the same field order.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class QuestionContent implements Parcelable{
	private int category;
	private String title;
	private ArrayList<String> options;
	private String explanation;
	private ArrayList<String> hints;
	private int position;
	private int score;
	
	
	public ArrayList<String> getOptions() {
		return options;
	}
	public int getScore() {
		return score;
	}
	public int getCategory() {
		return category;
	}
	public String getTitle() {
		return title;
	}
	public String getExplanation() {
		return explanation;
	}
	public int getPosition() {
		return position;
	}
	public ArrayList<String> getHints() {
		return hints;
	}

	public void setOptions(ArrayList<String> options) {
		this.options = options;
	}
	/**
	 * Assigns the score field that getScore returns.
	 */
	public void setMsgStep(int score){
		this.score = score;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Assigns the explanation field that getExplanation returns.
	 */
	public void setUpdateTime(String explanation) {
		this.explanation = explanation;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public void setHints(ArrayList<String> hints){
		this.hints = hints;
	}
	public QuestionContent(){
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Ints first, then strings, then the two lists; the Parcel constructor reads them back in
	 * exactly this order, so adding a field means changing both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(category);
		dest.writeInt(position);
		dest.writeInt(score);
		dest.writeString(title);
		dest.writeString(explanation);
		dest.writeStringList(options);
		dest.writeStringList(hints);
	}
	public static final Parcelable.Creator<QuestionContent> CREATOR = new Parcelable.Creator<QuestionContent>() {
	    @Override
	    public QuestionContent createFromParcel(Parcel in) {
	        return new QuestionContent(in);
	    }
	    
	    @Override
	    public QuestionContent[] newArray(int size) {
	        return new QuestionContent[size];
	    }
	};
	private QuestionContent(Parcel in) {
		category = in.readInt();
		position = in.readInt();
		score = in.readInt();
		title = in.readString();
		explanation = in.readString();
		// A list written as null comes back as null from createStringArrayList, so options and
		// hints may still be null after unparcelling.
		options = in.createStringArrayList();
		hints = in.createStringArrayList();
	}
}
