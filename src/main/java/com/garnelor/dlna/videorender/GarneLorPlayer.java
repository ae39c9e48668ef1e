/*
 * Runs a full-screen landscape Activity that plays media pushed over DLNA. It reads the media type
 * and an optional starting URL from the launching intent, inflates a video or image layout to
 * match, and creates a RenderPlayer that reports events back as MSG_* messages to playHandler on
 * the main thread. Surface callbacks hand the surface to the player and feed it the starting URL
 * once. A self-reposting one-second runnable updates the progress bar and, for video, a loading
 * indicator showing the receive speed. DpsInfoStore.mediaType is static state shared with other
 * classes: it is set here, steers key handling, and is reset to -1 on destroy.
 */
package com.garnelor.dlna.videorender;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldera.drender.R;
import cn.veldera.drender.dRenderKit;
import cn.veldera.drender.widget.DpsPlayPane;
import cn.veldera.lib.wozapi.DSCHttpClient;
import cn.veldera.lib.wozapi.model.StartProjectionInput;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.player.base.DMRClientBase;
import cn.veldera.player.base.DpsInfoStore;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class GarneLorPlayer extends Activity implements SurfaceHolder.Callback
{
	static final String TAG = "VideoRender";
	
	/**
	 * Values of Message.what dispatched by playHandler; MSG_SET_PROGRESS and MSG_POP_INFO reach a
	 * case that does nothing.
	 */
	public static final int	MSG_SET_TITLE	            =	0;	
	public static  final  int MSG_SET_PROGRESS  	    =	1;
	public static  final  int MSG_SET_PLAYINFO      	=	2;
	public static  final  int MSG_SET_POSITION      	=	3;
	public static  final  int MSG_POP_INFO          	=	4;
	public static  final  int MSG_SET_DMRSTATUS 	    =	5;
	public static  final  int MSG_BACK          	    =	6;
	public static  final  int MSG_VIDEO_SIZE_CHANGE		=	7;
	public static  final  int MSG_VIDEO_STOP		=	8;
	public static  final  int MSG_MEDIA_TYPE_MUSIC		=	9;
	public static  final  int MSG_MEDIA_TYPE_IMAGE		=	10;
	public static  final  int MSG_MEDIA_TYPE_VIDEO		=	11;
	
	/**
	 * Buffering and first-frame messages only flip bShowVideoLoading and timeToShowVideoLoading;
	 * the one-second runnable reads those flags to decide when the loading indicator appears.
	 */
	public static  final  int MSG_INFO_BUFFERING_START	=	12;
	public static  final  int MSG_INFO_BUFFERING_END	=	13;
	public static  final  int MSG_INFO_VIDEO_RENDERING_START =	14;
	/**
	 * These messages are turned into real key presses through setKeyEvent, so they come back into
	 * onKeyDown like remote-control keys.
	 */
	public static  final  int MSG_INFO_KEYCODE_DPAD_CENTER =	15;
	public static  final  int MSG_INFO_KEYCODE_VOLUME_UP   =	16;
	public static  final  int MSG_INFO_KEYCODE_VOLUME_DOWN =	17;
	public static  final  int MSG_INFO_KEYCODE_DPAD_UP     =    18;
	public static  final  int MSG_INFO_KEYCODE_DPAD_DOWN   =    19;
	
	/**
	 * Rotation messages act on imageSurfaceView only when it exists.
	 */
	public static  final  int MSG_IMAGE_ROTATE_RIGHT       =   20;
	public static  final  int MSG_IMAGE_ROTATE_LEFT        =   21;
	public static  final  int MSG_IMAGE_ROTATE_180         =   22;
	public static  final  int MSG_IMAGE_ROTATE_0           =   23;
	
	public static  final  int	SHOW_DEFAULT_TIMEOUT		= 10000; 

	private DpsPlayPane controlPane;
	private DSCHttpClient client = null;
	/**
	 * Filled in asynchronously by the StartProjection subscription in onCreate, and read by
	 * onDestroy to decide whether to send EndProjection.
	 */
	private String projectionId = "";
	private RenderPlayer renderPlayer = null;
	private SurfaceView videoSurfaceView = null;
	private RemoteImageView imageSurfaceView = null;
	private SurfaceHolder videoSurfaceHolder = null;
	private SurfaceHolder imageSurfaceHolder = null;
	private RelativeLayout videoLayout = null;
	
	/**
	 * Consumed by the first surfaceChanged call and then set to null, so a later surface change
	 * does not restart playback from this URL.
	 */
	private String dpsServiceStartingUrl = null;

	private WindowManager.LayoutParams ttLayoutParams = null;
	private Handler playHandler = null;

	private boolean bNetworkAvailable = false;
	/**
	 * Starts true, so a new video shows the loading indicator until MSG_INFO_BUFFERING_END or
	 * MSG_INFO_VIDEO_RENDERING_START clears it.
	 */
	private boolean  bShowVideoLoading =  true;
	private LinearLayout video_loading;
	private TextView video_loading_speed;
	
	/**
	 * Counts one-second runnable ticks while bShowVideoLoading is true; the indicator appears once
	 * it reaches 4.
	 */
	private int timeToShowVideoLoading = 0;
	
	/**
	 * old_KB holds the previous cumulative received KB and new_KB the difference since the last
	 * tick; old_KB starts at 0, so the first tick reports the whole cumulative total.
	 */
	private long new_KB =  0;
	private long old_KB =  0;

	/**
	 * Video size seen at the previous surfaceChanged; 0 means no size has been recorded yet.
	 */
	private int VideoW = 0;
	private int VideoH = 0;
	
	@SuppressLint("HandlerLeak")
	Handler mMainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			default:
				break;
			}
		}
	};

	private Runnable mUpdateProgressRunnable = new Runnable() // get current progress
	{
		@Override
		public void run(){
			// Progress is pushed only while playing, so a paused player leaves the bar at its last
			// position.
			if(renderPlayer != null  && true == renderPlayer.isPlaying() )
			{
				int ms  =  renderPlayer.getCurrentPosition();
				int dur =  renderPlayer.getDuration();
				updateUiForRenderStatus(ms,dur);			
			}
			// media type 0: video
			if( DpsInfoStore.mediaType ==  0 ){			
				// The difference between two one-second ticks approximates a per-second rate, e.g.
				// a cumulative 5120 then 5632 KB gives new_KB = 512.
				new_KB = (getUidRxBytes() - old_KB);
				old_KB = getUidRxBytes();
	            if( true == bShowVideoLoading )
	            {
	            	timeToShowVideoLoading ++; 
	            	// With the one-second period, the indicator shows about four seconds after
	            	// buffering started, so short stalls never show it.
	            	if( 4 <=  timeToShowVideoLoading )
	            	{
						if ( video_loading_speed != null )
							video_loading_speed.setText(String.format("正在加载...%dKb/s",new_KB));
						if ( video_loading != null )
							video_loading.setVisibility(View.VISIBLE);
	            	}
	            }else
	            {
	            	// Resetting here means the next buffering period counts its four ticks from
	            	// zero again.
	            	timeToShowVideoLoading = 0;
						if ( video_loading != null )
							video_loading.setVisibility(View.GONE);
	            }
			}
			// Reposting at the end keeps the loop alive until onDestroy removes it; callers remove
			// pending copies before posting so only one loop runs.
			mMainHandler.postDelayed(mUpdateProgressRunnable,1000L);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// onCreate already runs on the UI thread, so this runs at once and keeps the screen on
		// during playback.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		Intent intent = getIntent();

		// Missing extra defaults to 0 (video); any other value selects the image layout, which is
		// also used for music.
		DpsInfoStore.mediaType = intent.getIntExtra("dmr_media_type", 0);
		dpsServiceStartingUrl = intent.getStringExtra("dps_service_starting_url");
		if(DpsInfoStore.mediaType == 0  ) {
			videoLayout=(RelativeLayout) getLayoutInflater().inflate(R.layout.video, null);
		} else {
			videoLayout=(RelativeLayout) getLayoutInflater().inflate(R.layout.imagesurfaceview, null);
		}
		setContentView(videoLayout);
		
		// When the network check fails, initRefs and createPlayers are skipped, so controlPane,
		// renderPlayer and the surface callbacks stay unset while the dialog waits for OK.
		if(!DlnaUtil.isNetAccesible()){
			new AlertDialog.Builder(this)
			.setMessage("Network is not availbale, Click OK to quit")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create().show();
		}
		else{
			initRefs();
			createPlayers();
			bNetworkAvailable = true;
		}
		
		// Send a projection start request
		client = new DSCHttpClient(this.getApplicationContext());
		// Sent in both branches of the network check, with an empty connect id and the DLNAPush
		// type.
		StartProjectionInput spi = new StartProjectionInput(this.getApplicationContext());
		spi.logConnectId = "";
		spi.types = "DLNAPush";
		
		// On success the id is stored for onDestroy; errors are dropped, leaving projectionId
		// empty so no end request is sent.
		client.StartProjection(spi)
				.subscribe(
				 id -> this.projectionId = id,
				 err -> {});
	}

	private void initRefs()
	{
        // 控制面板
		if(DpsInfoStore.mediaType == 0)
		{
			// Only the video layout has the loading views; for other types they stay null, which
			// the runnable and buffering handlers check before use.
			video_loading = findViewById(R.id.video_loading);
			video_loading_speed = findViewById(R.id.video_loading_speed);
		}
		controlPane = findViewById(R.id.control_pane);
		// Hidden at start; it appears only through touch, menu or D-pad handling.
		controlPane.setVisibility(View.INVISIBLE);
	}

	private void updateUiForRenderStatus(int current, int total)
	{
		// media type 0: video, 1: music
		if(DpsInfoStore.mediaType == 0 || 1 == DpsInfoStore.mediaType){
			// Type 2 (image) has no timeline, so the progress bar is left alone.
			controlPane.updateProgress(current, total);
		}
	}
	
	/**
	 * Looks up this app's uid and returns the cumulative bytes received by it in whole KB, e.g.
	 * 3,000,000 bytes gives 2929; it returns 0 when the package lookup fails or the platform
	 * reports UNSUPPORTED.
	 */
	public long getUidRxBytes(){
		PackageManager pm = this.getPackageManager(); //获得PackageManager对象
		
		AppInfo info = new AppInfo(this.getApplicationContext());
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo( info.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		} 
		
			if(ai != null){
				long rxTraffic = TrafficStats.getUidRxBytes(ai.uid);
				return rxTraffic==TrafficStats.UNSUPPORTED?0:rxTraffic/1024;
			}
		
		return 0;
	}

	public int createPlayers()
	{
		// Requires initRefs to have run first, because controlPane must already be found to
		// receive the player.
		renderPlayer = new RenderPlayer(this);
		controlPane.setRenderPlayer(renderPlayer);
	
		if(DpsInfoStore.mediaType==0){
			createViews();
		}else{
			createImageViews();
		}
		// Created on the main thread inside onCreate, so every player event below is handled on
		// the UI thread and may touch views directly.
		playHandler  = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch (msg.what){
					case MSG_SET_TITLE:{
						if(renderPlayer!=null&&renderPlayer.playingUrl==null){
							Toast.makeText(GarneLorPlayer.this, getString(R.string.no_file_play), Toast.LENGTH_SHORT).show();
						}
						break;
					}
					case MSG_SET_PLAYINFO:{
						if(renderPlayer!=null){
							renderPlayer.setPlayInfo();
						}
						break;
					}
					case MSG_SET_PROGRESS:{
						break;
					}
					case MSG_SET_POSITION:{
						if(renderPlayer!=null){
							renderPlayer.setProgress();
						}
						break;
					}
					case MSG_POP_INFO: {
						break;
					}
					case MSG_SET_DMRSTATUS:{
						// arg1 DMR_SERVICE_UP means the DMR service started. Any other value shows the failure
						// toast.
						if(msg.arg1==DMRClientBase.DMR_SERVICE_UP)		break;//success
						Toast.makeText(GarneLorPlayer.this, getString(R.string.dmr_service_fail), Toast.LENGTH_SHORT).show();
						break;
					}
					case MSG_BACK:{
						GarneLorPlayer.this.onBackPressed();
						break;
					}
					// Scales the video to fit inside videoLayout with its aspect ratio kept,
					// centring it with equal margins; only the video type uses this.
					case MSG_VIDEO_SIZE_CHANGE:{
						if(DpsInfoStore.mediaType != 0){
							break;
						}
						
						if(renderPlayer == null){
							Log.e("wujingbao", "renderPlayer is null, skipping video size calculation.");
							break;
						}

						// get video size
						int vw = renderPlayer.getVideoW();
						int vh = renderPlayer.getVideoH();
						int sh = videoLayout.getHeight();
						int sw = videoLayout.getWidth();

						if(sw <= 0 || sh <= 0) {
							Log.e("wujingbao", "SurfaceView width or height is invalid, skipping video size calculation.");
							break;
						}
						// The larger ratio decides the fit, e.g. 1920x1080 in 1280x800 gives
						// ratios 1.5 and 1.35, so 1.5 yields 1280x720 with margins 0 left/right
						// and 40 top/bottom.
						float scale_rate =  Math.max((float)vw/(float)sw,(float)vh/(float)sh);
						vw = (int)Math.ceil((float)vw/scale_rate);
						vh = (int)Math.ceil((float)vh/scale_rate);

						int vmargin = (sh - vh)/2;
						int hmargin = (sw - vw)/2;
						Log.i("wujingbao", "MSG_VIDEO_SIZE_CHANGE to show vw = " + vw + " vh = " + vh + " margin=" + vmargin + " lrmargin=" + hmargin);

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(vw,vh);
						lp.setMargins(hmargin,vmargin,hmargin,vmargin);
						if(videoSurfaceView != null) {
							videoSurfaceView.setLayoutParams(lp);
						} else {
							Log.e("wujingbao", "videoSurfaceView is null, skipping layout parameter setting.");
						}
						// Audio tracks are initialised here, after the player has reported a video
						// size.
						controlPane.initAudioTrack();
						break;
					}
					case MSG_VIDEO_STOP:{
						finish();
						break;
					}
					case MSG_MEDIA_TYPE_MUSIC:{
						// Music reuses the image surface as a background picture, creating its
						// views if the activity started as video.
						DpsInfoStore.mediaType = 1;	
						if(imageSurfaceView==null){
							createImageViews();
						}
						imageSurfaceView.setBackgroundDrawable(getResources().getDrawable(dRenderKit.dpsMusicBg));
						if(mUpdateProgressRunnable != null){
							mMainHandler.removeCallbacks(mUpdateProgressRunnable);
							// Removing before posting keeps a single progress loop even when this
							// message arrives again.
							mMainHandler.post(mUpdateProgressRunnable);// update position and progress
						}
						break;
					}
					case MSG_MEDIA_TYPE_IMAGE:{
						DpsInfoStore.mediaType = 2;
						if(imageSurfaceView==null){
							createImageViews();
						}

						// The image surface is sized to the whole layout and given the player's
						// current URL; renderPlayer must be set at this point.
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoLayout.getWidth(),videoLayout.getHeight());  
						imageSurfaceView.setLayoutParams(lp);
						imageSurfaceHolder.setFixedSize(videoLayout.getWidth(), videoLayout.getHeight());
						imageSurfaceView.setBackgroundColor(Color.TRANSPARENT);
						imageSurfaceView.setImageUrl(renderPlayer.playingUrl);
						break;
					}
					case MSG_MEDIA_TYPE_VIDEO:{
						DpsInfoStore.mediaType = 0;
						if(mUpdateProgressRunnable != null)	{
							mMainHandler.removeCallbacks(mUpdateProgressRunnable);
							mMainHandler.post(mUpdateProgressRunnable);// update position and progress
						}
						break;
					}
					
					case MSG_INFO_BUFFERING_START:
					{
						// Restarting the counter makes each buffering period wait four fresh ticks
						// before the indicator shows.
						timeToShowVideoLoading = 0;
						bShowVideoLoading = true;
						break;
					}
					case MSG_INFO_BUFFERING_END:
					{
						if( video_loading != null )
							video_loading.setVisibility(View.GONE);
						bShowVideoLoading = false;
						break;
					}
					// The first rendered frame also ends loading, covering a buffering end that
					// never arrives.
					case MSG_INFO_VIDEO_RENDERING_START:
					{
						if( video_loading != null )
							video_loading.setVisibility(View.GONE);
						
						timeToShowVideoLoading = 0;
						bShowVideoLoading = false;
						break;
					}
					case MSG_INFO_KEYCODE_DPAD_CENTER:// center key
					{
						// Injected as a real key event so the same onKeyDown paths run as for a
						// physical remote.
						setKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
						break;
					}
					case MSG_INFO_KEYCODE_VOLUME_UP:
					{
						setKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
						break;
					}
					case MSG_INFO_KEYCODE_VOLUME_DOWN:
					{
						setKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
						break;
					}
					case MSG_INFO_KEYCODE_DPAD_UP:
					{
						setKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
						break;
					}
					case MSG_INFO_KEYCODE_DPAD_DOWN:
					{
						setKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
						break;
					}
					
					case MSG_IMAGE_ROTATE_RIGHT:// image layout rotate
					{
						if (imageSurfaceView != null)
							imageSurfaceView.rotateRight();
						break;
					}
					case MSG_IMAGE_ROTATE_LEFT:
					{
						if (imageSurfaceView != null)
							imageSurfaceView.rotateLeft();
						break;
					}
					case MSG_IMAGE_ROTATE_180:
					{
						if (imageSurfaceView != null)
							imageSurfaceView.setRotationAngle(180);
						break;
					}
					case MSG_IMAGE_ROTATE_0:
					{
						if (imageSurfaceView != null)
							imageSurfaceView.setRotationAngle(0);
						break;
					}
					
					default:
						super.handleMessage(msg);
				}
			}
		};
		// The handler is passed both through the setter and the public field, and both happen
		// before startRender so no early event lacks a handler.
		renderPlayer.setVideoMainHandler(playHandler);
		renderPlayer.videoMainHandler = playHandler;
		renderPlayer.startRender(this);

		return 0;
		}

	/**
	 * Instrumentation's synchronous key injection cannot be called on the main thread, so each key
	 * press gets its own short-lived thread; failures are only printed.
	 */
	public void setKeyEvent(final int keyCode) {
		new Thread(){
			@Override            
			public void run() {                
				try {
					new Instrumentation().sendKeyDownUpSync(keyCode);                
				} catch (Exception e) {                
					e.printStackTrace();                
				}            
			}        
		}.start(); 
	}

	public int createViews(){
		videoSurfaceView=videoLayout.findViewById(R.id.videoSurfaceView);
		videoSurfaceHolder = videoSurfaceView.getHolder();

		videoSurfaceHolder.setFixedSize(120, 120);
		videoSurfaceHolder.addCallback(this);
		videoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Every touch is consumed (returns true), and only ACTION_DOWN toggles the controls, so a
		// tap toggles once, not once per move.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					GarneLorPlayer.this.responsePlayCtrl();
				return true;
			}
		});

		return 0;
	}
	
	public int createImageViews()
	{
		imageSurfaceView = videoLayout.findViewById(R.id.imageSurfaceView);
		// The surface callback and image cache are wired only when the layout contains
		// imageSurfaceView; the touch listener is set either way.
		if (imageSurfaceView != null) {
			imageSurfaceHolder = imageSurfaceView.getHolder();
			imageSurfaceHolder.addCallback(this);
			imageSurfaceView.setCache(CacheManager.sImage);
		}

		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					GarneLorPlayer.this.responsePlayCtrl();
				return true;
			}
		});

		return 0;
	}

	/**
	 * 响应播放控制相关显示
	 */
	private void responsePlayCtrl() {
		// media type 2: image
		if(controlPane == null || 2 == DpsInfoStore.mediaType){
			return;
		}
		// Images (type 2) get no control pane; otherwise a tap hides a visible pane, cancelling
		// its auto-hide timer, or shows it.
		boolean isControlPaneVisible = controlPane.getVisibility() == View.VISIBLE;
		if(isControlPaneVisible) {
			controlPane.cancelHideCtrlTimer();
			controlPane.setVisibility(View.INVISIBLE);
		} else {
			controlPaneShow();
		}
	}

	/**
	 * Used by the menu key: hiding uses GONE and drops focus, while showing moves focus to the
	 * speed control.
	 */
	private void toggleControlPane() {
		if(controlPane == null) return;
		boolean isControlPaneVisible = controlPane.getVisibility() == View.VISIBLE;
		if(isControlPaneVisible) {  
			controlPane.setVisibility(View.GONE);
			controlPane.clearFocus();
		} else {
			controlPaneShow();
			controlPane.setFocus2Speed();
		}
	}

	private void controlPaneShow() {
		// afterPaneVisible must follow setVisibility so the pane's post-show setup sees it
		// visible.
		controlPane.setVisibility(View.VISIBLE);
		controlPane.afterPaneVisible();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Video and music share one key map and images have another; any other type, such as -1
		// after destroy, uses default handling.
		if(DpsInfoStore.mediaType == 0 || DpsInfoStore.mediaType == 1) {
			return VideoKeyDownCtrl(keyCode, event);
		} else if(DpsInfoStore.mediaType == 2) {
			return ImageKeyDownCtrl(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Left/right rotate step by step, up shows the picture upside down and down restores it;
	 * imageSurfaceView must exist here.
	 */
	private boolean ImageKeyDownCtrl(int keyCode, KeyEvent event) {
		// 左方向
		if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			imageSurfaceView.rotateLeft();
			return true;
		// 右方向
		}  else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			imageSurfaceView.rotateRight();
			return true;
		// 上方向
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			imageSurfaceView.setRotationAngle(180);
			return true;
		// 下方向
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			imageSurfaceView.setRotationAngle(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private boolean VideoKeyDownCtrl(int keyCode, KeyEvent event) {
		// Visibility is read once before any branch changes it, so each key is judged by the state
		// at the time of the press.
		boolean isControlPaneVisible = controlPane.getVisibility() == View.VISIBLE;
		// 返回时会先收起控制面板，再次点击后退又是退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			controlPane.cancelHideCtrlTimer();
			// Back only hides a visible pane while playing; when paused or with the pane hidden it
			// closes the player.
			if (true == isControlPaneVisible && renderPlayer.isPlaying()) {
				controlPane.setVisibility(View.INVISIBLE);
				return true;
			} else {
				finish();
				return true;
			}
		// 显示面板，设置默认焦点
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleControlPane();
			return true;
		// center
		} else if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			// 如果没打开，则打开，并且显示播放暂停键
			controlPane.cancelHideCtrlTimer();
			// With the pane already visible, center falls through to the default handling instead
			// of re-entering a state.
			if (false == isControlPaneVisible) {
				controlPane.setVisibility(View.VISIBLE);
				// 没有处于播放状态，则显示播放
				if (!renderPlayer.isPlaying())
					controlPane.enterPlayState();
				else
					controlPane.enterPauseState();
				return true;
			}
		// 左方向
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// Left/right seek three seconds only while the pane is hidden; with it visible the
			// keys go to default handling.
			if (false == isControlPaneVisible) {
				controlPane.stepBack3Second();
				return true;
			}
			//fall through to original onKeyDown
		// 右方向
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (false == isControlPaneVisible) {
				controlPane.stepForward3Second();
				return true;
			}
			//fall through to original onKeyDown
		// 上方向
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			// Up or down on a hidden pane opens it with focus on the speed control.
			if (false == isControlPaneVisible) {
				controlPane.setVisibility(View.VISIBLE);
				controlPane.setFocus2Speed();

				return true;
			}
		// 下方向
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (false == isControlPaneVisible) {
				controlPane.setVisibility(View.VISIBLE);
				controlPane.setFocus2Speed();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onStop(){
		// Leaving the foreground ends the session: the player is released and the activity
		// finishes, so onDestroy follows and runs its own cleanup.
		if(renderPlayer != null) {
			renderPlayer.release();
		}
		Log.e(TAG,"onStop");
		finish();//停止时直接退出app
		super.onStop();
	}


	@Override
	protected void onDestroy(){

		// projectionId stays "" until the subscription has assigned an id.
		if (this.client != null && !"".equals(this.projectionId))
		{
			// Send end projection request
			this.client.EndProjection(this.projectionId);
		}

		if(renderPlayer != null) {
			renderPlayer.release();
		}
		
		// Ends the native player profiling session.
		IjkMediaPlayer.native_profileEnd();

		// Reset so code reading the shared type after this activity does not see a stale video or
		// image value.
		DpsInfoStore.mediaType = -1;
		
		// Stops the progress loop so it no longer touches views or the player after destroy.
		if(mUpdateProgressRunnable != null){
			mMainHandler.removeCallbacks(mUpdateProgressRunnable);
		}

		if(renderPlayer !=  null )
		{
			// Unbinding and nulling happen after release, so playHandler's null checks skip any
			// late message.
			renderPlayer.unBindDMRService();
			renderPlayer = null;			
		}
		
		Log.e(TAG,"onDestroy");
		super.onDestroy();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG,"surfaceChanged");

		// 设置播放窗口
		if( VideoW !=0 && VideoH !=0 && (VideoW != renderPlayer.getVideoW() || VideoH != renderPlayer.getVideoH())) {
			Log.i(TAG,"surfaceChanged outputformat changed.");
		} else {
			if(renderPlayer!=null){
				renderPlayer.setSurfaceHolder(holder);
			}
		}
		
		VideoW = renderPlayer.getVideoW();
		VideoH = renderPlayer.getVideoH();

		// DLNA URL的播放方式
		if(dpsServiceStartingUrl != null &&  renderPlayer != null){
			// The starting URL is played as a video item with empty remaining arguments, and only
			// on the first surface change.
			renderPlayer.SetDataSource("", 0, dpsServiceStartingUrl, "object.item.videoItem", "");
			dpsServiceStartingUrl = null; // 只传一次
		}
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG,"surfaceChanged");
		// Gives the player the new surface as soon as it exists; surfaceChanged may set it again.
		if(renderPlayer!=null){
			renderPlayer.setSurfaceHolder(holder);
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG,"surfaceChanged");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One menu item; selecting any item asks the player to broadcast the renderer on the
		// network.
		menu.add("Broadcast DMR to Network");		
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(renderPlayer!= null){
			renderPlayer.sendBroadcast();
		}
		return super.onOptionsItemSelected(item);
	}
}
