/*
 * A RelativeLayout header that shows a URL-derived title in a child TextView and tests whether a
 * screen point falls inside its bounds.
 */
package com.garnelor.dlna.videorender;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.veldera.drender.R;

public class HeadUI extends RelativeLayout {
	private int[] myLocations = null;
	private int width = 0;
	private int height = 0;
	private TextView txtView = null;

	public HeadUI(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setTitle(String url){
		if(txtView == null){
			txtView = findViewById(R.id.title_videoName);
		}
		url = url.replace("http://", "");
		url = url.replace("/", "_");
		txtView.setText(url);
		Log.i("VideoRender", url);
		txtView.requestFocus();
		txtView.setSelected(true);
	}

	/**
	 * 检查是否击中(x,y)坐标。
	 * 
	 * @param x
	 *            要点击的x坐标
	 * @param y
	 *            要点击的y坐标
	 */
	public boolean hitTest(int x, int y) {
		// Width and height are captured only on the first call and then reused. The on-screen
		// position is refreshed on every call.
		if (myLocations == null) {
			myLocations = new int[2];
			width = getWidth();
			height = getHeight();
		}
		getLocationOnScreen(myLocations);
		// The comparisons are strict, so a point lying exactly on an edge is not a hit.
		return myLocations[0] < x && x < myLocations[0] + width
				&& myLocations[1] < y && y < myLocations[1] + height;
	}
}
