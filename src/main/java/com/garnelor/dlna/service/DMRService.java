/*
 * Runs an Android service that hosts a native media renderer and turns its requests into player
 * activities. When the service is created, a task on an io thread builds the binder
 * implementation. That binder registers a DMRObserver with the native layer and starts the
 * renderer on the host IP and port from DpsInfoStore, and onBind returns the same binder to
 * clients. The native layer calls the observer for each remote command. The observer sorts
 * setDataSource requests by metadata and URL, launches the matching player activity, and forwards
 * playback commands to whichever IDMRCallback that player has registered. The service fields hold
 * state shared by observer and binder: a request that arrives with no callback registered, or
 * while the old player is stopping, is saved there and later replayed by addDMRCallback or
 * launched by removeDMRCallback.
 */
package com.garnelor.dlna.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import cn.veldera.lib.player.core.DmrInfo;
import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.lib.wozkit.JsonConvert;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.player.base.DpsActionRequest;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.DpsPlayerDispenser;
import cn.veldera.player.base.RxEventBus;
import cn.veldera.player.base.evmsg.NoticeByDMREnd;
import cn.veldera.player.base.evmsg.StartDlnaState;

import com.mirolix.airdps.RaopServer;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class DMRService extends Service {

    public final static String DMRSER_STRING = "DMRService";
    /**
     * Handle of the startup task from onCreate; disposeSubscription drops it once the task has
     * delivered or failed.
     */
    public Disposable subscription;
    public final static String RENDER_ACTIVITY_NAME_STRING = "com.garnelor.video";
    public final static String DMR_AUTOSTART_KEY="DMRAutoStart";
    public final static String DMR_NAME_KEY="DMR Friendly Name";
    public final static String DMR_UUID_KEY="DMR Unique Device Name";
    public final static String DMR_AUTH_KEY ="DMR Authorization Token";
    public final static String DMR_NAME_VALUE="My Media Renderer";
    public final static String DMR_APPID_KEY="DMR APP ID";
    public final static String DMR_DEVICEID_KEY="DMR DEVICE ID";

    /**
     * Written by addDMRCallback and removeDMRCallback and read by every forwarding method in
     * DMRObserver, each of which checks it for null first; volatile so a replacement made by a
     * binder call is seen by observer calls.
     */
    public volatile IDMRCallback callback = null;
    public boolean autoStartup = false;
    public Context context;
    public AudioManager audioManager;
    public IDMRServiceImpl serviceImpl = null;
    public DMRObserver  observer = null;
    public String renderFriendlyName =null;

    /**
     * Type chosen by the last request that reached classification in setDataSource: 0 when no
     * branch matched, 1 audio, 2 image, 3 document or fileItem, 4 webItem, 5 mirror, 6 raopMirror,
     * 7 adbMirror; -1 before the first such request.
     */
    public int mediaType = -1;
    /**
     * savedSessionId, savedSocketFd, mediaUrl, savedExtra and savedMetadata hold a request that
     * could not go to a callback yet; addDMRCallback replays it and removeDMRCallback launches a
     * player for it. A null mediaUrl means nothing is pending.
     */
    public String savedSessionId = null;
    public int savedSocketFd = 0;
    public String mediaUrl =null;
    public String savedExtra = null;
    public String savedMetadata = null;
    /**
     * True from the moment a stop is sent to the current player until its callback is removed;
     * while it is set, new requests are only saved. removeDMRCallback clears it.
     */
    public boolean isToStop = false;
    /**
     * Set when a dps_dlna_player activity is launched and cleared when a callback registers with a
     * saved request or any callback leaves; in between, further requests of that kind only
     * overwrite the saved fields instead of launching again.
     */
    public boolean pendingHuaweiPicture = false;
    /**
     * Handshake flag for raopMirror: addDMRCallback sets it when mediaType is 6, and the wait loop
     * in setDataSource polls it and resets it.
     */
    public boolean playerStarted = false;
    /**
     * Music stream level restored on unmute; captured at startup and after each setVolume.
     */
    public int savedVolume = 0;
    /**
     * Becomes 1 once a cached video playlist carrying the sq params has been sent to playback;
     * while it is 1, later video playlists only rewrite the cache. The master playlist item and
     * removeDMRCallback reset it to 0.
     */
    public int youtubeState = 0;

    /**
     * Last value passed to setMute; getMute reports it unchanged.
     */
    public int muteState = 0;
    /**
     * Builds the binder implementation off the main thread, because startServiceImpl starts the
     * native renderer and reads preferences. The audio manager and the starting music volume are
     * captured in the same task, so getVolume, setVolume and setMute return -1 until it has run.
     * On success it emits NoticeByDMREnd; on failure it only logs the message.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        if(serviceImpl==null){
            disposeSubscription();
            subscription = Observable.fromCallable(() -> {
                startServiceImpl();
                audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                return "";
            })
                    .subscribeOn(Schedulers.io())
                    .subscribe( o->{
                        disposeSubscription();
                        RxEventBus.of().emit(new NoticeByDMREnd());
                    } ,throwable -> {
                        Log.i(DMRSER_STRING, throwable.getMessage());
                        disposeSubscription();
                    });
        }




    }

    /**
     * Disposes the startup task if it is still live and drops the reference; with no task, or one
     * already disposed, it does nothing.
     */
    public final void disposeSubscription() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }


    /**
     * Returns the binder only after the player core reports it has started; otherwise it logs an
     * error and the client gets null. Building the implementation here covers a bind that arrives
     * before the onCreate task has run. startServiceImpl is synchronized, so the two paths create
     * at most one instance, and it can still leave serviceImpl null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if(MYOUPlayer.nonSafe().IsStartUp()) {
            if (serviceImpl == null)
                startServiceImpl();
            return serviceImpl;
        }
            WozLogger.e("流程错误关闭");
            return null;

    }

    /**
     * Creates and starts the binder implementation at most once; it returns at once when one
     * already exists or when GarneLorUtil reports a start state other than 0, and in the second
     * case serviceImpl stays null.
     */
    public final synchronized void startServiceImpl() {
        if(serviceImpl != null || GarneLorUtil.getStartState(getApplicationContext()) != 0) {
            return;
        }
        serviceImpl = new IDMRServiceImpl();
        serviceImpl.start_stop_DMR(true);
        Log.i(DMRSER_STRING, "DMR Service startUp");
    }


    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    /**
     * start_stop_DMR(false) stops the native renderer and unregisters the observer before the
     * implementation is dropped, then the shared start state is reset; if startup never built the
     * implementation, nothing is torn down.
     */
    @Override
    public void onDestroy() {

        if(serviceImpl!=null)
        {
            serviceImpl.start_stop_DMR(false);
            serviceImpl = null;
            GarneLorUtil.resetState(null);
            Log.i(DMRSER_STRING, "DMR Service cleanUp");
            Log.i(DMRSER_STRING, "DMR Service onDestroy");
        }

        super.onDestroy();
    }


    /**
     * Sends msg on a new thread so the caller does not wait on the network. Shutting down the
     * output tells the peer the request is complete. The reply is then read in 1024-byte chunks
     * until the peer closes the connection, and it is only logged. Any failure, such as a refused
     * connection, is printed and dropped, and the caller gets no result.
     */
    public final void sendTcpMessage(final String ip, final int port, final String msg) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final Socket socket = new Socket(ip, port);
                    OutputStream out = socket.getOutputStream();
                    socket.getOutputStream().write(msg.getBytes("UTF-8"));
                    socket.shutdownOutput();

                    InputStream in = socket.getInputStream();
                    byte[] buf = new byte[1024];
                    StringBuilder sb = new StringBuilder();
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        sb.append(new String(buf, 0, len, "UTF-8"));
                    }
                    Log.i(DMRSER_STRING, "get message from server: " + sb);

                    in.close();
                    out.close();
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * Receives the renderer commands once start_stop_DMR has registered it with the native layer.
     * Playback commands are forwarded to callback when one is set, volume and mute act directly on
     * the audio manager, and setDataSource decides which player to start.
     */
    private class DMRObserver implements IDMRObserver
    {
        /**
         * Synchronized so that the wait(50) in the raopMirror path can release and retake this
         * observer's monitor. Returns the callback's result when the request is forwarded, 0 when
         * it was handled or stored, and -1 when nothing can render it or a remote call fails.
         */
        @Override
        public synchronized int	setDataSource(String  sessionId, int socketFd, String  urlString, String metadata, String extra)
        {
            Log.i(DMRSER_STRING, "DMR Service setDataSource metadata="+metadata);
            if(metadata==null)
                metadata ="";
            // External-render mode skips all local classification: the request goes straight to
            // the registered callback, and -1 comes back when none is registered or the call
            // fails.
            if(DpsInfoStore.getDpsAppNetInfo().getisExtenRender()){
                try {
                    if(callback !=null)
                    {
                        int result = callback.setDataSource(sessionId, socketFd, urlString, metadata, extra);
                        // For a raopMirror request from an Android or Windows sender, urlString
                        // holds the sender's event endpoint as host:port. Splitting at the first
                        // colon turns "host:7000" into host "host" and port 7000, and an empty
                        // POST /eventMirrorStart is sent there after the callback has accepted the
                        // source.
                        if(metadata.contains("OS=Android&metadata=object.item.raopMirror") || metadata.contains("OS=Windows&metadata=object.item.raopMirror")) {
                            if (urlString != null && !urlString.contains("raopMirror")) {
                                Log.i(DMRSER_STRING, "urlSource= " + urlString + ", indexOf=" + urlString.indexOf(":"));
                                String clientEventIP = urlString.substring(0, urlString.indexOf(":"));
                                int clientEventPort = Integer.parseInt(urlString.substring(urlString.indexOf(":") + 1));
                                Log.i(DMRSER_STRING, "urlSource= " + urlString + ", clientEventIP=" + clientEventIP + ", clientEventPort=" + clientEventPort);

                                String mirrorStartRequest = "POST /eventMirrorStart HTTP/1.1\r\n" +
                                        "Content-Length: 0\r\n" +
                                        "CSeq: 0\r\n" +
                                        "\r\n";

                                sendTcpMessage(clientEventIP, clientEventPort, mirrorStartRequest);
                            }
                        }
                        return result;
                    }
                    return -1;
                } catch (RemoteException re) {
                    return -1;
                }
            }
            if(!MYOUPlayer.nonSafe().IsUseDRender()){
                WozLogger.e("未引入dRender");
                return -1;
            }
            // Metadata carrying that sender tag together with the dlna_default_image title is
            // acknowledged with 0 and never shown.
            if(metadata.contains("huawei") && metadata.contains("<dc:title>dlna_default_image</dc:title>")) {
                Log.i(DMRSER_STRING, "DMR setDataSource is huawei dlna_default_image, not show.");
                return 0;
            }

            // raopaac requests are accepted with 0 and start no player.
            if(metadata.contains("object.item.raopaac"))
            {
                return 0;
            }
            // A recorded RAOP connection on a different socket is dropped before the request is
            // handled further, unless the request is an airplay item; a value of 0 or below means
            // no RAOP socket is recorded.
            if(0<DpsInfoStore.raopSocketFd && socketFd!=DpsInfoStore.raopSocketFd && !metadata.contains("object.item.airplay"))
            {
                RaopServer.toDisconnectClient(DpsInfoStore.raopSocketFd);
            }
            // raopfd requests only record their socket as the current RAOP connection, so the
            // check above and stop() can compare later requests against it.
            if(metadata.contains("object.item.raopfd"))
            {
                DpsInfoStore.raopSocketFd = socketFd;
                return 0;
            }
            // Reset on every request that reaches this point; only a raopMirror request with one
            // of the listed screen widths sets it to 1 below.
            DpsInfoStore.displayScaleType = 0;
            // raopalac asks the current player to stop and starts nothing; a failed stop is
            // ignored.
            if(metadata.contains("object.item.raopalac"))
            {
                try {
                    if(callback !=null )
                        callback.stop(sessionId, socketFd, -1);
                } catch (RemoteException re) {
                }
                return 0;
            }
            // urlSource is what gets played; the branches below may rewrite it, and newMediaType
            // stays 0 for a request that matches no branch.
            String urlSource = urlString;
            int newMediaType = 0;
            // For the video playlist item, urlString carries playlist text rather than a URL. The
            // text is expanded if condensed and cached as youtubevideo.m3u8. The request is then
            // played as a plain airplayVideoItem that points at youtubemaster.m3u8, which the
            // master item branch writes, so the master item has to arrive first.
            if(metadata.contains("object.item.airplayYouTubeVideoItem"))
            {
                String dataStr = urlString;
                // Expands a condensed playlist. start + 32 skips the marker together with its
                // opening quote, 32 characters, so baseUri is the quoted value up to ",PARAMS=.
                // The header before the marker is kept and the text from #EXT-X-VERSION on is
                // appended. Every "s/" is then replaced by baseUri plus /sq/ or /govp/: with base
                // B and the sq params, a line s/123 becomes B/sq/123, and /clen becomes
                // /govp/clen.
                if (dataStr.contains("#YT-EXT-CONDENSED-URL:BASE-URI")) {
                    int start = dataStr.indexOf("#YT-EXT-CONDENSED-URL:BASE-URI=\"");
                    int end = dataStr.indexOf("\",PARAMS=");

                    String baseUri = dataStr.substring(start + 32, end);
                    if (dataStr.contains("PARAMS=\"sq,govp,dur\""))
                        baseUri += "/sq/";
                    else
                        baseUri += "/govp/";
                    String url = dataStr.substring(dataStr.indexOf("#EXTM3U"), dataStr.indexOf("#YT-EXT-CONDENSED-URL:BASE-URI"));
                    url += dataStr.substring(dataStr.indexOf("#EXT-X-VERSION"));
                    url = url.replace("s/", baseUri);
                    if (dataStr.contains("PARAMS=\"sq,govp,dur\""))
                        url = url.replace("/clen", "/govp/clen");
                    dataStr = url;
                }

                // The cache file is deleted and rewritten on every request; a write failure is
                // only printed, and the method carries on without the file.
                String	directory = getCacheDir().getAbsolutePath();
                File ytbFile = new File(directory+"/youtubevideo.m3u8");
                if(ytbFile.exists())
                    ytbFile.delete();
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(ytbFile));
                    bw.write(dataStr);
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // While youtubeState is 1 a playlist has already gone to playback, so this request
                // only refreshes the cache and returns 0. Only a playlist carrying the sq params
                // sets the state, so playlists without them continue on to playback each time.
                if (youtubeState == 1)
                    return 0;
                if (urlString.contains("PARAMS=\"sq,govp,dur\""))
                    youtubeState = 1;
                metadata = "object.item.airplayVideoItem";
                urlSource = directory + "/youtubemaster.m3u8";
            }
            else if(metadata.contains("object.item.airplayYouTubeAudioItem"))
            {
                // Same expansion as the video item, with goap in place of govp; this branch only
                // caches youtubeaudio.m3u8 for the master playlist to reference and starts
                // nothing.
                String dataStr = urlString;
                if (dataStr.contains("#YT-EXT-CONDENSED-URL:BASE-URI")){
                    int start = dataStr.indexOf("#YT-EXT-CONDENSED-URL:BASE-URI=\"");
                    int end = dataStr.indexOf("\",PARAMS=");

                    String baseUri = dataStr.substring(start + 32, end);
                    if (dataStr.contains("PARAMS=\"sq,goap,dur\""))
                        baseUri += "/sq/";
                    else
                        baseUri += "/goap/";
                    String url = dataStr.substring(dataStr.indexOf("#EXTM3U"), dataStr.indexOf("#YT-EXT-CONDENSED-URL:BASE-URI"));
                    url += dataStr.substring(dataStr.indexOf("#EXT-X-VERSION"));
                    url = url.replace("s/", baseUri);
                    if (dataStr.contains("PARAMS=\"sq,goap,dur\""))
                        url = url.replace("/clen", "/goap/clen");
                    dataStr = url;
                }
                String	directory = getCacheDir().getAbsolutePath();
                File ytbFile = new File(directory+"/youtubeaudio.m3u8");
                if(ytbFile.exists())
                    ytbFile.delete();
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(ytbFile));
                    bw.write(dataStr);
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 0;
            }
            else if(metadata.contains("object.item.airplayYouTubeMasterItem"))
            {
                // Writes youtubemaster.m3u8 after replacing the airplayYouTubeAudioPath and
                // airplayYouTubeVideoPath placeholders with the cached file paths, and resets
                // youtubeState so the next video item starts playback; no player starts here.
                youtubeState = 0;
                String dataStr = urlString;
                String	directory = getCacheDir().getAbsolutePath();
                String audioPath = directory+"/youtubeaudio.m3u8";
                String videoPath = directory+"/youtubevideo.m3u8";
                dataStr = dataStr.replace("airplayYouTubeAudioPath", audioPath);
                dataStr = dataStr.replace("airplayYouTubeVideoPath", videoPath);
                File ytbFile = new File(directory+"/youtubemaster.m3u8");
                if(ytbFile.exists())
                    ytbFile.delete();
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(ytbFile));
                    bw.write(dataStr);
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 0;
            }
            else if(metadata.contains("object.item.adbMirror"))
            {
                // Metadata tags are tested before file extensions, so a mirror request is never
                // classified by its URL suffix; the extension checks match only the lower- and
                // upper-case spellings listed.
                newMediaType = 7;
            }
            else if(metadata.contains("object.item.raopMirror"))
            {
                newMediaType = 6;
                // Three specific sender screen widths switch the display to scale type 1; any
                // other width keeps the 0 set above.
                if(metadata.contains("screenWidth=261") || metadata.contains("screenWidth=348") || metadata.contains("screenWidth=521"))
                {
                    DpsInfoStore.displayScaleType = 1;
                }
            }
            else if(metadata.contains("object.item.mirror"))
            {
                newMediaType = 5;
            }
            else if(metadata.contains("object.item.webItem"))
            {
                urlSource = "http://"+urlString;
                newMediaType = 4;
            }
            else if(urlString.endsWith(".txt")||urlString.endsWith(".TXT")||urlString.endsWith(".pdf")||urlString.endsWith(".PDF")||urlString.endsWith(".doc")||urlString.endsWith(".DOC")
                    ||urlString.endsWith(".docx")||urlString.endsWith(".DOCX")||urlString.endsWith(".ppt")||urlString.endsWith(".PPT")||urlString.endsWith(".pptx")||urlString.endsWith(".PPTX")
                    ||urlString.endsWith(".xls")||urlString.endsWith(".XLS") || urlString.endsWith(".xlsx")||urlString.endsWith(".XLSX") || metadata.contains("object.item.fileItem"))
            {
                newMediaType = 3;
            }
            else if(urlString.endsWith(".png")||urlString.endsWith(".PNG")||urlString.endsWith(".jpg")||urlString.endsWith(".JPG")||
                    urlString.endsWith(".jpeg")||urlString.endsWith(".JPEG")|urlString.endsWith(".bmp")||urlString.endsWith(".BMP") || metadata.contains("object.item.imageItem"))
            {
                newMediaType = 2;
            }
            else if(urlString.endsWith(".mp3")||urlString.endsWith(".MP3")||urlString.endsWith(".wav")||urlString.endsWith(".WAV") || metadata.contains("object.item.audioItem"))
            {
                newMediaType = 1;
            }
            // When a player is registered and no stop is pending, the player is kept only if both
            // the old and new types are audio or image (1 or 2); otherwise it is told to stop, and
            // isToStop is set even when the stop call fails. For example, an image after audio
            // reuses the player, while a video after audio stops it, and the video request is then
            // saved below.
            if(callback !=null && !isToStop)
            {
                if((mediaType == 1 || mediaType == 2) && (newMediaType == 1 || newMediaType==2))
                {
                    isToStop = false;
                }
                else
                {
                    try {
                        isToStop = true;
                        Log.i(DMRSER_STRING, "DMR to stop");
                        callback.stop(sessionId, socketFd, -1);
                    } catch (RemoteException re) {
                        isToStop = true;
                    }
                }
            }

            // Recorded before forwarding or launching, so the raopMirror wait loop and
            // removeDMRCallback see the new type.
            mediaType = newMediaType;

            try {
                // With a live player and no stop pending, the new source goes straight to it, and
                // any earlier saved request is discarded because this newer one replaces it.
                if(callback !=null && !isToStop) {
                    savedSessionId = null;
                    savedSocketFd = 0;
                    savedExtra = null;
                    mediaUrl = null;
                    savedMetadata = null;

                    Log.i(DMRSER_STRING, "DMR Service setDataSource urlSource=" + urlSource);
                    return callback.setDataSource(sessionId, socketFd, urlSource, metadata, extra);
                }
                else {
                    // No callback and no stop pending: the request is saved for addDMRCallback to
                    // replay, and the activity that will register that callback is started.
                    if(!isToStop)
                    {
                        savedSessionId = sessionId;
                        savedSocketFd = socketFd;
                        savedExtra = extra;
                        mediaUrl = urlSource;
                        savedMetadata = metadata;
                        Intent intent = new Intent();
                        if(7 == newMediaType) {
                            // adbMirror and raopMirror use the air_dps_player key, mirror uses
                            // mirror_dps_player, and all other types use dps_dlna_player;
                            // DpsPlayerDispenser returns the activity class for that key and type.
                            Class<?> pClass = DpsPlayerDispenser.Get("air_dps_player", newMediaType);
                            intent.setClass(getApplicationContext(), pClass);
                            intent.putExtra("client_para", mediaUrl);
                        }
                        else if(6 == newMediaType) {
                            Class<?> pClass = DpsPlayerDispenser.Get("air_dps_player",newMediaType);
                            intent.setClass(getApplicationContext(), pClass);
                            intent.putExtra("client_event_url", mediaUrl);
                            // Cleared before launch so the wait loop below counts only a
                            // registration made after this launch.
                            playerStarted = false;
                        }
                        else if(5 == newMediaType) {
                            Class<?> pClass = DpsPlayerDispenser.Get("mirror_dps_player", newMediaType);
                            intent.setClass(getApplicationContext(), pClass);
                            intent.putExtra("client_event_url", mediaUrl);
                        }
                        else if(3 == newMediaType ||4 == newMediaType)
                        {
                            // Documents and web items start no player when none is running; the
                            // request stays saved for a later callback.
                            return 0;
                        }
                       else{
                            // A dps_dlna_player launch is already under way, so this request only
                            // replaces the saved one that addDMRCallback will replay.
                            if(true==pendingHuaweiPicture )
                            {
                                Log.i(DMRSER_STRING, "wait to show huawei picture urlSource="+urlSource);
                                return 0;
                            }
                            Class<?> pClass = DpsPlayerDispenser.Get("dps_dlna_player", newMediaType);
                            intent.setClass(getApplicationContext(), pClass);
                            pendingHuaweiPicture = true;
                        }
                        intent.putExtra("dmr_media_type", newMediaType);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context rather than from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        Log.i(DMRSER_STRING, "DMR Service setDataSource startActivity");
                    }
                    else {
                        // A stop is pending, so only the latest request is kept; removeDMRCallback
                        // launches its player once the old one has unregistered.
                        savedSessionId = sessionId;
                        savedSocketFd = socketFd;
                        savedExtra = extra;
                        mediaUrl = urlSource;
                        savedMetadata = metadata;
                        Log.i(DMRSER_STRING, "DMR Service setDataSource do nothing, wait to stop");
                    }
                    if(6 == newMediaType) {
                        // Wait until the mirror player registers its callback, unless the media type changes meanwhile;
                        // a player that hasn't registered within 10 s has failed to start
                        int waited = 0;
                        // Polls every 50 ms, so the 10 s limit is 200 polls, and wait releases
                        // this observer's monitor so other observer calls can run meanwhile. If
                        // mediaType leaves 6 during the wait, the loop ends and 0 is returned; an
                        // interrupted wait returns -1. When the flag is seen, it is reset so the
                        // next mirror request waits again.
                        while(true) {
                            if(playerStarted==false) {
                                try {
                                    wait(50);
                                    Log.i(DMRSER_STRING, "DMR Service setDataSource to wait MyAirdpsPlayer activity start");
                                    if(6 == mediaType) {
                                        if((waited += 50) < 10000)
                                            continue;
                                        Log.e(DMRSER_STRING, "Fail to start Render");
                                        return -1;
                                    }
                                }
                                catch (Exception e) {
                                    Log.e(DMRSER_STRING, "Fail to start Render");
                                    return -1;
                                }
                            }
                            Log.i(DMRSER_STRING, "DMR Service setDataSource MyAirdpsPlayer activity start finish");
                            playerStarted = false;
                            break;
                        }

                    }
                    return 0;
                }
            } catch (RemoteException re) {
            }
            return -1;
        }

        /**
         * Returns the player's result, -1 if the remote call fails, and 0 when no player is
         * registered, so a play with nothing to control still reports success.
         */
        @Override
        public int		play(String sessionId, int socketFd, String extra)
        {
            try {
                if(callback !=null )
                    return callback.play(sessionId, socketFd, extra);
            } catch (RemoteException re) {
                return -1;
            }
            return 0;
        }
        /**
         * Unlike play, pause returns -1 both when no player is registered and when the remote call
         * fails.
         */
        @Override
        public int		pause(String sessionId, int socketFd)
        {
            try {
                if(callback !=null )
                    return callback.pause(sessionId, socketFd);
            } catch (RemoteException re) {
            }
            return -1;
        }
        /**
         * Reports 0 when there is no player or the call fails, so the sender cannot tell either
         * case from position 0.
         */
        @Override
        public int		getPosition(String sessionId, int socketFd)
        {
            try {
                if(callback !=null )
                    return callback.getPosition(sessionId,socketFd);
            } catch (RemoteException re) {
            }
            return 0;
        }
        /**
         * Scales the music stream to 0..100 with integer division: current 7 of max 15 gives 700 /
         * 15 = 46. Returns -1 until onCreate's task has fetched the audio manager.
         */
        @Override
        public int		getVolume(String sessionId, int socketFd, String extra)
        {
            if(audioManager==null)
                return -1;
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = currentVolume * 100 / maxVolume;
            Log.i(DMRSER_STRING, "DMR Service getVolume "+"currentVolume="+currentVolume+",volume="+volume);
            return volume;
        }
        /**
         * Maps vol from 0..100 back to stream steps, rounding down: 50 with max 15 gives 750 / 100
         * = 7. The level the system applied is read back into savedVolume so unmute returns to it.
         */
        @Override
        public int		setVolume(String sessionId, int socketFd, String extra, int vol)
        {
            if(audioManager==null)
                return -1;
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int streamVolume = maxVolume * vol /100;
            Log.i(DMRSER_STRING, "DMR Service setVolume"+vol+",vol="+streamVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            return 0;
        }
        /**
         * Reports the stored flag, not the stream level, so a volume change made elsewhere does
         * not show up as unmuted.
         */
        @Override
        public int		getMute(String sessionId, int socketFd, String extra)
        {
            Log.i(DMRSER_STRING, "DMR Service getMute "+"mMute="+muteState);
            return muteState;
        }
        /**
         * 1 drops the music stream to 0 and 0 restores savedVolume; any other value is stored and
         * reported by getMute but leaves the stream alone. Returns -1 before the audio manager is
         * available, without storing the flag.
         */
        @Override
        public int		setMute(String sessionId, int socketFd, String extra, int mute)
        {
            if(audioManager==null)
                return -1;
            Log.i(DMRSER_STRING, "DMR Service setMute"+mute);
            muteState=mute;
            if(1==mute)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            else if(mute==0)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            return 0;
        }
        /**
         * Forwards target and position unchanged; returns -1 when no player is registered or the
         * call fails.
         */
        @Override
        public int		seek(String sessionId, int socketFd, String target, int position)
        {
            Log.i("jsmith", "DMRService Seek mode=" + target + " seekTo=" + position);
            try {
                if(callback !=null )
                {
                    return callback.seek(sessionId, socketFd, target, position);
                }
            } catch (RemoteException re) {
            }
            return -1;

        }
        /**
         * Reason 97 is acknowledged with 0 and ignored. Otherwise a recorded RAOP connection is
         * disconnected, except when the stop comes on that same socket with reason 110. With a
         * player registered, isToStop is set before forwarding, so requests that arrive before the
         * player unregisters are saved for removeDMRCallback; with none, 0 is returned.
         */
        @Override
        public int		stop(String sessionId, int socketFd, int reason)
        {
            if(reason == 97)
                return 0;
            try {
                if(0<DpsInfoStore.raopSocketFd){
                    if(DpsInfoStore.raopSocketFd!=socketFd || reason!=110 )
                        RaopServer.toDisconnectClient(DpsInfoStore.raopSocketFd);
                }
                if(callback !=null )
                {
                    isToStop = true;
                    Log.i(DMRSER_STRING, "DMR Service stop");
                    return callback.stop(sessionId, socketFd, reason);
                }
            } catch (RemoteException re) {
                return -1;
            }
            return 0;
        }
        /**
         * Actions matched by exact name are answered here. Pointer, key and video-size events go
         * to the player and return "" whatever the player answers, or null if the call fails. Port
         * and config queries are answered from DpsInfoStore or fixed text without a player.
         */
        @Override
        public String		setGeneralAction(String sessionId, int socketFd, String actionName,
                                             String paramString)
        {
            if(actionName.compareTo("VirtualEvent_XWBrowser_setPointerSync") == 0 ||
                    actionName.compareTo("VirtualEvent_XWBrowser_setKeyEvent") == 0 ||
                    actionName.compareTo("Event_MirrorPlayer_setVideoSizeChange") == 0)
            {
                try {
                    if(callback !=null )
                    {
                        callback.setGeneralAction(sessionId, socketFd, actionName, paramString);
                    }
                } catch (RemoteException re) {
                    return null;
                }
                return "";
            }
            else if(actionName.compareTo("Mirror_GetMirrorPort") == 0)
            {
                return "MirrorPort="+ DpsInfoStore.mirrorPort;
            }
            else if(actionName.compareTo("Mirror_GetRaoprPort") == 0)
            {
                return "raopPort="+ DpsInfoStore.raopPort;
            }
            else if(actionName.compareTo("AirPlay_GetAirPlayPort") == 0)
            {
                return "airplayPort="+ DpsInfoStore.airplayPort;
            }
            else if(actionName.compareTo("MYOUPlayer_getMediaRenderConfig") == 0)
            {
                return "systemType=Android&isSupoortSeedPlay=true&DpsadbMirror=true";
            }
            else if(actionName.compareTo("Mirror_SetMultiScreenRaopSocketFd") == 0)
            {
                // Records the caller's socket as the RAOP connection that setDataSource and stop
                // compare against.
                DpsInfoStore.raopSocketFd = socketFd;
                return "";
            }
            else if(actionName.compareTo("query_dmr_info_cfg") == 0) {
                // Returns a DmrInfo as JSON when getiSupportGA() is true, and "{}" when it is
                // false or the conversion throws.
                String jsonStr ="{}";
                try {
                    if (DpsInfoStore.getDpsAppNetInfo().getiSupportGA()) {
                        DmrInfo dmrInfo = new DmrInfo();
                        jsonStr = JsonConvert.toJson(dmrInfo);
                    }
                }
                catch (Exception e){

                }
                return jsonStr;
            }

            // Any other action is first published on the event bus when getiSupportGA() is true
            // and then forwarded to the player as well. The reply is the player's answer, "" after
            // a failed call, or "StatusCode=" when no player is registered.
            if (DpsInfoStore.getDpsAppNetInfo().getiSupportGA()){
                RxEventBus.of().emit(new DpsActionRequest(sessionId, socketFd, actionName, paramString) );
            }
            else WozLogger.e("不支持dps://action");

            try {
                if(callback !=null )
                    return callback.setGeneralAction(sessionId, socketFd, actionName, paramString);
            } catch (RemoteException re) {
                re.printStackTrace();
                WozLogger.e(re.getMessage());
                return "";
            }
            return "StatusCode="+"";
        }
        /**
         * Forwards without reading the player's answer and returns "" whether or not a player is
         * registered or the call succeeds.
         */
        @Override
        public String		setDpsAction(String sessionId, int socketFd, String actionName,
                                         String paramString)
        {
            try {
                if(callback !=null )
                    callback.setDpsAction(sessionId, socketFd, actionName, paramString);
            } catch (RemoteException re) {
            }
            return "";
        }

    }

    /**
     * Binder that clients reach through onBind. It starts and stops the native renderer, lets
     * player activities register the IDMRCallback that the observer forwards to, and persists
     * renderer settings in the GarnelorServer preferences.
     */
    private class IDMRServiceImpl extends IDMRService.Stub{

        @Override
        public void sendBroadcast(int event) throws RemoteException {

        }
        /**
         * The observer is registered first, then the name, authorization token and device info are
         * set, and native_dmrStart runs last so the renderer comes up with them. A non-zero rc
         * unregisters the observer again, posts a toast to the main looper because this can run on
         * the io thread, and emits StartDlnaState(false); rc 0 emits success. Stopping halts the
         * renderer before unregistering the observer.
         */
        @Override
        public void start_stop_DMR(boolean isStart) {

            if(isStart) {
                if(observer==null) {
                    observer = new DMRObserver();
                    native_dmr_add_remove_DMRObserver(observer, true);
                }
                Context context = getApplicationContext();
                SharedPreferences preferences = null;
                if(context!=null)
                    preferences = context.getSharedPreferences("GarnelorServer", MODE_PRIVATE);
                String renderNameString = null;
                // With no stored name the default My Media Renderer is used; the name stays null,
                // and native_dmrSetName is skipped, only if the preferences could not be opened.
                if(preferences!=null)
                    renderNameString = preferences.getString(DMR_NAME_KEY, DMR_NAME_VALUE);
                renderFriendlyName = renderNameString;
                Log.i(DMRSER_STRING, "DMR Service start_stop_DMR renderNameString="+renderNameString);
                if(renderNameString!=null)
                    native_dmrSetName(renderFriendlyName);
                SetAuthorizationToken();
                String dmrUuidKeyString = null;
                // The stored unique device name, or "" when none has been saved, is passed along
                // with the app ID, device ID and auth mode from DpsInfoStore.
                if(preferences!=null)
                    dmrUuidKeyString=	preferences.getString(DMR_UUID_KEY, "");
                native_dmrSetInfo(DpsInfoStore.getAppID(), DpsInfoStore.getDeviceID(), dmrUuidKeyString, DpsInfoStore.getAuthMode());
                int rc = native_dmrStart(DpsInfoStore.getHostIp(), DpsInfoStore.getPort());
                if(rc!=0)
                {
                    if(observer !=null) {
                        native_dmr_add_remove_DMRObserver(observer, false);
                        observer = null;
                    }
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "DMR start fail! "+rc, Toast.LENGTH_SHORT).show());
                    RxEventBus.of().emit(new StartDlnaState(false, "DMR start fail! "+rc));
                }
                else RxEventBus.of().emit(new StartDlnaState(true, "DMR start success !!!"));

                Log.i(DMRSER_STRING, "DMR Service dmrStart rc="+rc);
            }
            else {
                native_dmrStop();
                if(observer !=null) {
                    native_dmr_add_remove_DMRObserver(observer, false);
                    observer = null;
                }
            }
        }
        /**
         * A null callback is ignored. Registering sets playerStarted when mediaType is 6, which
         * releases the wait loop in setDataSource, and replays any saved request to the new player
         * before clearing the saved fields and pendingHuaweiPicture. A RemoteException from the
         * replay goes back to the binder caller and leaves the saved fields in place.
         */
        @Override
        public void addDMRCallback(IDMRCallback dmrCallback) throws RemoteException {
            if(dmrCallback !=null) {
                callback = dmrCallback;
                if(6==mediaType)
                    playerStarted = true;
                if(mediaUrl != null)
                {
                    Log.i(DMRSER_STRING, "DMR Service addDMRCallback, setDataSource mMediaurl="+mediaUrl);
                    callback.setDataSource(savedSessionId, savedSocketFd, mediaUrl, savedMetadata, savedExtra);
                    mediaUrl = null;
                    savedSessionId = null;
                    savedSocketFd = 0;
                    savedExtra = null;
                    pendingHuaweiPicture = false;
                }
                Log.i(DMRSER_STRING, "DMR Service addDMRCallback");
            }
        }
        /**
         * Runs when a player leaves and clears all per-player flags. If a stop was pending and a
         * request was saved meanwhile, a player for the saved mediaType is launched now, using the
         * same choices as setDataSource; documents and web items (3 and 4) launch nothing.
         * Otherwise isToStop is just cleared. The saved request stays in place for addDMRCallback
         * to replay.
         */
        @Override
        public void removeDMRCallback(IDMRCallback dmrCallback) {
            youtubeState = 0;
            pendingHuaweiPicture = false;
            playerStarted = false;
            callback = null;
            Log.i(DMRSER_STRING, "DMR Service removeDMRCallback"
                    +",isToStop="+isToStop+" ,mMediaType="+mediaType+" ,mMediaurl="+mediaUrl);
            if(true == isToStop && mediaUrl != null){
                isToStop = false;
            Intent intent = new Intent();
            if(7 == mediaType) {
                Class<?> pClass = DpsPlayerDispenser.Get("air_dps_player", mediaType);
                intent.setClass(getApplicationContext(), pClass);
                intent.putExtra("client_para", mediaUrl);
            }
            else if(6 == mediaType) {
                Class<?> pClass = DpsPlayerDispenser.Get("air_dps_player", mediaType);
                intent.setClass(getApplicationContext(), pClass);
                intent.putExtra("client_event_url", mediaUrl);
            }
            else if(5 == mediaType) {
                Class<?> pClass = DpsPlayerDispenser.Get("mirror_dps_player", mediaType);
                intent.setClass(getApplicationContext(), pClass);
                intent.putExtra("client_event_url", mediaUrl);
            }
            else if(3 == mediaType ||4 == mediaType)
            {
                return;
            }
            else{
                Class<?> pClass = DpsPlayerDispenser.Get("dps_dlna_player", mediaType);
                intent.setClass(getApplicationContext(), pClass);
                pendingHuaweiPicture = true;
            }
            intent.putExtra("dmr_media_type", mediaType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.i(DMRSER_STRING, "DMR Service removeDMRCallback, startActivity");
            }
            else {
                isToStop = false;
                Log.i(DMRSER_STRING, "DMR Service removeDMRCallback, isToStop set to false");
            }
        }
        @Override
        public String  getRenderFriendlyName() {
            // Holds the name loaded at the last start or set since; it is null before the first
            // start.
            return renderFriendlyName;
        }
        @Override
        public int setRenderFriendlyName(String friendlyName, boolean restartRender) {
            Log.i(DMRSER_STRING, "DMR Service setRenderFriendlyName name="+friendlyName);
            if(friendlyName==null)
                return -1;
            if(renderFriendlyName.equals(friendlyName))
                return 0;
            renderFriendlyName = friendlyName;
            Context context = getApplicationContext();
            SharedPreferences preferences = null;
            SharedPreferences.Editor editor = null;
            if(context!=null)
                preferences = context.getSharedPreferences("GarnelorServer", MODE_PRIVATE);
            if(preferences!=null)
                editor = preferences.edit();
            if(editor!=null) {
                editor.putString(DMR_NAME_KEY, renderFriendlyName);
                editor.commit();
            }
            Log.i(DMRSER_STRING, "DMR Service setRenderFriendlyName renderNameString="+renderFriendlyName);
            native_dmrSetName(renderFriendlyName);
            if(restartRender) {
                start_stop_DMR(false);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                start_stop_DMR(true);
            }
            return 0;
        }
        /**
         * Passes the stored authorization token to the native renderer: "" when none is saved, and
         * null only if the preferences could not be opened.
         */
        public void SetAuthorizationToken() {
            Context context = getApplicationContext();
            SharedPreferences preferences = null;
            if(context!=null)
                preferences = context.getSharedPreferences("GarnelorServer", MODE_PRIVATE);
            String authStr = null;
            if(preferences!=null)
                authStr = preferences.getString(DMR_AUTH_KEY, "");
            native_dmrSetAuthorizationToken(authStr);
        }

        @Override
        public int setRenderStatus(RenderStatus status) {
            // Hands the status to the native renderer; the method returns 0 in every case.
            native_dmr_sendRenderStatus(status);
            return 0;
        }

        @Override
        public boolean setAutoStartup(boolean auto) {
            autoStartup = auto;
            Context context = getApplicationContext();
            SharedPreferences preferences = null;
            SharedPreferences.Editor editor = null;
            if(context!=null)
                preferences = context.getSharedPreferences("GarnelorServer", MODE_PRIVATE);
            if(preferences!=null)
                editor = preferences.edit();
            if(editor!=null) {
                editor.putBoolean(DMR_AUTOSTART_KEY, auto);
                editor.commit();
            }
            return auto;
        }

    }

    /**
     * Commands that the native renderer calls on the registered observer; each method receives the
     * session ID and socket descriptor of the remote request.
     */
    private interface IDMRObserver {
        int getMute(String sessionId, int socketFd, String extra);

        int getPosition(String sessionId, int socketFd);

        int getVolume(String sessionId, int socketFd, String extra);

        int pause(String sessionId, int socketFd);

        int play(String sessionId, int socketFd, String extra);

        int seek(String sessionId, int socketFd, String target, int position);

        int setDataSource(String sessionId, int socketFd, String urlString, String metadata, String extra);

        String setDpsAction(String sessionId, int socketFd, String actionName, String paramString);

        String setGeneralAction(String sessionId, int socketFd, String actionName, String paramString);

        int setMute(String sessionId, int socketFd, String extra, int mute);

        int setVolume(String sessionId, int socketFd, String extra, int vol);

        int stop(String sessionId, int socketFd, int reason);
    }

    /**
     * Native renderer entry points; start_stop_DMR calls them in the order the renderer needs.
     */
    private native void native_dmrSetInfo(String appID, String hostId, String nameUUID, int authMode);
	private native int native_dmrSetAuthorization(String accessToken, int authorize);
    private native int native_dmrStart(String hostIP, int dmrPort);
    private native int native_dmrStop();
    private native void native_dmrSetAuthorizationToken(String authToken);
    private native void native_dmr_add_remove_DMRObserver(IDMRObserver observer, boolean isAdd);
    private native void native_dmrSetName(String friendlyName);
    private native void native_dmr_sendRenderStatus(RenderStatus status);
}
