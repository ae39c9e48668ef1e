/*
 * Exercises the player's AirPlay side under Robolectric: mirror video reaching a caller's
 * listener, the RAOP and AirPlay ports being answered to DMR queries and published over mDNS until
 * Close, and render-player stop dropping RAOP clients. Each test puts its player in the shared
 * field and starts that player's RAOP server. tearDown stops that server and closes every sender
 * socket that connectSenders opened, so no port or connection outlives a test. setUp resets the
 * shared static state through TestState before each test.
 */
package cn.veldera.lib.player.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.veldera.lib.wozkit.info.DpsAppConst;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.iDps.IMirrorDataListener;
import cn.veldera.stubs.ShadowDMRService;
import cn.veldera.testkit.RendererKit;
import cn.veldera.testkit.TestState;

import com.garnelor.dlna.videorender.MyAirdpsPlayer;
import com.mirolix.airdps.RaopServer;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** AirPlay parts of the cast service start and of the SDK caller API, behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class MYOUPlayerAirPlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Client sockets opened by connectSenders, kept here so tearDown closes them even when an
     * assertion fails part way.
     */
    private final List<Socket> senders = new ArrayList<>();
    /**
     * Set by each test; it stays null when a test fails before creating one, which is why tearDown
     * checks it.
     */
    private MYOUPlayer player;

    @Before
    public void setUp() {
        TestState.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (player != null) {
            player.raopServer.stopServer();
        }
        for (Socket socket : senders) {
            socket.close();
        }
    }

    @Test
    public void mirrorDataReachesCallerListenerOnlyWithExtendedRendering() throws Exception {
        // Granted with appInfo(false), licence info without extended rendering; the test swaps in
        // appInfo(true) later.
        player = TestState.grant(app, TestState.appInfo(false));
        player.raopServer.startServer();
        List<byte[]> frames = new ArrayList<>();
        IMirrorDataListener listener = new IMirrorDataListener() {
            @Override
            public void onRecvVideoData(byte[] vData, int dataLen, long pts, long dts, int stride) {
                // Copies only the first dataLen bytes, so the stored frame is exactly what was
                // sent and does not share the array passed in.
                frames.add(Arrays.copyOf(vData, dataLen));
            }

            @Override
            public void onRecvAudioData(short[] aData, long pts, int dataLen) {
            }
        };
        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};

        player.setMirrorDataListener(listener);
        // The listener was set while extended rendering was off, so this frame must not reach it.
        player.raopServer.sendVideo(frame, 1);
        assertTrue(frames.isEmpty());

        // The licence info is swapped and the listener set again, so the second frame is sent with
        // extended rendering in force.
        player._dpsAppNetInfo = TestState.appInfo(true);
        player.setMirrorDataListener(listener);
        player.raopServer.sendVideo(frame, 2);
        // Exactly one frame: the first send added nothing and the second arrives whole.
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
    }

    @Test
    public void airplayPortsReachDmrQueriesAndMdnsUntilClose() throws Exception {
        // The DMR service is started first because the port replies below come from its actions.
        RendererKit.startDmrService(app);
        player = (MYOUPlayer) MYOUPlayer.of(app);
        player.setEnableAirplay(true);
        player.setEnablemDNS(true);
        // what StartService's AirPlay thread calls once DMRService is started
        player.dnsNotify.setDeviceName(DpsInfoStore.getMediaRenderName(app));
        player.raopServer.startServer();
        player.dnsNotify.registerRaop(player.raopServer.getPort());
        player.dnsNotify.registerAirplay(player.raopServer.getAirPort());
        // The static ports are written by hand as the service start would, so the player getters
        // and DMR actions have values to report.
        DpsInfoStore.raopPort = player.raopServer.getPort();
        DpsInfoStore.airplayPort = player.raopServer.getAirPort();

        int raopPort = player.getRaopPort();
        int airplayPort = player.getAirplayPort();
        // Two separate listeners, so both ports are positive and they differ.
        assertTrue(raopPort > 0 && airplayPort > 0 && raopPort != airplayPort);
        assertEquals("raopPort=" + raopPort, ShadowDMRService.await(ShadowDMRService.action("Mirror_GetRaoprPort", "")));
        assertEquals("airplayPort=" + airplayPort, ShadowDMRService.await(ShadowDMRService.action("AirPlay_GetAirPlayPort", "")));
        // Service names are the media render name plus the service type suffix; Map equality
        // ignores the insertion order kept here.
        Map<String, Integer> services = new LinkedHashMap<>();
        services.put("云屏TV-123._raop._tcp.local", raopPort);
        services.put("云屏TV-123._airplay._tcp.local", airplayPort);
        assertEquals(services, player.dnsNotify.services());

        // Close must unregister both mDNS services and stop the server, after which both ports
        // read 0.
        player.Close();
        assertTrue(player.dnsNotify.services().isEmpty());
        assertEquals(0, player.raopServer.getPort());
        assertEquals(0, player.raopServer.getAirPort());
    }

    @Test
    public void renderPlayerStopDisconnectsOnlyForExtendedRenderingOrNamedApp() throws Exception {
        RendererKit.startDmrService(app);
        player = (MYOUPlayer) MYOUPlayer.of(app);
        player.raopServer.startServer();
        // Two clients: the first is stored as the raop client and the second is handed to
        // setRenderPlayerStop, so the checks can tell which one was dropped.
        List<Integer> fds = connectSenders(2);
        DpsInfoStore.raopSocketFd = fds.get(0);
        Intent intent = new Intent(app, MyAirdpsPlayer.class).putExtra("dmr_media_type", 6);
        // A live mirror screen, whose finishing shows whether the stop reached it.
        ActivityController<MyAirdpsPlayer> screen = Robolectric.buildActivity(MyAirdpsPlayer.class, intent).setup();

        // app 10086 without extended rendering: nothing happens
        player.setRenderPlayerStop(fds.get(1));
        // Idles so any work the stop posted has run before the checks.
        RendererKit.idle();
        assertEquals(fds, RaopServer.clientFds());
        assertFalse(screen.get().isFinishing());

        // the named app: the stored raop client and the given one, and the mirror screen closes
        TestState.setStatic(DpsAppConst.class, "appId", "YOUR_APP_ID");
        player.setRenderPlayerStop(fds.get(1));
        RendererKit.idle();
        assertTrue(RaopServer.clientFds().isEmpty());
        assertTrue(screen.get().isFinishing());
        // The finished screen is driven through the rest of its lifecycle before the next part.
        screen.pause().stop().destroy();

        // extended rendering, no player screen: only the given client
        TestState.setStatic(DpsAppConst.class, "appId", null);
        player._dpsAppNetInfo = TestState.appInfo(true);
        // Fresh senders, since both earlier clients were dropped.
        fds = connectSenders(2);
        DpsInfoStore.raopSocketFd = fds.get(0);
        player.setRenderPlayerStop(fds.get(1));
        // Only the given client is gone and the stored one remains, checked here without idling.
        assertEquals(fds.subList(0, 1), RaopServer.clientFds());
    }

    /** Connects senders to the RAOP port and returns the descriptors the server gave them. */
    private List<Integer> connectSenders(int count) throws Exception {
        // Counting existing clients first lets this return only the new descriptors, even when
        // earlier clients are still connected.
        int before = RaopServer.clientFds().size();
        for (int i = 0; i < count; i++) {
            senders.add(new Socket("127.0.0.1", player.raopServer.getPort()));
        }
        // The server may record a client after the connect returns, so this polls every 10 ms for
        // up to five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (RaopServer.clientFds().size() < before + count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        List<Integer> fds = RaopServer.clientFds();
        // Asserting the exact count makes a timeout fail here rather than yield a short list.
        assertEquals(before + count, fds.size());
        // Assumes that new clients are appended to clientFds in the order they connected.
        return fds.subList(before, fds.size());
    }
}
