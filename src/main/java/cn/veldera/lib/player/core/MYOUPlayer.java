/*
 * Implements the player interface as a process-wide singleton that starts and stops a DLNA media
 * renderer, optional RAOP/AirPlay servers and mDNS announcements. StartService stores the config
 * and, when subscribed, runs a cloud check, records the returned app info and device data in
 * DpsInfoStore, picks ports, builds the auth token, starts DMRService and, if enabled, the RAOP
 * server on a background thread. The QR URL, presentation URL and screen code are derived from
 * values stored there during startup, so they are meaningful only afterwards. Close undoes the
 * startup steps, and nonSafe exposes the stored cloud info, with a placeholder before startup.
 */
package cn.veldera.lib.player.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.veldera.lib.IDps.IDpsPlayer;
import cn.veldera.lib.IDps.INonSafe;
import cn.veldera.lib.IDps.VNonSafe;
import cn.veldera.lib.wozapi.CheckStrategy;
import cn.veldera.lib.wozapi.DSCHttpClient;
import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;
import cn.veldera.lib.wozkit.Logger.DiskLogAdapter;
import cn.veldera.lib.wozkit.Logger.LogcatLogAdapter;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.lib.wozkit.info.DeviceInfo;
import cn.veldera.lib.wozkit.info.DpsAppConst;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.DpsPlayerDispenser;
import cn.veldera.player.base.RxEventBus;
import cn.veldera.player.base.evmsg.StartDlnaState;
import cn.veldera.player.iDps.IMirrorDataListener;
import cn.veldera.player.iDps.iDRenderKit;

import com.mirolix.airdps.DNSNotify;
import com.mirolix.airdps.RaopServer;
import com.garnelor.dlna.service.DMRService;
import com.garnelor.dlna.service.IDMRService;
import com.garnelor.dlna.videorender.MyAirdpsPlayer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.UUID;

public class MYOUPlayer implements IDpsPlayer,INonSafe {
    /**
     * Singleton created by of(); nonSafe casts it back to INonSafe.
     */
    public static IDpsPlayer _myouPlayer = null;
    /**
     * Static startup flag, set true once StartService finishes its setup and reset by Close;
     * several getters log an error while it is false.
     */
    public static boolean bAlreadyStart = false;
    public Context context = null;
    public DSCHttpClient client = null;

    public RaopServer raopServer;
    public DNSNotify dnsNotify;

    public String friendlyName = null;
    /**
     * Written from ServiceConnection callbacks, hence volatile.
     */
    public volatile IDMRService dmrService = null;

    public String notStartedMessage = "DLNA服务未启动，请先使用StartService启动";
    // 缓存启动配置
    public StartUpCfg startUpCfg = new StartUpCfg();

    // 云端获取的应用信息
    public IDpsAppNetInfo _dpsAppNetInfo = null;
    //拓展渲染库
    public iDRenderKit dRenderKit = null;


    /**
     * Returns a fresh placeholder until of() has created the player; the cast holds because of()
     * only stores a MYOUPlayer.
     */
    public static INonSafe nonSafe() {
        if(_myouPlayer == null) {
            return new VNonSafe();
        }
        return (INonSafe)_myouPlayer;
    }

    /**
     * Lazily creates the single player; the context from the first call is kept and contexts
     * passed later are ignored.
     */
    public static IDpsPlayer of(final Context context) {
        if(_myouPlayer == null) {
            _myouPlayer = new MYOUPlayer(context);
        }
        return _myouPlayer;
    }

    /**
     * Only builds the HTTP client and the RAOP and mDNS helpers; nothing is started until
     * StartService.
     */
    public MYOUPlayer(Context context) {
        this.context = context;
        this.client = new DSCHttpClient(this.context);
        raopServer = new RaopServer();
        dnsNotify = new DNSNotify();
    }

