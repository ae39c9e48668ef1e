/*
 * Renders media pushed through DMRService. Engine calls arrive on the IDMRCallback stub, pass to
 * the IOpenDMRCallback methods and, for transport commands, are re-posted to the activity's UI
 * thread, where an IjkMediaPlayer is opened, controlled and released. Each state change goes
 * through setTransportState, which posts MSG_SET_PLAYINFO to videoMainHandler; setPlayInfo builds
 * the RenderStatus that is sent to the engine. Mirrors and images are not played here, since
 * openMedia only posts a message for them. The prepared, completion and error listeners first
 * check that their player is still mediaPlayer, because a new openMedia or releasePlayer can
 * replace it while callbacks are pending.
 */
package com.garnelor.dlna.videorender;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import cn.veldera.player.base.DMRClientBase;
import cn.veldera.player.base.DpsActionRequest;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.iDps.IOpenDMRCallback;

import com.garnelor.dlna.service.DMRService;
import com.garnelor.dlna.service.IDMRCallback;
import com.garnelor.dlna.service.IDMRService;
import com.garnelor.dlna.service.RenderStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * The renderer of a player screen: it binds DMRService, takes the engine's calls through its
 * IDMRCallback, plays through IjkMediaPlayer on the screen's surface, posts GarneLorPlayer's MSG_*
 * to videoMainHandler and reports transport state and position back with setRenderStatus.
 * Engine calls arrive on other threads; the player itself is only touched on the UI thread.
 */
public class RenderPlayer implements IOpenDMRCallback {
	static final String TAG = "RenderPlayer";

	/**
	 * Codes returned by getMediaType; only these four values occur.
	 */
	private static final int MEDIA_VIDEO = 0;
	private static final int MEDIA_MUSIC = 1;
	private static final int MEDIA_IMAGE = 2;
	private static final int MEDIA_MIRROR = 5;

	public Handler videoMainHandler = null;
	/**
	 * Set on the caller's thread in SetDataSource before the UI thread opens the media, and
	 * reported as the track URI.
	 */
	public volatile String playingUrl = null;

	private final Activity activity;
	private Context boundContext = null;
	private volatile IDMRService dmrService = null;
	/**
	 * Volatile because GetPosition reads it through getCurrentPosition on the engine's thread
	 * while the UI thread replaces the player.
	 */
	private volatile IjkMediaPlayer mediaPlayer = null;
	/**
	 * True only from this player's onPrepared until the next releasePlayer; each player call here
	 * is guarded by it.
	 */
	private volatile boolean prepared = false;
	private volatile int mediaType = MEDIA_VIDEO;
	/**
	 * State string reported in RenderStatus; it starts as NO_MEDIA_PRESENT until the first push.
	 */
	private volatile String transportState = "NO_MEDIA_PRESENT";
	private String metaData = null;
	private SurfaceHolder surfaceHolder = null;
	/**
	 * Video size in pixels, set by the player's size callbacks or by a mirror's size action, and
	 * returned by getVideoW and getVideoH.
	 */
	private int videoW = 0;
	private int videoH = 0;

