/*
 * Bundles a title, an int play mode and a list of VideoItem into one Parcelable. Each item is
 * written with VideoItem's own writeToParcel and rebuilt with VideoItem.CREATOR.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VideoPlayList implements Parcelable {
	private int playMode;
	private String title;
	private ArrayList<VideoItem> items;

	public ArrayList<VideoItem> getItems() {
		return items;
	}

	public String getTitle() {
		return title;
	}

	public int getPlayMode() {
		return playMode;
	}

	public void setItems(ArrayList<VideoItem> items){
		this.items = items;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setPlayMode(int mode){
		this.playMode = mode;
	}
	
	/**
	 * Default title and mode 0; items stays null until setItems is called.
	 */
	public VideoPlayList() {
		title = "视频列表";
		playMode = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeInt(playMode);
		// A null items list is written as a -1 count, and readTypedList then leaves the fresh list
		// empty, so a playlist without items comes back with an empty list rather than null.
		dest.writeTypedList(items);		
	}

	public static final Parcelable.Creator<VideoPlayList> CREATOR = new Parcelable.Creator<VideoPlayList>() {
		@Override
		public VideoPlayList createFromParcel(Parcel in) {
			String title = in.readString();
			int mode = in.readInt();
			ArrayList<VideoItem> items = new ArrayList<VideoItem>();
			// Fills a new list in place, so the list passed to the three-argument constructor is
			// always non-null.
			in.readTypedList(items, VideoItem.CREATOR);
			return new VideoPlayList(title, mode, items);
		}

		@Override
		public VideoPlayList[] newArray(int size) {
			return new VideoPlayList[size];
		}
	};
	/**
	 * Play mode defaults to 0 here, as it does in the no-arg constructor.
	 */
	public VideoPlayList(String title, ArrayList<VideoItem> items){
		this.title = title;
		this.playMode = 0;
		this.items = items;
	}
	
	public VideoPlayList(String title, int mode, ArrayList<VideoItem> items ){
		this.title = title;
		this.playMode = mode;
		this.items = items;
	}
}