    @Override
    public void Close() {
        // Cleared so IsStartUp and the URL getters treat the player as stopped.
        bAlreadyStart = false;
        //关闭认证客户端服务
        if(client != null) {
            this.client.Shutdown();
        }
        //关闭DMR渲染服务
        context.stopService(new Intent(context,DMRService.class));
        // Reads the airplay flag of the current config, so the RAOP server and mDNS are stopped
        // only when that config has it enabled.
        if(startUpCfg.IsSupportAirplay){
            dnsNotify.stop();
            raopServer.stopServer();
        }

    }

    @Override
    public String GetPresentationUrl() {
        // Only logs when not started; the URL is still built from whatever DpsInfoStore holds.
        if (bAlreadyStart == false){
            WozLogger.e(notStartedMessage);
        }
        return "http://" + DpsInfoStore.getHostIp() + ":" + DpsInfoStore.getPort() + "/d/"
                + DpsInfoStore.getAuthorizationToken(context).substring(0, 6) + ".html";
    }

    @Override
    public String GetQrUrl() {
        if (bAlreadyStart == false){
            WozLogger.e(notStartedMessage);
            // Unlike the other getters, returns a message string instead of a URL when not
            // started.
            return "SDK未启动";
        }
        if (bAlreadyStart == false){
            WozLogger.e(notStartedMessage);
        }
        String token = DpsInfoStore.getAuthorizationToken(context);
        String name = DpsInfoStore.getMediaRenderName(context);
        AppInfo appInfo = new AppInfo(context);
        // Only the render name is URI-encoded; the token and app id are inserted as they are.
        String paramvalues = "token=" + token + "&appid=" + appInfo.getAppId() + "&name=" + Uri.encode(name);
        return "http://conn.screencast.example/remotev2?" +  paramvalues;
    }

    @Override
    public Observable<String> GetScreenCode() {
       // The code type in the start config decides, in createScreenCode, whether the cloud client
       // is asked for a code.
       return createScreenCode(startUpCfg.ScreenCodeType);
    }

    @Override
    public boolean IsStartUp(){
        return bAlreadyStart;
    }


    @Override
    public boolean IsUseDRender() {
        return dRenderKit != null;
    }

