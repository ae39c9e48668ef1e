/*
 * Checks screen mirroring in two forms. In the first, a mirror push starts MyMirrorPlayer, which
 * tells the sender it has started, plays the RTMP stream into its renderer view, opens a
 * "mirrorcast" projection, and closes everything when Back is pressed. In the second, extended
 * rendering lets the app's own RenderPlayer take the push, so no activity is started. setUp stands
 * up a loopback socket in place of the sender's event port and queues the request line of every
 * request it gets. tearDown closes that socket, which also ends the listening thread.
 */
package com.garnelor.dlna.videorender;

import static cn.veldera.testkit.RendererKit.idle;
import static cn.veldera.testkit.RendererKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import cn.veldera.drender.R;
import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.stubs.CastServerStub;
import cn.veldera.stubs.ShadowDMRService;
import cn.veldera.testkit.RendererKit;
import cn.veldera.testkit.TestState;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class MyMirrorPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the first line of each request the sender socket receives, in the order they arrived.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private CastServerStub server;
    private ServerSocket sender;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = CastServerStub.start();
        server.reset();
        // the mirroring sender's event port: reads each request, answers 200 and closes
        sender = new ServerSocket(0, 8, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = sender.accept()) {
                    // readAllBytes returns only when the client ends its side of the stream, so a
                    // request that isn't closed would block this loop.
                    String request = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    // If a request has no CRLF, indexOf gives -1 and substring throws; the catch
                    // below skips that request and goes on listening.
                    events.add(request.substring(0, request.indexOf("\r\n")));
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // Once tearDown has closed the socket, accept throws and the thread exits; any
                    // other error just drops that one connection.
                    if (sender.isClosed()) {
                        return;
                    }
                }
            }
        }, "mirror-sender");
        // Runs as a daemon, so a thread still blocked in accept can't keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() throws Exception {
        sender.close();
    }

    @Test
    public void mirrorPushPlaysRtmpAndBackClosesIt() throws Exception {
        RendererKit.startDmrService(app);
        // The event address is given as host:port with no scheme, which is how the push carries
        // it.
        String eventUrl = "127.0.0.1:" + sender.getLocalPort();
        assertEquals(0, (int) ShadowDMRService.await(ShadowDMRService.setUri(eventUrl, "<upnp:class>object.item.mirror</upnp:class>")));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MyMirrorPlayer.class.getName(), intent.getComponent().getClassName());
        ActivityController<MyMirrorPlayer> controller = Robolectric.buildActivity(MyMirrorPlayer.class, intent).setup();
        SurfaceViewRenderer view = controller.get().findViewById(R.id.mirrorsufaceview);

        // poll gives null if nothing arrives within 5 seconds, which then fails the assertion.
        assertEquals("POST /eventMirrorStart HTTP/1.1", events.poll(5, TimeUnit.SECONDS));
        assertNotNull(DpsInfoStore.dlnaIp);
        waitFor(() -> view.getStream() != null && !server.openProjections().isEmpty());
        // The RTMP kit shows "ip:port" in the renderer, so the stream shows that the player
        // connected to the renderer's own address and mirror port.
        assertEquals(DpsInfoStore.dlnaIp + ":" + DpsInfoStore.mirrorPort, view.getStream());
        assertEquals("mirrorcast", server.openProjections().values().iterator().next().get("types"));

        // onKeyDown returns true because the Back key is handled, and handling it finishes the
        // activity.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals("POST /eventStopByUser HTTP/1.1", events.poll(5, TimeUnit.SECONDS));
        // The stream is cleared on the RTMP kit's worker thread and the projection is closed
        // later, so both are waited for rather than checked at once.
        waitFor(() -> view.getStream() == null && server.openProjections().isEmpty());
        assertEquals(1, server.endedProjections().size());
    }

    @Test
    public void extendedRenderingTellsTheSenderMirroringStarted() throws Exception {
        RendererKit.startDmrService(app);
        ((DpsAppNetInfo) DpsInfoStore.getDpsAppNetInfo()).setisExtenRender(true);
        // the app's own player registers with DMRService through a RenderPlayer
        new RenderPlayer(Robolectric.buildActivity(Activity.class).setup().get()).startRender(app);
        idle();

        ShadowDMRService.await(ShadowDMRService.setUri("127.0.0.1:" + sender.getLocalPort(), "OS=Android&metadata=object.item.raopMirror"));
        assertEquals("POST /eventMirrorStart HTTP/1.1", events.poll(5, TimeUnit.SECONDS));
        // The sender is still told mirroring started, but no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
