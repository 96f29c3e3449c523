/*
 * Describes one video by title, duration, url, cover and vdataId, and is Parcelable so that
 * VideoPlayList can write it inside a typed list.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoItem implements Parcelable{
	private String title;
	private int duration;
	private String url;
	private String cover;
	private int vdataId;
	
	public int getVdataId() {
		return vdataId;
	}
	public void setVdataId(int vdataId) {
		this.vdataId = vdataId;
	}
	public String getCover(){
		return cover;
	}
	public int getDuration() {
		return duration;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl(){
		return url;
	}
	
	public void setCover(String cover){
		this.cover = cover;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUrl(String url){
		this.url = url;
	}
	public VideoItem(){
		
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * The order is title, duration, url, cover, vdataId; CREATOR below reads the values back with
	 * matching calls in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeInt(duration);
		dest.writeString(url);
		dest.writeString(cover);
		dest.writeInt(vdataId);
	}
	public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
	    @Override
	    public VideoItem createFromParcel(Parcel in) {
	    	// Rebuilds the item through the no-arg constructor and setters rather than a Parcel
	    	// constructor.
	    	VideoItem res = new VideoItem();
	    	res.setTitle(in.readString());
	        res.setDuration(in.readInt());
	        res.setUrl(in.readString());
	        res.setCover(in.readString());
	        res.setVdataId(in.readInt());
	        return res;
	    }
	    
	    @Override
	    public VideoItem[] newArray(int size) {
	        return new VideoItem[size];
	    }
	};
	/**
	 * Sets only title and duration; url and cover stay null and vdataId stays 0.
	 */
	public VideoItem(String title, int duration){
		this.title = title;
		this.duration = duration;
	}
}
