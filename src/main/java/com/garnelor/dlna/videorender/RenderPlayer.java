package com.garnelor.dlna.videorender;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import cn.veldera.player.iDps.IOpenDMRCallback;

/** SKELETON: completed by the DLNA rendering issue. */
public class RenderPlayer implements IOpenDMRCallback {
	public Handler videoMainHandler = null;
	public String playingUrl = null;

	public RenderPlayer(Activity activity) {
	}

	public void startRender(Context context) {
	}

	public void unBindDMRService() {
	}

	public void setVideoMainHandler(Handler handler) {
		videoMainHandler = handler;
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
	}

	public boolean isPlaying() {
		return false;
	}

	public int getCurrentPosition() {
		return 0;
	}

	public int getDuration() {
		return 0;
	}

	public int getVideoW() {
		return 0;
	}

	public int getVideoH() {
		return 0;
	}

	public void seekTo(int ms) {
	}

	public void pause() {
	}

	public void start() {
	}

	public void release() {
	}

	public void setPlayInfo() {
	}

	public void setProgress() {
	}

	public void sendBroadcast() {
	}

	@Override
	public int SetDataSource(String deviceId, int iid, String szUri, String metaData, String szSubtitleUrl) {
		return 0;
	}

	@Override
	public int Play(String deviceId, int iid, String szSpeed) {
		return 0;
	}

	@Override
	public int Stop(String deviceId, int iid, int mode) {
		return 0;
	}

	@Override
	public int Pause(String deviceId, int iid) {
		return 0;
	}

	@Override
	public int Seek(String deviceId, int iid, String seekMode, int pos) {
		return 0;
	}

	@Override
	public int GetPosition(String deviceId, int iid) {
		return 0;
	}

	@Override
	public String SetGeneralAction(String deviceId, int iid, String szAction, String var) {
		return "";
	}

	@Override
	public void DMRServiceStatusNotify(int state) {
	}
}
