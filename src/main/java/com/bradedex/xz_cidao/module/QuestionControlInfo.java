/*
 * Carries five strings, key, label, status, hint and note, as a Parcelable so they can be passed
 * between Android components; each field has a plain getter and setter.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionControlInfo implements Parcelable{
	private String key;
	private String label;
	private String status;
	private String hint;
	private String note;
	
	public String getStatus(){
		return status;
	}
	public String getLabel(){
		return label;
	}
	public String getKey(){
		return key;
	}
	public String getHint(){
		return hint;
	}
	/**
	 * Returns the note field, which setLastCommentTime writes.
	 */
	public String getLastCommentTime(){
		return note;
	}
	public void setStatus(String status){
		this.status = status;
	}
	public void setLabel(String label){
		this.label = label;
	}
	public void setKey(String key){
		this.key = key;
	}
	public void setHint(String hint){
		this.hint = hint;
	}
	public void setLastCommentTime(String note){
		this.note = note;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Written in field order key, label, status, hint, note; the Parcel constructor must read them
	 * in this same order or values land in the wrong fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(label);
		dest.writeString(status);
		dest.writeString(hint);
		dest.writeString(note);
	}
	public static final Parcelable.Creator<QuestionControlInfo> CREATOR = new Parcelable.Creator<QuestionControlInfo>() {
	    @Override
	    public QuestionControlInfo createFromParcel(Parcel in) {
	        return new QuestionControlInfo(in);
	    }
	    
	    @Override
	    public QuestionControlInfo[] newArray(int size) {
	        return new QuestionControlInfo[size];
	    }
	};
	private QuestionControlInfo(Parcel in) {
		key = in.readString();
		label = in.readString();
		status = in.readString();
		hint = in.readString();
		note = in.readString();
	}
	/**
	 * Leaves every field null until the setters are called.
	 */
	public QuestionControlInfo(){
		
	}
};
