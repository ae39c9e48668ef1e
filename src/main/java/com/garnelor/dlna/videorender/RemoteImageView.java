package com.garnelor.dlna.videorender;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** SKELETON: completed by the image issue. */
public class RemoteImageView extends SurfaceView {
	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCache(CacheManager cache) {
	}

	public void setImageUrl(String url) {
	}

	public void rotateLeft() {
	}

	public void rotateRight() {
	}

	public void setRotationAngle(int angle) {
	}
}
