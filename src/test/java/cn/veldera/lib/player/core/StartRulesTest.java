/*
 * Checks rules that the start and the screens rest on. StartService applies its config before the
 * licence check runs, and the local screen code covers only private IPv4 ranges.
 * RxApkHttpInterceptor carries server statuses and maps network failure to 503, and AuthTokenCache
 * counts a token as expired ten seconds early. Each test resets shared state and starts the stub
 * cast server, and tearDown stops it.
 */
package cn.veldera.lib.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import cn.veldera.lib.wozapi.RxApkHttpClient;
import cn.veldera.lib.wozapi.auxiliary.AuthTokenCache;
import cn.veldera.lib.wozapi.auxiliary.RxApkHttpException;
import cn.veldera.lib.wozapi.auxiliary.RxApkHttpInterceptor;
import cn.veldera.lib.wozkit.Logger.DiskLogAdapter;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.info.DpsAppConst;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.stubs.CastServerStub;
import cn.veldera.stubs.ShadowHostIp;
import cn.veldera.testkit.MainLoop;
import cn.veldera.testkit.TestState;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The rules the start and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
    private Application app;
    private CastServerStub server;

    @Before
    public void setUp() {
        TestState.reset();
        server = CastServerStub.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        CastServerStub.stop();
    }

    @Test
    public void startServiceAppliesConfigBeforeTheRefusedCheck() throws Exception {
        StartUpCfg cfg = new StartUpCfg();
        cfg.AppId = "10010";
        cfg.AuthType = "WLAN";
        cfg.LoggerType = 0;
        cfg.AppSecret = "secret-1";
        // The config is applied during the StartService call itself, before anything subscribes:
        // app id, lowercased mac type, secret and, with LoggerType 0, a single disk log adapter.
        Observable<Boolean> start = MYOUPlayer.of(app).useDRender().StartService(cfg);
        assertEquals("10010", DpsAppConst.getAppId(app));
        assertEquals("wlan", DpsAppConst.getMacType(app));
        assertEquals("secret-1", DpsAppConst.getSecret());
        List<?> adapters = ReflectionHelpers.getStaticField(WozLogger.class, "adapters");
        assertEquals(1, adapters.size());
        assertTrue(adapters.get(0) instanceof DiskLogAdapter);
        // No licence request has been made yet, because the check waits for subscription.
        assertTrue(server.licenceRequests().isEmpty());
        // the check runs on subscription; the refusal is delivered on the main thread
        TestObserver<Boolean> result = start.test();
        // Runs the main loop until the refusal arrives, for up to ten seconds.
        assertTrue(MainLoop.until(() -> !result.errors().isEmpty(), 10000));
        RxApkHttpException refusal = (RxApkHttpException) result.errors().get(0);
        assertEquals("应用未授权", refusal.getMessage());
        assertEquals(403, refusal.eCode);
        // Exactly one licence request was made, and the refusal leaves the player not started.
        assertEquals(List.of("/api/services/app/AppInstall/PostAuth"), server.licenceRequests());
        assertFalse(MYOUPlayer.of(app).IsStartUp());
    }

    @Test
    @Config(shadows = ShadowHostIp.class)
    public void localScreenCodeCoversThePrivateRangesOnly() throws Exception {
        MYOUPlayer player = (MYOUPlayer) MYOUPlayer.of(app);
        // Each private range is tested at its first and last address, and the differing ports show
        // that the port also changes the code. Addresses just outside 172.16/12 and 192.168/16,
        // and a public one, get xxxxxx; a missing address gets ------.
        String[][] cases = {
                // address, port, code
                {"10.0.0.0", "49152", "a"},
                {"10.0.0.1", "49153", "s"},
                {"10.255.255.255", "49152", "yadkfn"},
                {"172.16.0.0", "49152", "yadkge"},
                {"172.31.255.255", "49168", "zndptn"},
                {"192.168.0.0", "49152", "zndpto"},
                {"192.168.255.255", "49168", "zpozvz"},
                {"172.32.0.1", "49152", "xxxxxx"},
                {"192.169.0.1", "49152", "xxxxxx"},
                {"8.8.8.8", "49152", "xxxxxx"},
                {null, "49152", "------"},
        };
        for (String[] c : cases) {
            // The static address is read through the ShadowHostIp shadow configured above.
            ShadowHostIp.address = c[0];
            DpsInfoStore.setPort(Integer.parseInt(c[1]));
            // The message names address and port, so a failing case is identified.
            assertEquals(c[0] + ":" + c[1], c[2], player.createScreenCode(0).blockingFirst());
        }
        // type 1 falls back to the local code when the server cannot be reached
        CastServerStub.stop();
        ShadowHostIp.address = "192.168.1.23";
        DpsInfoStore.setPort(49153);
        // Subscribed with a ten-second wait, since the failed server call must finish before the
        // fallback value is emitted.
        TestObserver<String> code = player.createScreenCode(1).test();
        code.awaitTerminalEvent(10, TimeUnit.SECONDS);
        // A single value, the local code for this address and port.
        code.assertValue("zndwua");
    }

    @Test
    public void interceptorKeepsServerStatusAndMessageAndMapsNetworkFailureTo503() throws Exception {
        // An app id the stub does not know: the server's 404 status and message reach eCode and
        // eMessage unchanged.
        DpsAppConst.setAppId("99999");
        try {
            new RxApkHttpClient(app).GetLastVersion().blockingFirst();
            fail("unknown app id");
        } catch (RxApkHttpException e) {
            assertEquals(404, e.eCode);
            assertEquals("应用不存在: 99999", e.eMessage);
        }

        // Binds a free loopback port and closes it at once, giving a port that nothing listens on.
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new RxApkHttpInterceptor("")).build();
        try {
            client.newCall(new Request.Builder().url("http://127.0.0.1:" + closed + "/").build()).execute();
            fail("nothing listens there");
        } catch (RxApkHttpException e) {
            // A refused connection becomes a 503 whose message names the host.
            assertEquals(503, e.eCode);
            assertTrue(e.eMessage, e.eMessage.contains("127.0.0.1"));
        }
    }

    @Test
    public void tokenCountsAsExpiredTenSecondsEarly() {
        AuthTokenCache cache = new AuthTokenCache();
        // An empty cache is not effective.
        assertFalse(cache.isEffective(app));
        // Nine seconds fall inside the ten-second margin, so this token already counts as expired;
        // twelve seconds leave two and it is effective.
        cache.setToken(app, "t1", 9);
        assertFalse(cache.isEffective(app));
        cache.setToken(app, "t2", 12);
        assertTrue(cache.isEffective(app));
        assertEquals("t2", cache.getToken(app));
        // a 30-day token is valid too
        cache.setToken(app, "t3", 30 * 24 * 3600);
        assertTrue(cache.isEffective(app));
    }
}
