package cn.veldera.lib.player.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import cn.veldera.lib.wozkit.info.DpsAppConst;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.iDps.IMirrorDataListener;
import cn.veldera.testkit.TestState;

import com.mirolix.airdps.RaopServer;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AirPlay parts of the cast service start (J4) and of the SDK caller API (J14), behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class MYOUPlayerAirPlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Socket> senders = new ArrayList<>();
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
        player = TestState.grant(app, TestState.appInfo(false));
        player.raopServer.startServer();
        List<byte[]> frames = new ArrayList<>();
        IMirrorDataListener listener = new IMirrorDataListener() {
            @Override
            public void onRecvVideoData(byte[] vData, int dataLen, long pts, long dts, int stride) {
                frames.add(Arrays.copyOf(vData, dataLen));
            }

            @Override
            public void onRecvAudioData(short[] aData, long pts, int dataLen) {
            }
        };
        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};

        player.setMirrorDataListener(listener);
        player.raopServer.sendVideo(frame, 1);
        assertTrue(frames.isEmpty());

        player._dpsAppNetInfo = TestState.appInfo(true);
        player.setMirrorDataListener(listener);
        player.raopServer.sendVideo(frame, 2);
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
    }

    @Test
    public void renderPlayerStopDisconnectsOnlyForExtendedRenderingOrNamedApp() throws Exception {
        player = TestState.grant(app, TestState.appInfo(false));
        player.raopServer.startServer();
        List<Integer> fds = connectSenders(2);
        DpsInfoStore.raopSocketFd = fds.get(0);
        Handler handler = new Handler(Looper.getMainLooper());
        DpsInfoStore.handler = handler;

        // app 10086 without extended rendering: nothing happens
        player.setRenderPlayerStop(fds.get(1));
        assertEquals(fds, RaopServer.clientFds());
        assertFalse(handler.hasMessages(8));

        // extended rendering: the stored raop client, the player stop message and the given client
        player._dpsAppNetInfo = TestState.appInfo(true);
        player.setRenderPlayerStop(fds.get(1));
        assertTrue(RaopServer.clientFds().isEmpty());
        assertTrue(handler.hasMessages(8));

        // the named app without extended rendering, no player handler: only the given client
        fds = connectSenders(2);
        DpsInfoStore.raopSocketFd = fds.get(0);
        DpsInfoStore.handler = null;
        player._dpsAppNetInfo = TestState.appInfo(false);
        TestState.setStatic(DpsAppConst.class, "appId", "YOUR_APP_ID");
        player.setRenderPlayerStop(fds.get(1));
        assertEquals(fds.subList(0, 1), RaopServer.clientFds());
    }

    /** Connects senders to the RAOP port and returns the descriptors the server gave them. */
    private List<Integer> connectSenders(int count) throws Exception {
        int before = RaopServer.clientFds().size();
        for (int i = 0; i < count; i++) {
            senders.add(new Socket("127.0.0.1", player.raopServer.getPort()));
        }
        long deadline = System.currentTimeMillis() + 5000;
        while (RaopServer.clientFds().size() < before + count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        List<Integer> fds = RaopServer.clientFds();
        assertEquals(before + count, fds.size());
        return fds.subList(before, fds.size());
    }
}