	/**
	 * Binder stub registered with DMRService; each engine call is forwarded unchanged to the
	 * matching capitalised method.
	 */
	private final IDMRCallback.Stub dmrCallback = new IDMRCallback.Stub() {
		@Override
		public int setDataSource(String udn, int instanceID, String uri, String metaData, String mimeType) {
			return SetDataSource(udn, instanceID, uri, metaData, mimeType);
		}

		@Override
		public int stop(String udn, int instanceID, int stopmode) {
			return Stop(udn, instanceID, stopmode);
		}

		@Override
		public int play(String udn, int instanceID, String playSpeed) {
			return Play(udn, instanceID, playSpeed);
		}

		@Override
		public int pause(String udn, int instanceID) {
			return Pause(udn, instanceID);
		}

		@Override
		public int seek(String udn, int instanceID, String seekMode, int target) {
			return Seek(udn, instanceID, seekMode, target);
		}

		@Override
		public int getPosition(String udn, int instanceID) {
			return GetPosition(udn, instanceID);
		}

		@Override
		public String setGeneralAction(String udn, int instanceID, String methodName, String paramName) {
			return SetGeneralAction(udn, instanceID, methodName, paramName);
		}

		@Override
		public String setDpsAction(String udn, int instanceID, String methodName, String paramName) {
			// DPS actions are accepted and answered with an empty string, with no other effect.
			return "";
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			dmrService = IDMRService.Stub.asInterface(service);
			// asInterface gives null for a null binder, which is reported as a service error and
			// leaves no callback registered.
			if (dmrService == null) {
				DMRServiceStatusNotify(DMRClientBase.DMR_SERVICE_ERROR);
				return;
			}
			try {
				// The callback is registered before DMR_SERVICE_UP is posted, so that status is
				// only sent once engine calls can reach this object.
				dmrService.addDMRCallback(dmrCallback);
				DMRServiceStatusNotify(DMRClientBase.DMR_SERVICE_UP);
			} catch (RemoteException e) {
				DMRServiceStatusNotify(DMRClientBase.DMR_SERVICE_ERROR);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			dmrService = null;
			DMRServiceStatusNotify(DMRClientBase.DMR_SERVICE_DOWN);
		}
	};

	public RenderPlayer(Activity activity) {
		this.activity = activity;
	}

	public void startRender(Context context) {
		// boundContext is kept only when the bind succeeds, so unBindDMRService unbinds only a
		// context that was bound.
		if (context.bindService(new Intent(context, DMRService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
			boundContext = context;
		} else {
			DMRServiceStatusNotify(DMRClientBase.DMR_SERVICE_ERROR);
		}
	}

	public void unBindDMRService() {
		// The callback is removed first so the service stops calling into this object; if removal
		// fails it is only logged, and unbinding still goes ahead.
		if (dmrService != null) {
			try {
				dmrService.removeDMRCallback(dmrCallback);
			} catch (RemoteException e) {
				Log.e(TAG, "removeDMRCallback failed", e);
			}
			dmrService = null;
		}
		if (boundContext != null) {
			boundContext.unbindService(serviceConnection);
			boundContext = null;
		}
	}

	public void setVideoMainHandler(Handler handler) {
		videoMainHandler = handler;
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		surfaceHolder = holder;
		// Only video gets the surface; a holder set while music plays is stored and used by the
		// next openMedia of a video.
		if (mediaPlayer != null && mediaType == MEDIA_VIDEO) {
			mediaPlayer.setDisplay(holder);
		}
	}

	public boolean isPlaying() {
		// The field is read once into a local, so a concurrent releasePlayer cannot set it to null
		// between the check and the call.
		IjkMediaPlayer player = mediaPlayer;
		return player != null && prepared && player.isPlaying();
	}

	public int getCurrentPosition() {
		IjkMediaPlayer player = mediaPlayer;
		// Returns 0 until the player is prepared; the long position in ms is cast to int.
		return (player != null && prepared) ? (int) player.getCurrentPosition() : 0;
	}

	public int getDuration() {
		IjkMediaPlayer player = mediaPlayer;
		return (player != null && prepared) ? (int) player.getDuration() : 0;
	}

	public int getVideoW() {
		return videoW;
	}

	public int getVideoH() {
		return videoH;
	}

	public void seekTo(int ms) {
		if (mediaPlayer != null && prepared) {
			mediaPlayer.seekTo(ms);
			// The new position is reported through the MSG_SET_PLAYINFO path.
			sendMessage(GarneLorPlayer.MSG_SET_PLAYINFO);
		}
	}

	public void pause() {
		if (mediaPlayer != null && prepared) {
			mediaPlayer.pause();
			setTransportState("PAUSED_PLAYBACK");
		}
	}

	public void start() {
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
			setTransportState("PLAYING");
		}
	}

	public void setSpeed(float speed) {
		if (mediaPlayer != null && prepared) {
			mediaPlayer.setSpeed(speed);
		}
	}

	/** The audio tracks of the playing media, named by number and language. */
	public List<String> getAudioTracks() {
		List<String> names = new ArrayList<String>();
		IjkTrackInfo[] tracks = trackInfo();
		// Names number the tracks by their position among audio tracks, not by player index:
		// tracks [video, audio chi, audio eng] give the label plus "1 chi" and "2 eng", from
		// indexes 1 and 2.
		for (int i : audioTrackIndexes(tracks)) {
			names.add("音轨" + (names.size() + 1) + " " + tracks[i].getLanguage());
		}
		return names;
	}

	/** Index into getAudioTracks() of the track playing, -1 if none. */
	public int getSelectedAudioTrack() {
		if (mediaPlayer == null || !prepared) {
			return -1;
		}
		// Turns the player's selected track index back into a position in the audio list; with
		// indexes [1, 2] and track 2 selected this returns 1, and an index not in the list gives
		// -1 from indexOf.
		return audioTrackIndexes(trackInfo()).indexOf(mediaPlayer.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO));
	}

	public void selectAudioTrack(int index) {
		List<Integer> indexes = audioTrackIndexes(trackInfo());
		// index is a position in getAudioTracks() and is turned into the player's own track index;
		// an out-of-range index, or no tracks at all, does nothing.
		if (index >= 0 && index < indexes.size()) {
			mediaPlayer.selectTrack(indexes.get(index));
		}
	}

	private IjkTrackInfo[] trackInfo() {
		// Empty without a prepared player, so callers see no tracks and can select none.
		return mediaPlayer != null && prepared ? mediaPlayer.getTrackInfo() : new IjkTrackInfo[0];
	}

	private static List<Integer> audioTrackIndexes(IjkTrackInfo[] tracks) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < tracks.length; i++) {
			if (tracks[i].getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
				indexes.add(i);
			}
		}
		return indexes;
	}

	public void release() {
		releasePlayer();
		// STOPPED is reported only if something was pushed and the state is not already STOPPED,
		// and it is sent directly through setPlayInfo rather than through a message.
		if (playingUrl != null && !"STOPPED".equals(transportState)) {
			transportState = "STOPPED";
			setPlayInfo();
		}
	}

	/**
	 * Reports the transport state together with the current position, so that the engine's last
	 * RenderStatus is always whole.
	 */
	public void setPlayInfo() {
		// The service is read once, so an unbind on another thread cannot set it to null between
		// the check and the call.
		IDMRService service = dmrService;
		if (service == null) {
			return;
		}
		RenderStatus status = new RenderStatus();
		status.transportInfo.state = transportState;
		status.transportInfo.status = "OK";
		status.transportInfo.speed = "1";
		// track is 1 once any URI has been pushed, and 0 before that.
		status.positionInfo.track = playingUrl == null ? 0 : 1;
		status.positionInfo.trackURI = playingUrl;
		status.positionInfo.metaData = metaData;
		// Positions are cut from ms to whole seconds before formatting; 90500 ms becomes 90.
		status.positionInfo.duration = MyMirrorPlayer.getTimeString(getDuration() / 1000);
		status.positionInfo.relTime = MyMirrorPlayer.getTimeString(getCurrentPosition() / 1000);
		// The absolute time repeats the relative time.
		status.positionInfo.AbsTime = status.positionInfo.relTime;
		try {
			service.setRenderStatus(status);
		} catch (RemoteException e) {
			Log.e(TAG, "setRenderStatus failed", e);
		}
	}

	public void setProgress() {
		setPlayInfo();
	}

	public void sendBroadcast() {
		IDMRService service = dmrService;
		if (service == null) {
			return;
		}
		try {
			service.sendBroadcast(0);
		} catch (RemoteException e) {
			Log.e(TAG, "sendBroadcast failed", e);
		}
	}

	@Override
	public int SetDataSource(String deviceId, int iid, final String szUri, final String metaData, String szSubtitleUrl) {
		// A null URI is refused with -1 and changes nothing; otherwise 0 is returned before the
		// media is actually opened.
		if (szUri == null) {
			return -1;
		}
		// Set here rather than in openMedia, so a status reported before the UI thread runs
		// already carries the new URI.
		playingUrl = szUri;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openMedia(szUri, metaData == null ? "" : metaData);
			}
		});
		return 0;
	}

	@Override
	public int Play(String deviceId, int iid, String szSpeed) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// start does nothing until the player is prepared; onPrepared starts playback
				// itself, so an early Play is not needed.
				start();
			}
		});
		return 0;
	}

	@Override
	public int Stop(String deviceId, int iid, int mode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stop releases the player instead of pausing it, so a later Play does nothing
				// until a new SetDataSource.
				releasePlayer();
				setTransportState("STOPPED");
				sendMessage(GarneLorPlayer.MSG_VIDEO_STOP);
			}
		});
		return 0;
	}

	@Override
	public int Pause(String deviceId, int iid) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pause();
			}
		});
		return 0;
	}

	@Override
	public int Seek(String deviceId, int iid, String seekMode, final int pos) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				seekTo(pos);
			}
		});
		return 0;
	}

	/**
	 * Answers the position in ms and has the screen report it to the engine (MSG_SET_POSITION).
	 */
	@Override
	public int GetPosition(String deviceId, int iid) {
		// Runs on the caller's thread; the position comes straight from the volatile player
		// fields.
		sendMessage(GarneLorPlayer.MSG_SET_POSITION);
		return getCurrentPosition();
	}

	/**
	 * Key events come as "keyCode=<KeyEvent code>"; on an image the arrows rotate it. A mirror's
	 * video size comes as "width=<w>&height=<h>".
	 */
	@Override
	public String SetGeneralAction(String deviceId, int iid, String szAction, String var) {
		// A missing key gives null, and Integer.parseInt(null) throws NumberFormatException, so a
		// missing keyCode, width or height is logged the same way as a malformed number.
		Map<String, String> params = DpsActionRequest.parseParameter(var);
		try {
			if ("VirtualEvent_XWBrowser_setKeyEvent".equals(szAction)) {
				int msg = keyMessage(Integer.parseInt(params.get("keyCode")));
				// keyMessage returns -1 for keys with no message; those keys are dropped.
				if (msg >= 0) {
					sendMessage(msg);
				}
			} else if ("Event_MirrorPlayer_setVideoSizeChange".equals(szAction)) {
				// Both sides are stored before the message is posted, so a handler reading
				// getVideoW and getVideoH sees the new pair.
				videoW = Integer.parseInt(params.get("width"));
				videoH = Integer.parseInt(params.get("height"));
				sendMessage(GarneLorPlayer.MSG_VIDEO_SIZE_CHANGE);
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "bad parameter of " + szAction + ": " + var);
		}
		return "";
	}

	@Override
	public void DMRServiceStatusNotify(int state) {
		if (videoMainHandler != null) {
			// The service state travels in arg1; a notification sent before a handler is set is
			// lost.
			videoMainHandler.obtainMessage(GarneLorPlayer.MSG_SET_DMRSTATUS, state, 0).sendToTarget();
		}
	}

	private void openMedia(String uri, String meta) {
		// Each push first releases the previous player, even when the new item is an image or a
		// mirror.
		releasePlayer();
		metaData = meta;
		// meta is never null here, because SetDataSource replaces null with an empty string, which
		// getMediaType needs for contains.
		mediaType = getMediaType(uri, meta);
		if (mediaType == MEDIA_MIRROR || mediaType == MEDIA_IMAGE) {
			// A mirror is drawn by its own screen and an image by the image view, not by the player.
			if (mediaType == MEDIA_IMAGE) {
				sendMessage(GarneLorPlayer.MSG_MEDIA_TYPE_IMAGE);
			}
			setTransportState("PLAYING");
			return;
		}
		sendMessage(mediaType == MEDIA_MUSIC ? GarneLorPlayer.MSG_MEDIA_TYPE_MUSIC : GarneLorPlayer.MSG_MEDIA_TYPE_VIDEO);

		final IjkMediaPlayer player = new IjkMediaPlayer();
		// The decoder choice stored in DpsInfoStore is applied to each new player before it opens
		// the source.
		player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", DpsInfoStore.ijkplayerDecoderType);
		player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				// A player replaced before it finished preparing is ignored here, because
				// releasePlayer has already released it.
				if (player != mediaPlayer) {
					return;
				}
				prepared = true;
				if (player.getVideoWidth() > 0 && player.getVideoHeight() > 0) {
					videoW = player.getVideoWidth();
					videoH = player.getVideoHeight();
					sendMessage(GarneLorPlayer.MSG_VIDEO_SIZE_CHANGE);
				}
				// The stored speed is applied again to each new player, so a speed chosen earlier
				// carries over to the next item.
				player.setSpeed(DpsInfoStore.ijkPlayerSpeed);
				// start moves the state from TRANSITIONING, set when preparation began, to
				// PLAYING.
				start();
			}
		});
		player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				if (player == mediaPlayer) {
					setTransportState("STOPPED");
				}
			}
		});
		player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				Log.e(TAG, "play error " + what + "," + extra + " " + playingUrl);
				if (player == mediaPlayer) {
					setTransportState("STOPPED");
				}
				// Returning true reports the error as handled by this listener.
				return true;
			}
		});
		player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
					sendMessage(GarneLorPlayer.MSG_INFO_BUFFERING_START);
				} else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
					sendMessage(GarneLorPlayer.MSG_INFO_BUFFERING_END);
				} else if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
					sendMessage(GarneLorPlayer.MSG_INFO_VIDEO_RENDERING_START);
				}
				return true;
			}
		});
		player.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
				if (width > 0 && height > 0) {
					videoW = width;
					videoH = height;
					sendMessage(GarneLorPlayer.MSG_VIDEO_SIZE_CHANGE);
				}
			}
		});
		// Music gets no display; the surface is attached before prepareAsync so the video can
		// render as soon as it is prepared.
		if (mediaType == MEDIA_VIDEO && surfaceHolder != null) {
			player.setDisplay(surfaceHolder);
		}
		// Assigned before prepareAsync so that the listeners' identity checks match this player.
		mediaPlayer = player;
		try {
			player.setDataSource(uri);
			player.prepareAsync();
			setTransportState("TRANSITIONING");
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "cannot play " + uri, e);
			setTransportState("STOPPED");
		}
	}

	private void releasePlayer() {
		IjkMediaPlayer player = mediaPlayer;
		// The field is cleared and prepared reset before release, so guarded calls see no player
		// from then on.
		mediaPlayer = null;
		prepared = false;
		if (player != null) {
			player.release();
		}
	}

	private void setTransportState(String state) {
		transportState = state;
		sendMessage(GarneLorPlayer.MSG_SET_PLAYINFO);
	}

	private void sendMessage(int what) {
		// The handler is read once, so it cannot change between the null check and the send.
		Handler handler = videoMainHandler;
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	/**
	 * The same choice as DMRService's (image, then music by extension or item class; video
	 * otherwise), except that an explicit video item stays video.
	 */
	private static int getMediaType(String uri, String meta) {
		// The checks run in this order, so a mirror class beats everything and a videoItem class
		// beats image or audio extensions: "a.mp3" with "object.item.videoItem" is video.
		if (meta.contains("object.item.mirror") || meta.contains("object.item.raopMirror") || meta.contains("object.item.adbMirror")) {
			return MEDIA_MIRROR;
		}
		if (meta.contains("object.item.videoItem")) {
			return MEDIA_VIDEO;
		}
		// The whole URI must end in the extension, in any case; "a.JPG" is an image, while
		// "a.jpg?x=1" is decided by meta alone.
		String url = uri.toLowerCase();
		if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".bmp") || meta.contains("object.item.imageItem")) {
			return MEDIA_IMAGE;
		}
		if (url.endsWith(".mp3") || url.endsWith(".wav") || meta.contains("object.item.audioItem")) {
			return MEDIA_MUSIC;
		}
		return MEDIA_VIDEO;
	}

	private int keyMessage(int keyCode) {
		// On an image the four arrows are taken for rotation before the general keys, so UP and
		// DOWN there never produce the DPAD_UP or DPAD_DOWN messages.
		if (mediaType == MEDIA_IMAGE) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return GarneLorPlayer.MSG_IMAGE_ROTATE_LEFT;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return GarneLorPlayer.MSG_IMAGE_ROTATE_RIGHT;
			case KeyEvent.KEYCODE_DPAD_UP:
				return GarneLorPlayer.MSG_IMAGE_ROTATE_180;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return GarneLorPlayer.MSG_IMAGE_ROTATE_0;
			}
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return GarneLorPlayer.MSG_INFO_KEYCODE_DPAD_CENTER;
		case KeyEvent.KEYCODE_VOLUME_UP:
			return GarneLorPlayer.MSG_INFO_KEYCODE_VOLUME_UP;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return GarneLorPlayer.MSG_INFO_KEYCODE_VOLUME_DOWN;
		case KeyEvent.KEYCODE_DPAD_UP:
			return GarneLorPlayer.MSG_INFO_KEYCODE_DPAD_UP;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return GarneLorPlayer.MSG_INFO_KEYCODE_DPAD_DOWN;
		}
		// -1 means the key maps to no message.
		return -1;
	}
}
