/*
 * Checks MYOUPlayer's caller API before and after the licence grant, the choice between a
 * server-issued and a locally computed screen code, and padLeft. Each test starts and resets the
 * stub cast server, which is stopped once after the class. Three fields capture static settings at
 * construction. JUnit makes a new instance per test, so restore writes back exactly what each test
 * found, undoing the changes the tests make through the player.
 */
package cn.veldera.lib.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.veldera.drender.dRenderKit;
import cn.veldera.lib.IDps.IDpsPlayer;
import cn.veldera.lib.IDps.INonSafe;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.stubs.CastServerStub;
import cn.veldera.testkit.TestState;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MYOUPlayerTest {
    private Context context;
    private CastServerStub server;
    private final int musicBg = dRenderKit.dpsMusicBg;
    private final int decoderType = DpsInfoStore.ijkplayerDecoderType;
    private final int authMode = DpsInfoStore.getAuthMode();

    @Before
    public void setUp() {
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
        server = CastServerStub.start();
        server.reset();
    }

    @After
    public void restore() {
        dRenderKit.dpsMusicBg = musicBg;
        DpsInfoStore.ijkplayerDecoderType = decoderType;
        DpsInfoStore.setAuthMode(authMode);
    }

    @AfterClass
    public static void stopServer() {
        CastServerStub.stop();
    }

    @Test
    public void callerApiBeforeAndAfterStart() throws Exception {
        // Before of has run, nonSafe hands out a placeholder: not started, id -1 and an empty
        // alias.
        INonSafe placeholder = MYOUPlayer.nonSafe();
        assertFalse(placeholder.IsStartUp() || placeholder.IsUseDRender());
        assertEquals(-1, placeholder.get().getId());
        assertEquals("", placeholder.get().getAlias());

        IDpsPlayer player = MYOUPlayer.of(context);
        // After of, nonSafe returns that same player rather than the placeholder.
        assertSame(player, MYOUPlayer.nonSafe());
        assertEquals(-1, MYOUPlayer.nonSafe().get().getId());
        // While not started, GetQrUrl returns this message and setMusicBackground leaves
        // dpsMusicBg as it was.
        assertEquals("SDK未启动", player.GetQrUrl());
        assertFalse(player.IsStartUp());
        player.setMusicBackground(0x7f0d0099);
        assertEquals(musicBg, dRenderKit.dpsMusicBg);

        // Granting the licence is what flips IsStartUp; the alias now comes from the granted app
        // info.
        TestState.grant(context, TestState.appInfo(false));
        assertTrue(player.IsStartUp());
        assertTrue(MYOUPlayer.nonSafe().IsStartUp() && MYOUPlayer.nonSafe().IsUseDRender());
        assertEquals("云屏TV", MYOUPlayer.nonSafe().get().getAlias());
        String token = DpsInfoStore.getAuthorizationToken(context);
        // The QR link joins the auth token, app id 10086 and the percent-encoded media render
        // name.
        assertEquals("http://conn.screencast.example/remotev2?token=" + token + "&appid=10086&name=%E4%BA%91%E5%B1%8FTV-123",
                player.GetQrUrl());
        assertEquals("http://" + DpsInfoStore.getHostIp() + ":" + DpsInfoStore.getPort() + "/d/0a1b2c.html",
                player.GetPresentationUrl());
        assertEquals("云屏TV-123", player.getMediaRenderName());
        assertEquals("5f0c3a52-1d2e-4c8b-9a57-0d1c2b3a4f60", player.getMediaRenderUUID());
        assertEquals(DpsInfoStore.getPort(), player.getDLNAPort());
        assertEquals("5.3.4", player.getSDKVersion());

        player.setMusicBackground(0x7f0d0099);
        assertEquals(0x7f0d0099, dRenderKit.dpsMusicBg);
        player.setDecoderType(0);
        assertEquals(0, DpsInfoStore.ijkplayerDecoderType);
        player.setEnableAirplay(false);
        player.setEnablemDNS(false);
        // Both switches write the StartUpCfg flags returned by getStartUpCfg.
        assertFalse(player.getStartUpCfg().IsSupportAirplay || player.getStartUpCfg().IsSupportmDNS);
        player.setAuthMode(2);
        assertEquals(2, DpsInfoStore.getAuthMode());
    }

    @Test
    public void screenCodeComesFromTheServerElseIsComputedLocally() throws Exception {
        MYOUPlayer player = TestState.grant(context, TestState.appInfo(false));
        // Type 0 computes the code locally without contacting the server: one to six letters, or
        // xxxxxx or ------ when the host address gives no code, as StartRulesTest shows.
        player.startUpCfg.ScreenCodeType = 0;
        String local = player.GetScreenCode().blockingFirst();
        assertTrue(local, local.matches("[a-z]{1,6}|xxxxxx|------"));
        assertTrue(server.devices().isEmpty());

        // Type 1 registers the device with the server and returns the pjCode it assigns; the
        // record carries the render name and the DLNA port as a string.
        player.startUpCfg.ScreenCodeType = 1;
        String code = player.GetScreenCode().timeout(10, TimeUnit.SECONDS).blockingFirst();
        Map<String, Object> device = server.devices().get(0);
        assertEquals(device.get("pjCode"), code);
        assertEquals("云屏TV-123", device.get("name"));
        assertEquals(String.valueOf(DpsInfoStore.getPort()), device.get("port"));

        // With the server down, type 1 falls back to the same local code; the finally block
        // restarts the stub and replaces the field so later tests find it running.
        CastServerStub.stop();
        try {
            assertEquals(local, player.GetScreenCode().timeout(10, TimeUnit.SECONDS).blockingFirst());
        } finally {
            server = CastServerStub.start();
        }
    }

    @Test
    public void padLeftFillsWithZerosAndNeverTruncates() {
        MYOUPlayer player = (MYOUPlayer) MYOUPlayer.of(context);
        // 533 is 215 in hex, padded to four digits; input already longer than the width comes back
        // unchanged rather than cut.
        assertEquals("0215", player.padLeft(Integer.toHexString(533), 4));
        assertEquals("0c000", player.padLeft(Integer.toHexString(49152), 5));
        assertEquals("00000000001", player.padLeft(Long.toHexString(1), 11));
        assertEquals("0a", player.padLeft(Integer.toHexString(10), 2));
        assertEquals("123456", player.padLeft("123456", 4));
    }
}
