/*
 * Parcelable pair of transport and position info passed to the DMR service's setRenderStatus.
 * Writing puts transport info first and position second, and reading takes them in that order, so
 * changing one side without the other corrupts the data. Both fields start as fresh objects, so a
 * new status can be written without null checks.
 */
package com.garnelor.dlna.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a renderer reports to the engine: its transport state and its position.
 */
public class RenderStatus implements Parcelable{
	public TransportInfo transportInfo = new TransportInfo();
	public PositionInfo positionInfo = new PositionInfo();

	public RenderStatus() {

	}

	private RenderStatus(Parcel in) {
		this.readFromParcel(in);
	}

	/**
	 * Replaces both objects rather than filling the existing ones.
	 */
	public void readFromParcel(Parcel in) {
		this.transportInfo = TransportInfo.CREATOR.createFromParcel(in);
		this.positionInfo = PositionInfo.CREATOR.createFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		this.transportInfo.writeToParcel(dest, flags);
		this.positionInfo.writeToParcel(dest, flags);
	}

	@Override
	public int describeContents() {
		// 0 means no file descriptors are carried.
		return 0;
	}

	public static final Parcelable.Creator<RenderStatus> CREATOR = new Parcelable.Creator<RenderStatus>(){

		@Override
		public RenderStatus createFromParcel(Parcel source) {
			return new RenderStatus(source);
		}

		@Override
		public RenderStatus[] newArray(int size) {
			return new RenderStatus[size];
		}
	};

}