    @Override
    public Observable<Boolean> StartService(StartUpCfg cfg) {
        // LoggerType 1 sends logs to logcat, and any other value sends them to disk.
        WozLogger.isDebug = cfg.IsShowLogger;
        WozLogger.clearLogAdapters();
        if(cfg.LoggerType == 1){
            WozLogger.addLogAdapter(new LogcatLogAdapter());
        } else {
            WozLogger.addLogAdapter(new DiskLogAdapter());
        }
        // App id and auth type override the constants only when non-empty, while the secret is
        // always written, even when empty.
        if(!TextUtils.isEmpty(cfg.AppId)){
            DpsAppConst.setAppId(cfg.AppId);
        }
        if(!TextUtils.isEmpty(cfg.AuthType)){
            DpsAppConst.setMacType(cfg.AuthType);
        }
        DpsAppConst.setSecret(cfg.AppSecret);
        // Replaces the current config, so values set earlier through setEnableAirplay or
        // setEnablemDNS are dropped unless cfg carries them.
        this.startUpCfg = cfg;

        if (WozLogger.isDebug){
            DeviceInfo deviceInfo = new DeviceInfo(context);
            String id = deviceInfo.Id();
            // Logs only the part of the device id before the first '#'.
            WozLogger.i("MAC : " + id.split("#")[0]);
        }

        DpsInfoStore.useNetwork = cfg.useNetwork;
        // The Observable is cold: the cloud check and the startup steps run only on subscription,
        // and each subscription repeats the check.
        return Observable.create(emitter -> {
            try{
                CheckStrategy strategy = new CheckStrategy();
                // The check runs on the IO scheduler and its result is handled on the main thread,
                // where the services are started.
                strategy.RxCheck(context, cfg.AppSecret, 1, 1,533, false, 0)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dpsAppNetInfo1 -> {
                            //收到dmr启动事件
                                    RxEventBus.of().on(StartDlnaState.class, state -> {
                                                // This listener is registered before DMRService is
                                                // started below, so it is already in place when a
                                                // start event is posted; success emits true and
                                                // completes, failure errors with the event's
                                                // message.
                                                if(state.state){
                                                    emitter.onNext(true);
                                                    emitter.onComplete();
                                                } else {
                                                    emitter.onError(new Exception(state.msg));
                                                }
                                                //只接收一次DMR启动事件
                                                RxEventBus.of().un(StartDlnaState.class);
                                    });
                            // flag becomes true after a fresh setup, or when the player had
                            // already started and setup is skipped; it stays false only when the
                            // check returned null, which ends in an error below.
                            boolean flag = false;
                            if(dpsAppNetInfo1 != null) {
                                if (bAlreadyStart == false) {
                                    _dpsAppNetInfo = dpsAppNetInfo1;
                                    try {
                                        DpsInfoStore.setDpsAppNetInfo(dpsAppNetInfo1);
                                    } catch(Exception e){}
                                    if(dRenderKit != null) {
                                        DpsPlayerDispenser.init(context,dRenderKit.getMap());
                                    } else {
                                        DpsPlayerDispenser.init(context,new HashMap<>());
                                    }
                                    // A name from the config wins; otherwise the cloud alias, or a
                                    // fixed prefix, gets a random suffix from 100 to 999, since
                                    // Math.random()*900+100 truncates to that range.
                                    if(TextUtils.isEmpty(startUpCfg.PlayerName)){
                                        if(TextUtils.isEmpty(dpsAppNetInfo1.getAlias())){
                                            startUpCfg.PlayerName = "云屏TV-" + (int)(Math.random()*900+100);
                                        } else {
                                            startUpCfg.PlayerName = dpsAppNetInfo1.getAlias() + "-" + (int) (Math.random() * 900 + 100);
                                        }
                                    }
                                    String deviceName = startUpCfg.PlayerName;
                                    DpsInfoStore.setMediaRenderName(context,deviceName);
                                    AppInfo appInfo = new AppInfo(context);
                                    DpsInfoStore.setAppID(appInfo.getAppId());
                                    // 获取设备编号
                                    DeviceInfo deviceInfo = new DeviceInfo(context);
                                    DpsInfoStore.setDeviceID(deviceInfo.Id());

                                    IpHelper ipHelper = new IpHelper();
                                    // The DLNA port is the first free dynamic port; the mirror
                                    // port is one above the result of a second probe.
                                    DpsInfoStore.setPort(ipHelper.GetFreePort());
                                    DpsInfoStore.mirrorPort = ipHelper.GetFreePort() + 1;
                                    // 令牌: 8位随机串 + 应用id + 版本号 + 端口 + ip地址(十六进制)
                                    long id = dpsAppNetInfo1.getId();
                                    String tokenStr = UUID.randomUUID().toString().substring(0,8) + padLeft("" + Long.toHexString(id),11) + padLeft(Integer.toHexString(533),4) +  padLeft(Integer.toHexString(DpsInfoStore.getPort()),5);
                                    // Expects a dotted IPv4 host address, and each part is parsed
                                    // as a decimal number.
                                    String[] ip = DpsInfoStore.getHostIp().split("\\.");
                                    String addr = "";
                                    for(int i = 0; i < ip.length; i++){
                                        addr += padLeft(Integer.toHexString(Integer.parseInt(ip[i])),2);
                                    }
                                    tokenStr += addr;
                                    // The render UUID is a separate random UUID, unrelated to the
                                    // token prefix.
                                    String uuid = UUID.randomUUID().toString();
                                    DpsInfoStore.setAuthorizationToken(context, tokenStr);
                                    DpsInfoStore.setMediaRenderUUID(context,  uuid);

                                    context.startService(new Intent(context, DMRService.class));
                                    DpsInfoStore.setDMSClass(DMRService.class);
                                    context.getSystemService(Context.NSD_SERVICE);

                                    // AirPlay setup runs on a separate thread, off the main thread
                                    // where this callback runs.
                                    if(startUpCfg.IsSupportAirplay){
                                        new Thread(){
                                            @Override
                                            public void run() {
                                                try{
                                                    dnsNotify.setDeviceName(DpsInfoStore.getMediaRenderName(context));
                                                    raopServer.startServer();
                                                    int raop_port = raopServer.getPort();

                                                    // A port of 0 is treated as a failed start; the
                                                    // toast is posted to the main looper because this
                                                    // plain thread has no looper.
                                                    if(raop_port == 0){
                                                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "启动raop服务失败", Toast.LENGTH_SHORT).show());
                                                    } else {
                                                        // mDNS registration happens only for a server that
                                                        // started and only when mDNS is enabled.
                                                        if(true == startUpCfg.IsSupportmDNS){
                                                            dnsNotify.registerRaop(raop_port);
                                                        }

                                                    }
                                                    int airplay_port = raopServer.getAirPort();

                                                    if(airplay_port == 0) {
                                                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "启动airplay服务失败", Toast.LENGTH_SHORT).show());
                                                    }else {
                                                        if(true == startUpCfg.IsSupportmDNS) {
                                                            dnsNotify.registerAirplay(airplay_port);
                                                        }
                                                    }
                                                    // Ports are stored even when 0, so the port getters
                                                    // return 0 after a failure and also before this
                                                    // thread finishes.
                                                    DpsInfoStore.raopPort = raop_port;
                                                    DpsInfoStore.airplayPort = airplay_port;
                                                } catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.start();
                                    }

                                    // Set without waiting for the AirPlay thread, so IsStartUp can
                                    // be true while RAOP is still starting.
                                    bAlreadyStart = true;
                                    // 如果服务端获取到的信息中，具备播放地址，则播放
                                    if(!_dpsAppNetInfo.getisExtenRender() && !TextUtils.isEmpty(dpsAppNetInfo1.getVideoUrl())){
                                        // Reached only without the extended renderer and with a
                                        // cloud video URL; the generic DLNA player is opened on
                                        // that URL as media type 0, and FLAG_ACTIVITY_NEW_TASK is
                                        // needed because the context is not required to be an
                                        // Activity.
                                        Intent intent = new Intent();
                                        intent.setClass(context, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer,0));
                                        intent.putExtra("dps_service_starting_url",dpsAppNetInfo1.getVideoUrl());
                                        intent.putExtra("dmr_media_type", 0);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                }
                                flag = bAlreadyStart;
                            }

                            if(!flag) {
                                //通知注册失败
                                emitter.onError(new Exception("参数错误"));
                            }
                        }, ex -> emitter.onError(ex));
            } catch (Exception e){
                // Errors thrown while setting up the check go to the subscriber instead of
                // escaping.
                emitter.onError(e);
            }
        });
    }

    @Override
    public IDpsAppNetInfo get() {
        // Placeholder info is returned until the cloud check has stored real info.
        if(_dpsAppNetInfo == null) {
            return new VNonSafe().get();
        }
        return _dpsAppNetInfo;
    }

    @Override
    public String getIp() {
        return DpsInfoStore.getHostIp();
    }

    @Override
    public String getSDKVersion() {
        // Fixed version string, independent of the start config.
        return "5.3.4";
    }

    @Override
    public StartUpCfg getStartUpCfg() {
        return this.startUpCfg;
    }

    @Override
    public String getMediaRenderName() {
        return DpsInfoStore.getMediaRenderName(context);
    }

    @Override
    public int getDLNAPort() {
        return DpsInfoStore.getPort();
    }

    @Override
    public int getRaopPort() {
        return DpsInfoStore.raopPort;
    }

    @Override
    public int getAirplayPort() {
        return DpsInfoStore.airplayPort;
    }

    @Override
    public String getMediaRenderUUID() {
        // Only logs when not started; the stored UUID is returned anyway.
        if (bAlreadyStart == false){
            WozLogger.e(notStartedMessage);
        }
        return DpsInfoStore.getMediaRenderUUID(context);
    }

    @Override
    public void setDecoderType(int ijkplayerDecoderType){
        DpsInfoStore.ijkplayerDecoderType = ijkplayerDecoderType;
    }

    @Override
    public void setEnableAirplay(boolean enable) {
        // Writes into the current config object, which StartService replaces with its argument.
        startUpCfg.IsSupportAirplay = enable;
    }

    @Override
    public void setEnablemDNS(boolean enable) {
        startUpCfg.IsSupportmDNS = enable;
    }


    @Override
    public void setAuthMode(int mode) {
        DpsInfoStore.setAuthMode(mode);
    }

    @Override
    public void setMirrorDataListener(IMirrorDataListener listener) {
        // Reads the cloud info directly, so it must be called after StartService has stored it;
        // the listener is passed on only for the extended renderer.
        if (_dpsAppNetInfo.getisExtenRender()) {
            raopServer.setMirrorDataListener(listener);
        }
    }


    @Override
    public void setMusicBackground(int backgroundResourceid){
        if(dRenderKit != null){
            dRenderKit.setMusicBackground(backgroundResourceid);
        }
    }

    @Override
    public void setRenderPlayerStop(int raopFd) {
        //只有拓展播放器或指定应用时才作用
        String appId = new AppInfo(context).getAppId();
        // Acts only for the extended renderer or for that specific app id, and also needs stored
        // cloud info because _dpsAppNetInfo is read directly.
        if(_dpsAppNetInfo.getisExtenRender() || appId.compareTo("YOUR_APP_ID") == 0){
            // With a player handler set, the stored RAOP client is disconnected and the player is
            // sent a stop message.
            if(DpsInfoStore.handler != null){
                RaopServer.toDisconnectClient(DpsInfoStore.raopSocketFd);
                DpsInfoStore.handler.sendEmptyMessage(MyAirdpsPlayer.MSG_VIDEO_STOP);
            }
             // The given descriptor is disconnected separately, and only when it is positive.
             if(raopFd > 0){
                 RaopServer.toDisconnectClient(raopFd);
             }
        }
    }

    @Override
    public IDpsPlayer useDRender() {
        try{
            // Loads the optional renderer module by name; if it is absent, only an error is
            // logged, dRenderKit stays null and this is still returned so a builder chain
            // continues.
            dRenderKit = (iDRenderKit) Class.forName("cn.veldera.drender.dRenderKit").newInstance();
            dRenderKit.load();
        } catch (IllegalAccessException e){
            WozLogger.e("未引入dRender模块");
        } catch (InstantiationException e){
            WozLogger.e("未引入dRender模块");
        } catch (ClassNotFoundException e){
            WozLogger.e("未引入dRender模块");
        }

        return this;
    }

    /**
     * Left-pads with zeros up to len and never truncates, e.g. 215 with len 4 gives 0215, while
     * abcdef with len 4 stays abcdef.
     */
    public final String padLeft(String org, int len){
        if(org.length() >= len){
            return org;
        }

        int count = len - org.length();
        String padding = "";
        for(int i = 0; i < count; i++){
            padding += "0";
        }

        return padding + org;
    }

    /**
     * Encodes host IP and port as a lowercase code: the blocks 10/8, 172.16/12 and 192.168/16 are
     * laid end to end with 17 slots per address for the port offset from 49152, and the number is
     * written in base 26 with a as 0; codes stay distinct per address only while that offset is
     * below 17.
     */
    public final Observable<String> createScreenCode(final int networkModule){
        String result;
        String hostIp = DpsInfoStore.getHostIp();
        String hostAddrinDecimal = hostIp;
        int port = DpsInfoStore.getPort();

        // With no host IP, the code is six dashes.
        if(null == hostAddrinDecimal) {
            result = "------";
        } else {
            int iresult = -1;

            // Splits the dotted address into four decimal octets.
            int ips1 = Integer.parseInt(hostAddrinDecimal.substring(0, hostAddrinDecimal.indexOf(".")));
            hostAddrinDecimal = hostAddrinDecimal.substring(hostAddrinDecimal.indexOf(".") + 1);
            int ips2 = Integer.parseInt(hostAddrinDecimal.substring(0, hostAddrinDecimal.indexOf(".")));
            hostAddrinDecimal = hostAddrinDecimal.substring(hostAddrinDecimal.indexOf(".") + 1);
            int ips3 = Integer.parseInt(hostAddrinDecimal.substring(0, hostAddrinDecimal.indexOf(".")));
            hostAddrinDecimal = hostAddrinDecimal.substring(hostAddrinDecimal.indexOf(".") + 1);
            int ips4 = Integer.parseInt(hostAddrinDecimal);

            switch (ips1) {
                case 10:
                    iresult = (ips2 * 256 * 256 + ips3 * 256 + ips4) * 17 + port - 49152;
                    break;

                case 172:
                    if (ips2 >= 16 && ips2 <= 31) {
                        // 172.16/12 starts right after 10/8, at 16777216*17, and spans 16*65536*17
                        // values.
                        iresult = 285212672 + (ips2 - 16) * 256 * 256 * 17 + (ips3 * 256 + ips4) * 17 + port - 49152;
                    }

                    break;

                case 192:
                    if (ips2 == 168) {
                        // 192.168/16 starts at 303038464, right after 172.16/12, and ends at
                        // 304152575, the limit checked below.
                        iresult = 303038464 + ips3 * 256 * 17 + ips4 * 17 + port - 49152;
                    }

                    break;
            }

            String abc = "abcdefghijklmnopqrstuvwxyz";
            result = "";
            //0-304152575 分配ip地址空间
            if (iresult < 0 || iresult > 304152575) {
                // Other prefixes leave iresult at -1 and give xxxxxx, as does any value outside
                // the combined range.
                result = "xxxxxx";
            } else {
                if(iresult == 0) {
                    // 0 is encoded as a single a.
                    result +=  abc.charAt(0);
                } else {
                    // Builds the base-26 digits from the lowest up by prepending; 34 gives 34 % 26
                    // = 8 (i) and then (34 - 8) / 26 = 1 (b), so bi.
                    while (iresult > 0) {
                        if(iresult < 26) {
                            result = abc.charAt(iresult) + result;
                            iresult = 0;
                        } else {
                            int newR = iresult % 26;
                            result = abc.charAt(newR) + result;
                            iresult =  (iresult - newR) / 26;
                        }
                    }
                }
            }
        }
        final String finalResult = result;
        return Observable.create(emitter -> {
            // Only module type 1 with a client asks the cloud client for its code; on error, and
            // in every other case, the locally computed code is emitted.
            if(networkModule == 1) {
                if(client != null) {
                    client.StartUp(getMediaRenderName(),hostIp, Integer.toString(port))
                            .subscribe(linkInfo -> {
                                    emitter.onNext(linkInfo.pjCode);
                                    emitter.onComplete();
                            }, error ->{
                                emitter.onNext(finalResult);
                                emitter.onComplete();
                            });
                } else {
                    emitter.onNext(finalResult);
                    emitter.onComplete();
                }

            } else {
                emitter.onNext(finalResult);
                emitter.onComplete();
            }
        });
    }

    /**
     * Handles only the first connection: it stores the binder, sets the friendly name, then
     * unbinds and clears dmrService, so a later bind is handled again.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (dmrService == null) {
                dmrService = IDMRService.Stub.asInterface(iBinder);

                try {
                    // Any exception from the remote call is swallowed, so unbinding still follows.
                    dmrService.setRenderFriendlyName(friendlyName, true);
                } catch (Exception e) {
                }
                context.unbindService(serviceConnection);
                dmrService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Also cleared on disconnect, so a later connection sets the name again.
            dmrService = null;
        }
    };
}
