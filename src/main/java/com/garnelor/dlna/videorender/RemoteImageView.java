/*
 * Shows one image on a SurfaceView. setImageUrl takes the image from the cache or downloads it on
 * a new thread, then hands the result back to the main looper. drawImage paints it there, fitted,
 * centred and turned by mAngle. All painting goes through drawImage, which the surface callbacks
 * also call, so the image is repainted when the surface is created or resized. mUrl holds the
 * newest request, so a slower, older download cannot replace a newer image.
 */
package com.garnelor.dlna.videorender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a pushed image on its surface, fitted and centred, turned by a multiple of 90 degrees.
 * Images are fetched on a worker thread and kept in the CacheManager by URL.
 */
public class RemoteImageView extends SurfaceView implements SurfaceHolder.Callback {
	static final String TAG = "RemoteImageView";

	/**
	 * Main-looper handler that moves each download result back to the thread that reads and writes
	 * mUrl and mBitmap.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * FILTER_BITMAP_FLAG smooths the bitmap when the matrix scales or rotates it.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private CacheManager mCache = null;
	private String mUrl = null;
	private Bitmap mBitmap = null;
	/**
	 * Kept at 0, 90, 180 or 270 by setRotationAngle; every new URL resets it to 0.
	 */
	private int mAngle = 0;

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setCache(CacheManager cache) {
		mCache = cache;
	}

	public void setImageUrl(final String url) {
		mUrl = url;
		mAngle = 0;
		Bitmap cached = (mCache == null || url == null) ? null : mCache.get(url);
		// A null URL clears the view: cached stays null, so mBitmap becomes null and drawImage
		// paints only black.
		if (cached != null || url == null) {
			mBitmap = cached;
			drawImage();
			return;
		}
		new Thread("RemoteImageView") {
			@Override
			public void run() {
				// download returns null on any failure; null is not cached but is still posted, so
				// a failed push leaves a black surface.
				final Bitmap bitmap = download(url);
				if (bitmap != null && mCache != null) {
					mCache.put(url, bitmap);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A later push replaces this one.
						if (url.equals(mUrl)) {
							mBitmap = bitmap;
							drawImage();
						}
					}
				});
			}
		}.start();
	}

	public void rotateLeft() {
		setRotationAngle(mAngle - 90);
	}

	public void rotateRight() {
		setRotationAngle(mAngle + 90);
	}

	public void setRotationAngle(int angle) {
		// Normalises any int, negative ones included: rotateLeft from 0 gives -90 % 360 = -90,
		// then +360 = 270, then % 360 = 270.
		mAngle = (angle % 360 + 360) % 360;
		drawImage();
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "图片下载失败: " + conn.getResponseCode() + " " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode, which the caller handles
				// like a failed download.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "图片下载失败: " + url, e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Clears the surface and draws the image scaled to fit it whole, centred, turned by mAngle.
	 * Nothing is drawn while there is no surface; surfaceChanged draws again.
	 */
	private void drawImage() {
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null)
			return;
		try {
			canvas.drawColor(Color.BLACK);
			if (mBitmap != null) {
				int bw = mBitmap.getWidth();
				int bh = mBitmap.getHeight();
				// At 90 or 270 degrees the bitmap's width lies along the canvas height, so the fit
				// compares swapped sides; a 400x300 image turned 90 on a 1920x1080 canvas gives
				// min(1920/300, 1080/400) = min(6.4, 2.7) = 2.7.
				boolean turned = mAngle % 180 != 0;
				float scale = Math.min((float) canvas.getWidth() / (turned ? bh : bw),
						(float) canvas.getHeight() / (turned ? bw : bh));
				Matrix matrix = new Matrix();
				// Post-operations apply in order: move the image centre to the origin, rotate
				// about it, scale, then move it to the canvas centre.
				matrix.postTranslate(-bw / 2f, -bh / 2f);
				matrix.postRotate(mAngle);
				matrix.postScale(scale, scale);
				matrix.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
				canvas.drawBitmap(mBitmap, matrix, mPaint);
			}
		} finally {
			// Posting in finally keeps the canvas from staying locked if drawing throws.
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		drawImage();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		drawImage();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
