/*
 * Plays a screen-mirroring stream inside a landscape activity and tells the sending client over a
 * raw socket when mirroring starts and stops. onCreate splits the client callback address from the
 * launch intent, builds the RenderPlayer (only if the network is reachable), then starts RTMP
 * playback into a WebRTC surface and registers a projection through DSCHttpClient. Messages reach
 * playHandler on the main thread; size messages and the RTMP ready callback both letterbox the
 * surface with the same fit computation. A Timer/Handler pair fades the control panel out five
 * seconds after it is shown. onStop finishes the activity, so onDestroy always follows: it sends
 * the stop event, ends the projection and releases every player and window.
 */
package com.garnelor.dlna.videorender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldera.drender.R;
import cn.veldera.lib.wozapi.DSCHttpClient;
import cn.veldera.lib.wozapi.model.StartProjectionInput;
import cn.veldera.player.base.DMRClientBase;
import cn.veldera.player.base.DpsInfoStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.anyrtc.core.AnyRTMP;
import org.anyrtc.core.RTMPGuestHelper;
import org.anyrtc.core.RTMPGuestKit;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class MyMirrorPlayer extends Activity implements RTMPGuestHelper ,SurfaceHolder.Callback{

    /**
     * Delay in milliseconds before showRunnable runs after each MSG_SET_PROGRESS; every new
     * progress message restarts this 10 s wait.
     */
    public  final static int SHOW_DEFAULT_TIMEOUT = 10*1000;//10s

    /**
     * What-codes dispatched by playHandler, which createPlayers hands to dmrPlayer; codes 4, 9, 10
     * and 11 are accepted but do nothing.
     */
    public final static int MSG_SET_TITLE = 0;
    public final static int MSG_SET_PROGRESS = 1;
    public final static int MSG_SET_PLAYINFO = 2;
    public final static int MSG_SET_POSITION = 3;
    public final static int MSG_POP_INFO = 4;
    public final static int MSG_SET_DMRSTATUS = 5;
    public final static int MSG_BACK = 6;
    public final static int MSG_VIDEO_SIZE_CHANGE = 7;
    public final static int MSG_VIDEO_STOP = 8;
    public final static int MSG_MEDIA_TYPE_MUSIC = 9;
    public final static int MSG_MEDIA_TYPE_IMAGE = 10;
    public final static int MSG_MEDIA_TYPE_VIDEO = 11;

    static final String TAG = "MyMirrorPlayer";

    private DSCHttpClient client = null;
    /**
     * Stays "" until StartProjection succeeds; onDestroy calls EndProjection only when it holds a
     * non-empty id.
     */
    private String projectionId = "";

    private RenderPlayer dmrPlayer = null;                  //游多声像网络渲染器对象
    private SurfaceView videoSurfaceView = null;                 //视频Surface窗口,在视频文件渲染时要用到
    private RemoteImageView imageSurfaceView = null;             //图像Surface窗口,在远程和缓存图像渲染时用到
    private SurfaceHolder videoSurfaceHolder = null;      //视频Surface窗口的Holder
    private SurfaceHolder imageSurfaceHolder = null;      //图像Surface窗口的Holder
    private RelativeLayout videoLayout = null;           //视频播放的UI窗口
    private HeadUI titleLayout = null;                          //45度渐变标签UI窗口
    /**
     * Compared against the raw codes 0, 1, 2, 5, 6 and 7 throughout this class; 5 is used when the
     * intent carries no "dmr_media_type".
     */
    private int mediaType = 5;     //播放媒体的类型(视频/音频/图片);
    private String clientEventUrl;   //下发的client端的回调地址
    private String clientEventIP;      //下发的client端的回调ip
    /**
     * The default is overwritten in onCreate by the port parsed from "client_event_url".
     */
    private int clientEventPort=49141;      //下发的client端的回调port

    /**
     * Static, so it is shared by every instance; holds the seek target in seconds as last dragged
     * by the user.
     */
    private static int seek_progress = 0;

    private WindowManager.LayoutParams ttLayoutParams = null;      //45度渐变标签UI的视图参数

    //任务句柄，
    private Handler playHandler = null;                           //线程处理句柄
    private Runnable showRunnable = null;                        //标签视图显示的线程

    /**
     * Set only when the network check in onCreate passes; onStart skips creating showRunnable
     * while it is false.
     */
    private boolean bNetworkAvailable = false;          //网络可用标志

    /**
     * Pending auto-hide timer for the control panel, or null when no hide is scheduled.
     */
    private Timer timer = null;

    private RTMPGuestKit mGuest = null;

    private TextView mTxtStatus = null;

    private SurfaceViewRenderer mSurfaceView = null;

    private VideoRenderer mRenderer = null;

    private LinearLayout control_pane;

    private TextView start_time;

    private TextView end_time;

    private SeekBar progressBar;

    private ImageButton control_pause;

    private ImageButton control_play;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        //获取接收的Intent信息
        Intent it = this.getIntent();
        // Reads the media type first because later UI, key and resize decisions branch on it.
        mediaType = it.getIntExtra("dmr_media_type", 5);
        clientEventUrl = it.getStringExtra("client_event_url");
        Log.i(TAG, "clientEventUrl= "+clientEventUrl+", indexOf="+clientEventUrl.indexOf(":"));
        // The extra must have the form "host:port" with one colon; without a colon indexOf returns
        // -1 and substring throws, and a null extra throws on the first indexOf. Example:
        // "host:8080" gives IP "host" and port 8080.
        clientEventIP = clientEventUrl.substring(0,clientEventUrl.indexOf(":"));
        clientEventPort = Integer.parseInt(clientEventUrl.substring(clientEventUrl.indexOf(":")+1));
        Log.i(TAG, "clientEventUrl= "+clientEventUrl+", clientEventIP="+clientEventIP+", clientEventPort="+clientEventPort);
        //加载视图布局
        videoLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.mirrorview, null);
        this.setContentView(videoLayout);

        // When the network is unreachable only a dialog is shown and dmrPlayer stays null, but
        // RTMP playback below is still started.
        if (false == DlnaUtil.isNetAccesible()) {
            new AlertDialog.Builder(MyMirrorPlayer.this).setMessage("Network is not availbale, Click OK to quit")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MyMirrorPlayer.this.finish();
                        }
                    }).create().show();
        } else {
            //建立渲染器
            this.createPlayers();
            bNetworkAvailable = true;
        }

        mTxtStatus = findViewById(R.id.txt_rtmp_status);
        mTxtStatus.setText(R.string.digital_media_render);

        mSurfaceView = findViewById(R.id.mirrorsufaceview);
        // The renderer must be initialised with the shared EGL context before a VideoRenderer can
        // wrap it and hand its native pointer to the RTMP player.
        mSurfaceView.init(AnyRTMP.Inst().Egl().getEglBaseContext(), null);
        mRenderer = new VideoRenderer(mSurfaceView);

        mGuest = new RTMPGuestKit( this,this, "", (byte)7);
        // Pulls the mirror stream from DpsInfoStore's address and port and draws it into
        // mSurfaceView through the renderer pointer; readiness arrives later via OnRtmplayerOK.
        mGuest.StartRtmpPlay( DpsInfoStore.dlnaIp,  DpsInfoStore.mirrorPort, mRenderer.GetRenderPointer() );
        // The start event is sent on a background thread that waits 500 ms before connecting.
        this.sendEventToClient(clientEventIP, clientEventPort, "POST /eventMirrorStart HTTP/1.1\r\n"
                + "Content-Length: 0\r\n"
                + "CSeq: 0\r\n\r\n");

        client = new DSCHttpClient(getApplicationContext());
        StartProjectionInput projectionInput = new StartProjectionInput(getApplicationContext());
        projectionInput.logConnectId = "";
        projectionInput.types = "mirrorcast";
        // On success the returned id is kept for EndProjection; errors are swallowed and leave
        // projectionId empty.
        client.StartProjection(projectionInput).subscribe(
            str -> projectionId = str,
            e -> {

            }
        );

    }

    /**
     * Looks up the playback control views, zeroes both time labels and wires the seek bar and
     * play/pause buttons to dmrPlayer, leaving the pane hidden.
     */
    private void initRefs() {
        start_time = findViewById(R.id.start_time);
        end_time = findViewById(R.id.end_time);
        progressBar = findViewById(R.id.seek);
        control_pane = findViewById(R.id.control_pane);
        control_pause = findViewById(R.id.play_control_pause);
        control_play = findViewById(R.id.play_control_play);
        start_time.setText("00:00:00");
        end_time.setText("00:00:00");
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are recorded, so programmatic progress updates do not change the
                // seek target.
                if (true == fromUser) {
                    seek_progress = progress;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                CancelHideCtrlTimer();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Skips seeking when the duration is 0; seek_progress is in seconds and seekTo is
                // given milliseconds, e.g. 90 becomes 90000.
                if (dmrPlayer.getDuration() != 0) {
                    dmrPlayer.seekTo(seek_progress*1000);
                }
                HideControllerPanel();
            }
        });
        // Pausing cancels the auto-hide so the pane stays up while paused; resuming below cancels
        // and then reschedules the five-second hide.
        control_pause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                control_pause.setVisibility(View.GONE);
                control_play.setVisibility(View.VISIBLE);

                dmrPlayer.pause();

                CancelHideCtrlTimer();
            }
        });
        control_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                control_play.setVisibility(View.GONE);
                control_pause.setVisibility(View.VISIBLE);

                dmrPlayer.start();
                CancelHideCtrlTimer();
                HideControllerPanel();
            }
        });
        control_pane.setVisibility(View.INVISIBLE);
    }

    /**
     * Formats whole seconds as HH:MM:SS. Example: 3725 gives hour 1, minute 2, second 5,
     * "01:02:05"; 125 takes the else branch and gives "00:02:05".
     */
    public static String getTimeString(long second) {
        if (second >= 3600) {
            long hour = second / 3600;
            long minute = (second % 3600) / 60;
            long remainSecond = (second % 3600) % 60;
            return String.format("%02d:%02d:%02d", hour, minute, remainSecond);
        } else {
            long minute = second / 60;
            long remainSecond = second % 60;
            return String.format("%02d:%02d:%02d", 0, minute, remainSecond);
        }
    }

    /**
     * Converts millisecond position and duration to seconds for the labels and seek bar, and does
     * so only for media types 0 and 1.
     */
    private void updateUiForRenderStatus(int position, int duration)
    {
        if (0 == mediaType || 1 == mediaType) {
            start_time.setText(getTimeString(position / 1000));
            end_time.setText(getTimeString(duration / 1000));
            progressBar.setProgress(position / 1000);
            progressBar.setMax(duration / 1000);
        }
    }

    /**
     * Its switch has no cases, so every message it receives is ignored; it serves only as the
     * queue for mUpdateProgressRunnable.
     */
    Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };

    //更新播放进度的Runnable
    private Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {

            // Refreshes the UI only while dmrPlayer exists and is playing, but reschedules itself
            // every second either way, so once posted it keeps running until removed from
            // mMainHandler.
            if (null != dmrPlayer && true == dmrPlayer.isPlaying()) {
                int position = dmrPlayer.getCurrentPosition();
                int duration = dmrPlayer.getDuration();
                updateUiForRenderStatus(position, duration);
            }
            mMainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Builds the RenderPlayer and the handler that turns its what-codes into UI actions on the
     * main thread, then starts rendering; always returns 0.
     */
    public int createPlayers() {
        dmrPlayer = new RenderPlayer(this);
        playHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_SET_PROGRESS:
                        // Removing before posting keeps a single pending showRunnable, so the
                        // title layout appears only after 10 s without a new progress message.
                        playHandler.removeCallbacks(showRunnable);
                        playHandler.postDelayed(showRunnable, SHOW_DEFAULT_TIMEOUT);
                        break;
                    case MSG_SET_PLAYINFO:
                        if (null != dmrPlayer)
                        {
                            dmrPlayer.setPlayInfo();
                        }
                        break;
                    case MSG_SET_POSITION:
                        if (null != dmrPlayer)
                        {
                            dmrPlayer.setProgress();
                        }
                        break;

                    case MSG_POP_INFO:
                        break;
                    case MSG_SET_TITLE:
                        // A null playingUrl on the player means there is nothing to play, and the
                        // user is told so with a toast.
                        if (null != dmrPlayer && null == dmrPlayer.playingUrl)
                        {
                            Toast.makeText(MyMirrorPlayer.this, getString(R.string.no_file_play), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case MSG_SET_DMRSTATUS:
                        // An arg1 other than DMR_SERVICE_UP reports a failed DMR service and shows a toast;
                        // DMR_SERVICE_UP is silent.
                        if (DMRClientBase.DMR_SERVICE_UP != msg.arg1)
                        {
                            Toast.makeText(MyMirrorPlayer.this, getString(R.string.dmr_service_fail), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case MSG_BACK:
                        onBackPressed();
                        break;
                    case MSG_VIDEO_STOP:
                        finish();
                        break;

                    // Letterboxes mSurfaceView inside videoLayout; media types other than 0, 5, 6
                    // and 7 return without touching the layout.
                    case MSG_VIDEO_SIZE_CHANGE:
                        // 1280x720 is used only when dmrPlayer is null; otherwise the player's
                        // reported video size replaces it.
                        int vw = 1280, vh = 720;
                        if (0 == mediaType
                                || 5 == mediaType
                                || 6 == mediaType
                                || 7 == mediaType) {
                            if (null != dmrPlayer) {
                                vw = dmrPlayer.getVideoW();
                                vh = dmrPlayer.getVideoH();
                            }
                            Log.i(TAG, "MSG_VIDEO_SIZE_CHANGE vw = "+vw+"vh = "+vh);
                            Log.i(TAG, "MSG_VIDEO_SIZE_CHANGE vwLayout = "+videoLayout.getWidth()+"vhLayout = "+videoLayout.getHeight());
                        } else {
                            return;
                        }

                        int vwLayout = videoLayout.getWidth();
                        int vhLayout = videoLayout.getHeight();
                        float scale_w = (float) vw / vwLayout;
                        float scale_h = (float) vh / vhLayout;
                        // The larger of the two ratios is taken so the scaled video fits both
                        // dimensions. Example: 1920x1080 into a 1280x800 layout gives scale_w 1.5
                        // and scale_h 1.35, so scale 1.5, a 1280x720 view, top/bottom margins of
                        // 40 and side margins of 0.
                        float scale = Math.max(scale_w, scale_h);
                        int vwScaled = (int) Math.ceil(vw / scale);
                        int vhScaled = (int) Math.ceil(vh / scale);
                        int top_bottom_margin = (vhLayout - vhScaled) / 2;
                        int left_right_margin = (vwLayout - vwScaled) / 2;

                        Log.i(TAG, "MSG_VIDEO_SIZE_CHANGE to show vw = "+vwScaled+" vh = "+vhScaled+" margin="+top_bottom_margin+" lrmargin="+left_right_margin);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(vwScaled, vhScaled);
                        lp.setMargins(left_right_margin,top_bottom_margin,left_right_margin,top_bottom_margin);
                        mSurfaceView.setLayoutParams(lp);

                        break;
                    case MSG_MEDIA_TYPE_IMAGE:
                    case MSG_MEDIA_TYPE_VIDEO:
                    case MSG_MEDIA_TYPE_MUSIC:
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
        // The handler is set both through the setter and directly on the public field before
        // startRender, so it is in place before the player can send messages.
        dmrPlayer.setVideoMainHandler(playHandler);
        dmrPlayer.videoMainHandler = playHandler;
        dmrPlayer.startRender(this);

        return 0;
    }

    /**
     * Prepares the video surface with a fixed 120x120 buffer and registers this activity for its
     * surface callbacks, which pass the holder to dmrPlayer.
     */
    public int createViews()
    {
        videoSurfaceView = videoLayout.findViewById(R.id.videoSurfaceView);
        videoSurfaceHolder = videoSurfaceView.getHolder();
        videoSurfaceHolder.setFixedSize(120, 120);
        videoSurfaceHolder.addCallback(this);
        videoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Tapping anywhere in the layout toggles the playback controls; createImageViews sets the
        // same listener, and whichever runs last replaces the other.
        videoLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                responsePlayCtrl();
            }
        });

        return 0;
    }

    /**
     * Prepares the remote image surface backed by CacheManager.sImage and registers the same
     * surface callbacks and tap listener as createViews.
     */
    public int createImageViews()
    {
        imageSurfaceView = videoLayout.findViewById(R.id.imageSurfaceView);
        imageSurfaceHolder = imageSurfaceView.getHolder();
        imageSurfaceHolder.addCallback(this);
        imageSurfaceView.setCache(CacheManager.sImage);
        videoLayout.setOnClickListener(new View.OnClickListener()
        {
             public void onClick(View v)
             {
                 responsePlayCtrl();
             }
        });

        return 0;
    }

    /**
     * Toggles the control pane; nothing happens until the title layout exists, and media type 2
     * never shows controls.
     */
    private void responsePlayCtrl()
    {
        if (null == titleLayout) return;
        if (null != control_pane && 2 != mediaType) {
            boolean controlVisible = control_pane.getVisibility() == View.VISIBLE;
            if (true == controlVisible) {
                // Hiding by tap cancels the pending auto-hide so it cannot fire on a pane that is
                // already hidden.
                if (null != timer) {
                    timer.cancel();
                }
                control_pane.setVisibility(View.INVISIBLE);
            } else {
                control_pane.setVisibility(View.VISIBLE);
                // The shown button matches the current state: pause while playing, play while
                // stopped; the pane then hides itself after five seconds.
                if (true == dmrPlayer.isPlaying()) {
                    control_play.setVisibility(View.GONE);
                    control_pause.setVisibility(View.VISIBLE);
                } else {
                    control_play.setVisibility(View.VISIBLE);
                    control_pause.setVisibility(View.GONE);
                }
                HideControllerPanel();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media types 5, 0 and 1 get the video key handling; all others use the default activity
        // behaviour.
        if (5 == mediaType
                || 0 == mediaType
                || 1 == mediaType) {
            return VideoKeyDownCtrl(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private boolean VideoKeyDownCtrl(int keyCode, KeyEvent event) {

        // Any key press cancels the auto-hide, so the control pane stays visible while the user is
        // pressing keys.
        CancelHideCtrlTimer();

        //响应用户按下‘返回键’
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Without a network no showRunnable is created, and the title layout can never be shown.
        if (false == bNetworkAvailable) return;
        if (null == showRunnable) {
            // Created once and reused; it inflates the title overlay only on its first run, so
            // repeated progress messages do not add duplicate windows.
            showRunnable = new Runnable() {
                public void run() {
                    if (null == titleLayout) {
                        initTitleLayout();
                    }
                }
            };
        }
    }

    /**
     * Adds the title view as a separate application window through WindowManager, sized to the
     * video layout's width; onDestroy removes it.
     */
    public void initTitleLayout()
    {
        //动态初始化窗口显示视图
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int[] location = new int[2];
        videoLayout.getLocationOnScreen(location);
        titleLayout = (HeadUI) getLayoutInflater().inflate(R.layout.title, null);

        //添加标签窗口视频属性
        if (null ==ttLayoutParams) {
            ttLayoutParams = new WindowManager.LayoutParams();
        }
        ttLayoutParams.gravity = Gravity.TOP;           //对齐方式，窗口顶部
        ttLayoutParams.width = videoLayout.getWidth();           //窗口宽度
        ttLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;          //窗口高度
        ttLayoutParams.x = 0;                            //窗口X轴起点位置
        // Places the overlay at half of the video layout's on-screen top offset.
        ttLayoutParams.y = location[1]/2;                            //窗口中轴线位置
        ttLayoutParams.format = PixelFormat.RGBA_8888 | PixelFormat.TRANSLUCENT;
        ttLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;    //窗口类型，应用窗口
        // 设置Window flag
        ttLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//此Window不获取焦点
        ttLayoutParams.token = null;
        ttLayoutParams.windowAnimations = 0;            //窗口所使用的动画设置
        window.addView(titleLayout, ttLayoutParams);
    }

    @Override
    protected void onStop()
    {
        // Leaving the foreground releases the player and finishes the activity, so mirroring never
        // continues in the background; onDestroy then runs the rest of the teardown.
        if (null != dmrPlayer)
        {
            dmrPlayer.release();
        }
        Log.e(TAG,"onStop");
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Tells the sending client that playback was stopped here, on a background thread.
        MyMirrorPlayer.this.sendEventToClient(clientEventIP, clientEventPort, "POST /eventStopByUser HTTP/1.1\r\n"
                + "Content-Length: 0\r\n"
                + "CSeq: 0\r\n\r\n");

        // The projection is ended only when StartProjection has delivered a non-empty id.
        if ((client!= null)&&(!"".equals(projectionId))) {
            client.EndProjection(projectionId);
        }

        // Stops the RTMP stream before releasing the surface it draws into, and clears the kit so
        // it is not used again.
        if (null != mGuest) {
            mGuest.StopRtmpPlay();

            mGuest.Clear();
            mGuest = null;
        }
        if (null != mSurfaceView) {
            mSurfaceView.release();
        }
        if (null != titleLayout) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(titleLayout);
        }

        if (null != dmrPlayer) {
            dmrPlayer.release();
        }

        // dmrPlayer is released before its service is unbound, and nulled last so the earlier
        // surface and handler paths see it as gone.
        if (null != dmrPlayer)
        {
            dmrPlayer.unBindDMRService();
            dmrPlayer = null;
        }

        Log.e(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder,
                               int format, int width, int height) {
        Log.i(TAG,"surfaceChanged");
        // Both created and changed callbacks hand the current holder to dmrPlayer, so it always
        // draws on the latest surface; destruction does nothing.
        if (dmrPlayer != null)
        {
            dmrPlayer.setSurfaceHolder(surfaceholder);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder)
    {
        Log.i(TAG,"surfaceChanged");
        if (dmrPlayer!= null)
        {
            dmrPlayer.setSurfaceHolder(surfaceholder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
        Log.i(TAG,"surfaceChanged");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds a single item; onOptionsItemSelected does not check which item was chosen.
        menu.add("Broadcast DMR to Network");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any menu selection asks dmrPlayer to broadcast itself on the network, provided the
        // player was created.
        if (null != dmrPlayer)
        {
            dmrPlayer.sendBroadcast();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops any pending auto-hide and clears the reference, so timer == null means no hide is
     * scheduled.
     */
    private void CancelHideCtrlTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Schedules the control pane to hide 5000 ms from now on a fresh Timer thread; an earlier
     * timer is only dereferenced, not cancelled.
     */
    private void HideControllerPanel() {
        if (null != timer) {
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new HideCtrlTimeTask(), 5000 );
    }

    private class HideCtrlTimeTask extends TimerTask {
        @Override
        public void run()
        {
            // TimerTask runs on the Timer's own thread, so it only posts what-code 1 to handler,
            // which performs the view changes on the main thread.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }
    /**
     * Created during field initialisation, so it is bound to the main looper on which the activity
     * is constructed.
     */
    private Handler handler =  new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Fades the pane out over one second, marks it GONE and clears the timer so a
                    // later show schedules a new hide.
                    AlphaAnimation am = new AlphaAnimation(1.0f, 0.0f);
                    am.setDuration(1000);
                    control_pane.startAnimation(am);
                    control_pane.setVisibility(View.GONE);
                    CancelHideCtrlTimer();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Called by the RTMP kit once playback is ready; the work runs on the UI thread because it
     * changes view layout.
     */
    @Override
    public void OnRtmplayerOK() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same fit computation as MSG_VIDEO_SIZE_CHANGE; with no dmrPlayer, for
                // example when the network check failed, the 1280x720 default sets the aspect
                // ratio.
                int vw = 1280, vh = 720;
                if (null != dmrPlayer) {
                    vw = dmrPlayer.getVideoW();
                    vh = dmrPlayer.getVideoH();
                }
                int vwLayout = videoLayout.getWidth();
                int vhLayout = videoLayout.getHeight();

                float scale_w = (float) vw / vwLayout;
                float scale_h = (float) vh / vhLayout;
                float scale = Math.max(scale_w, scale_h);
                int vwScaled = (int) Math.ceil(vw / scale);
                int vhScaled = (int) Math.ceil(vh / scale);
                int top_bottom_margin = (vhLayout - vhScaled) / 2;
                int left_right_margin = (vwLayout - vwScaled) / 2;
                Log.i(TAG, "mirror vwLayout = "+videoLayout.getWidth()+"vhLayout = "+videoLayout.getHeight());
                Log.i(TAG, "MIRROR_VIDEO_SIZE_CHANGE to show vw = "+vwScaled+" vh = "+vhScaled+" margin="+top_bottom_margin+" lrmargin="+left_right_margin);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(vwScaled, vhScaled);
                lp.setMargins(left_right_margin,top_bottom_margin,left_right_margin,top_bottom_margin);
                mSurfaceView.setLayoutParams(lp);
            }
        });
    }

    /**
     * The status, cache and closed callbacks post empty runnables, so these RTMP events currently
     * have no effect.
     */
    @Override
    public void OnRtmplayerStatus(int width, int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void OnRtmplayerCache(int msec) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void OnRtmplayerClosed(int err) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Sends a raw HTTP-style request to the client on a new thread per call, so the UI thread is
     * never blocked by the network.
     */
    private void sendEventToClient(String ip, int port, String data) {
        new Thread() {
            public void run() {
                try {
                    // Only the mirror-start event waits 500 ms before connecting; other events are
                    // sent at once.
                    if (data.contains("POST /eventMirrorStart HTTP/1.1")) {
                        Thread.sleep(500);
                    }
                    Socket socket= new Socket(ip,port);
                    OutputStream os=socket.getOutputStream();
                    socket.getOutputStream().write(data.getBytes("UTF-8"));
                    // Half-closing the output marks the end of the request so the peer can answer;
                    // the read loop below then blocks until the peer closes its side.
                    socket.shutdownOutput();//关闭输出流
                    InputStream is=socket.getInputStream();
                    byte[] buffer=new byte[1024];
                    int len;
                    StringBuilder sb=new StringBuilder();
                    // Collects the whole reply in 1024-byte chunks, decoding each chunk as UTF-8,
                    // and only logs it.
                    while((len=is.read(buffer))!=-1){
                        sb.append(new String(buffer,0,len,"UTF-8"));
                    }
                    Log.i(TAG, "get message from server: " + sb);
                    is.close();
                    os.close();
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();

    };
}
