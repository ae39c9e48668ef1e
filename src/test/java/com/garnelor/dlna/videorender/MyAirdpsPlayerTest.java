/*
 * Checks the AirPlay mirror path: a RAOP mirror push through the shadowed DMR service starts
 * MyAirdpsPlayer, and H.264 units sent through the stubbed RaopServer reach a fake AVC decoder
 * only while the player runs and has a surface. The decoder that setUp registers copies every
 * input unit into decoded, so the test counts the units that reach the codec. tearDown removes the
 * codecs and stops the stub's servers, whose client table is static and would otherwise carry over
 * into the next test.
 */
package com.garnelor.dlna.videorender;

import static cn.veldera.testkit.RendererKit.idle;
import static cn.veldera.testkit.RendererKit.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.veldera.drender.R;
import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.stubs.ShadowDMRService;
import cn.veldera.testkit.RendererKit;
import cn.veldera.testkit.TestState;

import com.mirolix.airdps.model.NALPacket;
import com.mirolix.airdps.player.VideoPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MyAirdpsPlayerTest {
    /**
     * The test compares this unit byte for byte with what the fake decoder receives.
     */
    private static final byte[] FRAME = {0, 0, 0, 1, 0x65, (byte) 0x88, 0x40, 0x00};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private MYOUPlayer player;

    @Before
    public void setUp() {
        TestState.reset();
        // Each input buffer is drained into a new array, so decoded holds one entry per unit the
        // codec is given.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
        }));
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        if (player != null) {
            // Closes the loopback sockets and disconnects every client, because the stub keeps
            // clients in a static map.
            player.raopServer.stopServer();
        }
    }

    @Test
    public void raopMirrorPushShowsMirroredFramesUntilStop() throws Exception {
        RendererKit.startDmrService(app);
        player = (MYOUPlayer) MYOUPlayer.of(app);
        // The stub hands data on only while its RAOP port is non-zero, so the server has to be
        // started before any frame is sent.
        player.raopServer.startServer();

        // The push's result is awaited only after the activity has been set up, because the push
        // may not finish before then.
        Future<Integer> push = ShadowDMRService.setUri("192.168.1.20:47000", "OS=iOS&metadata=object.item.raopMirror");
        Intent[] started = new Intent[1];
        // A one-element array holds the intent, since the lambda can't assign a local variable;
        // the test polls until an activity start shows up.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MyAirdpsPlayer.class.getName(), started[0].getComponent().getClassName());
        assertEquals(6, started[0].getIntExtra("dmr_media_type", -1));
        ActivityController<MyAirdpsPlayer> controller = Robolectric.buildActivity(MyAirdpsPlayer.class, started[0]).setup();
        assertEquals(0, (int) ShadowDMRService.await(push));
        idle();
        assertEquals("PLAYING", ShadowDMRService.lastStatus().transportInfo.state);

        SurfaceView surfaceView = controller.get().findViewById(R.id.airdpsSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // Calls surfaceCreated on every registered callback by hand, so the player has a surface
        // before the first frame arrives.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        player.raopServer.sendVideo(FRAME, 1000);
        player.raopServer.sendAudio(new short[] {0, 100, 0, -100}, 1000);
        player.raopServer.sendVideo(FRAME, 1033);
        // The audio sent between the two frames doesn't reach the video decoder, so only the two
        // video units are counted.
        assertEquals(2, decoded.size());
        assertArrayEquals(FRAME, decoded.get(1));

        ShadowDMRService.await(ShadowDMRService.stop(0));
        idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // After stop and destroy, this frame is not decoded, so the count stays at 2.
        player.raopServer.sendVideo(FRAME, 1066);
        assertEquals(2, decoded.size());

        // a released player decodes again after a new initDecoder
        VideoPlayer video = new VideoPlayer(holder.getSurface());
        NALPacket packet = new NALPacket();
        packet.nalData = FRAME;
        // Each init, add and release cycle decodes one more unit, which takes the count from 2 to
        // 4.
        video.initDecoder(1280, 720);
        video.addPacket(packet);
        video.releaseDecoder();
        video.initDecoder(1280, 720);
        video.addPacket(packet);
        video.releaseDecoder();
        assertEquals(4, decoded.size());
    }
}
