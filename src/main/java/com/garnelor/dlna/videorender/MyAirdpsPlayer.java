/*
 * Surface callbacks drive the mirror: surfaceCreated builds the H.264 decoder and a PCM
 * AudioTrack, then registers the screen as the RaopServer's data listener, and surfaceDestroyed
 * reverses that. createPlayers runs from onCreate, before any surface exists, and connects the
 * RenderPlayer to a main-thread handler that also becomes the global DpsInfoStore.handler. The
 * decoder and track sit in volatile fields; each data callback reads a field once into a local, so
 * a stopMirror that nulls it between the check and the use does not break the callback. onDestroy
 * undoes all of this.
 */
package com.garnelor.dlna.videorender;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.veldera.drender.R;
import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.player.base.DMRClientBase;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.iDps.IMirrorDataListener;

import com.mirolix.airdps.RaopServer;
import com.mirolix.airdps.model.NALPacket;
import com.mirolix.airdps.player.VideoPlayer;

import java.util.Arrays;

/**
 * Full-screen landscape AirPlay mirror screen (DMR media type 6 raopMirror, 7 adbMirror). Its
 * RenderPlayer registers it with the DMR service; once the surface exists, the AirPlay server's
 * H.264 frames are decoded onto it and its PCM audio is played.
 */
public class MyAirdpsPlayer extends Activity implements SurfaceHolder.Callback, IMirrorDataListener {

    /**
     * Codes playHandler acts on; any other code goes to Handler's default handling.
     */
    public final static int MSG_SET_PLAYINFO = 2;
    public final static int MSG_SET_POSITION = 3;
    public final static int MSG_SET_DMRSTATUS = 5;
    public final static int MSG_BACK = 6;
    public final static int MSG_VIDEO_STOP = 8;

    static final String TAG = "MyAirdpsPlayer";

    private RenderPlayer dmrPlayer = null;
    private RelativeLayout videoLayout = null;
    private SurfaceView airdpsSurfaceView = null;
    private Handler playHandler = null;
    private RaopServer raopServer = null;

    private volatile VideoPlayer videoPlayer = null;
    private volatile AudioTrack audioTrack = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent it = getIntent();
        // Log only; a missing media type prints as 6.
        Log.i(TAG, "dmr_media_type=" + it.getIntExtra("dmr_media_type", 6)
                + ", client_event_url=" + it.getStringExtra("client_event_url")
                + ", client_para=" + it.getStringExtra("client_para"));

        videoLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.airdpsview, null);
        setContentView(videoLayout);
        airdpsSurfaceView = videoLayout.findViewById(R.id.airdpsSurfaceView);
        airdpsSurfaceView.getHolder().addCallback(this);

        raopServer = ((MYOUPlayer) MYOUPlayer.of(getApplicationContext())).raopServer;
        createPlayers();
    }

    private int createPlayers() {
        dmrPlayer = new RenderPlayer(this);
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so these cases can touch views and finish the activity.
        playHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_PLAYINFO:
                        if (null != dmrPlayer) {
                            dmrPlayer.setPlayInfo();
                        }
                        break;
                    case MSG_SET_POSITION:
                        if (null != dmrPlayer) {
                            dmrPlayer.setProgress();
                        }
                        break;
                    case MSG_SET_DMRSTATUS:
                        // Any DMR status other than DMR_SERVICE_UP shows the failure toast.
                        if (DMRClientBase.DMR_SERVICE_UP != msg.arg1) {
                            Toast.makeText(MyAirdpsPlayer.this, getString(R.string.dmr_service_fail), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case MSG_BACK:
                        onBackPressed();
                        break;
                    case MSG_VIDEO_STOP:
                        finish();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
        // setRenderPlayerStop closes this screen through DpsInfoStore.handler.
        DpsInfoStore.handler = playHandler;
        dmrPlayer.setVideoMainHandler(playHandler);
        dmrPlayer.startRender(this);
        return 0;
    }

    private void startMirror(SurfaceHolder holder) {
        VideoPlayer player = new VideoPlayer(holder.getSurface());
        // The decoder is always set up for 1280x720, whatever the sender's frame size.
        player.initDecoder(1280, 720);
        videoPlayer = player;
        // 44.1 kHz stereo 16-bit PCM with the minimum buffer, so incoming audio must already be in
        // this format.
        int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        // Registered last, once the decoder and the track exist, so the first frame finds both
        // ready.
        raopServer.setMirrorDataListener(this);
    }

    private void stopMirror() {
        // The listener is removed before the decoder and track are released, which stops new data
        // from arriving during the release.
        raopServer.setMirrorDataListener(null);
        if (null != videoPlayer) {
            videoPlayer.releaseDecoder();
            videoPlayer = null;
        }
        if (null != audioTrack) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    public void onRecvVideoData(byte[] vData, int dataLen, long pts, long dts, int stride) {
        VideoPlayer player = videoPlayer;
        if (null != player) {
            NALPacket nalPacket = new NALPacket();
            // Copies only the first dataLen bytes, so the packet holds its own array apart from
            // vData.
            nalPacket.nalData = Arrays.copyOf(vData, dataLen);
            nalPacket.pts = pts;
            player.addPacket(nalPacket);
        }
    }

    @Override
    public void onRecvAudioData(short[] aData, long pts, int dataLen) {
        AudioTrack track = audioTrack;
        if (null != track) {
            // For a short array, AudioTrack counts the offset and size in shorts, so dataLen here
            // is a count of samples.
            track.write(aData, 0, dataLen);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        // The check stops a second surfaceCreated from building another decoder while one exists.
        if (null == videoPlayer) {
            startMirror(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // The decoder draws into this surface, so it is released before the surface goes away.
        stopMirror();
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        // Like the other players, this screen does not survive going to the background.
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // After surfaceDestroyed both fields are already null, so this call only clears the
        // listener again.
        stopMirror();
        // Clears the global handler only if it is still this screen's, keeping any handler another
        // screen has set since.
        if (DpsInfoStore.handler == playHandler) {
            DpsInfoStore.handler = null;
        }
        if (null != dmrPlayer) {
            // The player is released before the DMR service is unbound.
            dmrPlayer.release();
            dmrPlayer.unBindDMRService();
            dmrPlayer = null;
        }
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }
}
