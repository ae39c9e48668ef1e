/*
 * Carries a track number, duration, metadata, URI, two time strings and two counters as a
 * Parcelable; CREATOR rebuilds an instance through the private Parcel constructor, which delegates
 * to readFromParcel.
 */
package com.garnelor.dlna.service;

import android.os.Parcel;
import android.os.Parcelable;

public class PositionInfo implements Parcelable{
	public int track = 0;
	public String duration = null;
	public String metaData = null;
	public String trackURI = null;
	public String relTime = null;
	public String AbsTime = null;
	public int relCounter = 0;
	public int absCounter = 0;

	public PositionInfo() {

	}

	private PositionInfo(Parcel in) {
		this.readFromParcel(in);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing the order on only
	 * one side shifts every later value into the wrong field, because a Parcel holds values by
	 * position only.
	 */
	public void readFromParcel(Parcel in) {
		this.track = in.readInt();
		this.duration = in.readString();
		this.metaData = in.readString();
		this.trackURI = in.readString();
		this.relTime = in.readString();
		this.AbsTime = in.readString();
		this.relCounter = in.readInt();
		this.absCounter = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.track);
		dest.writeString(this.duration);
		dest.writeString(this.metaData);
		dest.writeString(this.trackURI);
		dest.writeString(this.relTime);
		dest.writeString(this.AbsTime);
		dest.writeInt(this.relCounter);
		dest.writeInt(this.absCounter);
	}

	@Override
	public int describeContents() {
		// Returns zero because no field holds a file descriptor.
		return 0;
	}
	
	public static final Parcelable.Creator<PositionInfo> CREATOR = new Parcelable.Creator<PositionInfo>(){

		@Override
		public PositionInfo createFromParcel(Parcel source) {
			return new PositionInfo(source);
		}

		@Override
		public PositionInfo[] newArray(int size) {
			return new PositionInfo[size];
		}
	};

}
