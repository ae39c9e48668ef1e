/*
 * Carries three transport strings (state, status, speed) as a Parcelable; CREATOR rebuilds an
 * instance through the private Parcel constructor, which calls readFromParcel.
 */
package com.garnelor.dlna.service;

import android.os.Parcel;
import android.os.Parcelable;

public class TransportInfo implements Parcelable{
	public String state = null;
	public String status = null;
	public String speed = null;

	public TransportInfo() {
		
	}
	
	private TransportInfo(Parcel in) {
		this.readFromParcel(in);
	}

	/**
	 * Must read the three strings in the same order writeToParcel writes them, or the values land
	 * in the wrong fields.
	 */
	public void readFromParcel(Parcel in) {
		this.state = in.readString();
		this.status = in.readString();
		this.speed = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.state);
		dest.writeString(this.status);
		dest.writeString(this.speed);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<TransportInfo> CREATOR = new Parcelable.Creator<TransportInfo>(){

		@Override
		public TransportInfo createFromParcel(Parcel source) {
			return new TransportInfo(source);
		}

		@Override
		public TransportInfo[] newArray(int size) {
			return new TransportInfo[size];
		}
	};

}
