/*
 * Puts the SDK's static fields back to their start values between tests, writing private ones by
 * reflection through setStatic. It also builds the state a granted start leaves behind, so a test
 * can create DMRService without going through the licence check. reset runs in each test's setUp.
 * grant must run before the service is created, since the service reads the app info, ports, name,
 * token and uuid stored here. appInfo supplies the record that grant stores.
 */
package cn.veldera.testkit;

import android.content.Context;

import cn.veldera.lib.player.core.IpHelper;
import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.lib.wozkit.info.DeviceInfo;
import cn.veldera.lib.wozkit.info.DpsAppConst;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.DpsPlayerDispenser;
import cn.veldera.player.base.RxEventBus;
import cn.veldera.stubs.ShadowDMRService;

import com.garnelor.dlna.service.GarneLorUtil;
import com.garnelor.dlna.videorender.CacheManager;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Process-wide state of the SDK, reset between tests, and the state that a granted licence check
 * leaves behind (the licence stand-in always refuses, so tests of what lies behind it start here).
 */
public final class TestState {
    private TestState() {
    }

    /**
     * Every static that one test can change is put back here, including the default ports 4001 and
     * 4002 that the port queries assert and a new image cache; otherwise values left by one test
     * would reach the next.
     */
    public static void reset() {
        MYOUPlayer._myouPlayer = null;
        MYOUPlayer.bAlreadyStart = false;
        setStatic(DpsInfoStore.class, "_dpsAppNetInfo", null);
        // An empty map, so no player classes from an earlier grant stay registered until grant
        // fills the map again.
        setStatic(DpsPlayerDispenser.class, "map", new HashMap<String, Class<?>>());
        setStatic(DpsAppConst.class, "appId", null);
        setStatic(DpsAppConst.class, "secret", null);
        setStatic(DpsAppConst.class, "macType", null);
        setStatic(RxEventBus.class, "uniqueInstance", null);
        GarneLorUtil.bDlnaStarted = false;
        GarneLorUtil.refCount = 0;
        DpsInfoStore.dlnaIp = null;
        DpsInfoStore.handler = null;
        DpsInfoStore.raopSocketFd = -1;
        DpsInfoStore.raopPort = 4001;
        DpsInfoStore.airplayPort = 4002;
        DpsInfoStore.mediaType = 0;
        DpsInfoStore.ijkPlayerSpeed = 1.0f;
        DpsInfoStore.useNetwork = "auto";
        ShadowDMRService.reset();
        CacheManager.sImage = new CacheManager();
    }

    /** App info as the server would grant it: id 1, the given extended-rendering flag. */
    public static DpsAppNetInfo appInfo(boolean extenRender) {
        // The id is 1 because a start with id 0 fails, as the failed-start test shows.
        DpsAppNetInfo info = new DpsAppNetInfo();
        info.setId(1);
        info.setAlias("云屏TV");
        info.setiSupportGA(true);
        info.setisExtenRender(extenRender);
        return info;
    }

    /**
     * What StartService's success branch stores before it starts DMRService: app info, dRender's
     * players, name, ids, port, token and uuid, and the started flag.
     */
    public static MYOUPlayer grant(Context context, DpsAppNetInfo info) throws Exception {
        MYOUPlayer player = (MYOUPlayer) MYOUPlayer.of(context);
        player.useDRender();
        player._dpsAppNetInfo = info;
        DpsInfoStore.setDpsAppNetInfo(info);
        DpsPlayerDispenser.init(context, player.dRenderKit.getMap());
        player.startUpCfg.PlayerName = "云屏TV-123";
        DpsInfoStore.setMediaRenderName(context, player.startUpCfg.PlayerName);
        DpsInfoStore.setAppID(new AppInfo(context).getAppId());
        DpsInfoStore.setDeviceID(new DeviceInfo(context).Id());
        IpHelper ipHelper = new IpHelper();
        // The mirror port depends on which port happens to be free, so tests read it back from
        // DpsInfoStore rather than expecting a fixed number.
        DpsInfoStore.setPort(ipHelper.GetFreePort());
        DpsInfoStore.mirrorPort = ipHelper.GetFreePort() + 1;
        DpsInfoStore.setAuthorizationToken(context, "0a1b2c3d" + "00000000001" + "0215" + "0c000" + "c0000202");
        DpsInfoStore.setMediaRenderUUID(context, "5f0c3a52-1d2e-4c8b-9a57-0d1c2b3a4f60");
        // Set last, once everything the start needs is stored.
        MYOUPlayer.bAlreadyStart = true;
        return player;
    }

    /**
     * Writes a static field by name, private or not; an unknown field name turns into
     * IllegalStateException, so a typo fails the test instead of being ignored.
     */
    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
