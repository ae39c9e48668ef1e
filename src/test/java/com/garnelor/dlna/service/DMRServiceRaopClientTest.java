/*
 * Checks when DMRService keeps or drops the raop client whose socket fd was pushed to it. Two real
 * sockets connect to the player's raop server, so the server holds two client fds. Pushes and
 * stops sent through ShadowDMRService from different sessions then decide which fds remain. The
 * server is stopped in tearDown so its listening socket does not outlive the test.
 */
package com.garnelor.dlna.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.stubs.ShadowDMRService;
import cn.veldera.testkit.RendererKit;
import cn.veldera.testkit.TestState;

import com.mirolix.airdps.RaopServer;

import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DMRService's bookkeeping of the AirPlay (raop) client it was told about. */
@RunWith(RobolectricTestRunner.class)
public class DMRServiceRaopClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MYOUPlayer player;

    @Before
    public void setUp() {
        TestState.reset();
    }

    @After
    public void tearDown() {
        // player stays null if startDmrService throws, and in that case no server was started.
        if (player != null) {
            player.raopServer.stopServer();
        }
    }

    @Test
    public void storedRaopClientIsDisconnectedByOtherSendersAndStops() throws Exception {
        RendererKit.startDmrService(app);
        player = (MYOUPlayer) MYOUPlayer.of(app);
        player.raopServer.startServer();
        try (Socket first = new Socket("127.0.0.1", player.raopServer.getPort());
             Socket second = new Socket("127.0.0.1", player.raopServer.getPort())) {
            // Connections are accepted on another thread, so the main looper is idled until both
            // fds are listed.
            RendererKit.waitFor(() -> RaopServer.clientFds().size() == 2);
            List<Integer> fds = RaopServer.clientFds();
            // The first fd becomes the stored client; the second is the one that must survive its
            // removal.
            int raopFd = fds.get(0);

            ShadowDMRService.useSession("192.168.1.20", raopFd);
            // An empty URI with class raopfd stores the session's fd, as the check on raopSocketFd
            // below confirms.
            assertEquals(0, (int) ShadowDMRService.await(ShadowDMRService.setUri("", "object.item.raopfd")));
            assertEquals(raopFd, DpsInfoStore.raopSocketFd);
            // the raop client's own stop with reason 110 keeps it
            ShadowDMRService.await(ShadowDMRService.stop(110));
            // another sender's AirPlay item keeps it
            ShadowDMRService.useSession("192.168.1.30", 7);
            ShadowDMRService.await(ShadowDMRService.setUri("#EXTM3U", "object.item.airplayYouTubeAudioItem"));
            assertEquals(fds, RaopServer.clientFds());

            // another sender's push of anything else ends it
            ShadowDMRService.await(ShadowDMRService.setUri("", "object.item.raopalac"));
            // Only the stored fd is closed, so the list shrinks to the second fd alone.
            assertEquals(fds.subList(1, 2), RaopServer.clientFds());

            // any other stop ends a stored client
            ShadowDMRService.useSession("192.168.1.20", fds.get(1));
            // The second fd is stored first, so the stop(0) that follows drops it and leaves no
            // clients.
            ShadowDMRService.await(ShadowDMRService.setUri("", "object.item.raopfd"));
            ShadowDMRService.await(ShadowDMRService.stop(0));
            assertEquals(0, RaopServer.clientFds().size());
        }
    }
}
