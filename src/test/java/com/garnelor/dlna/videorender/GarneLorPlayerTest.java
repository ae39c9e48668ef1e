/*
 * Drives GarneLorPlayer under Robolectric the way a DLNA controller would: either a URI is pushed
 * through the shadowed DMR service or a start-up URL is put in the launch intent, and the activity
 * is built from the intent that results. MediaPlayer is shadowed with fixed media lengths, so the
 * reported durations and positions can be compared as h:mm:ss strings. Most checks go through
 * reported(), which asks for the position and idles before it reads the last status. The cast
 * server stub records when projections open and end, and the tests wait on both.
 */
package com.garnelor.dlna.videorender;

import static cn.veldera.testkit.RendererKit.idle;
import static cn.veldera.testkit.RendererKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceView;

import cn.veldera.drender.R;
import cn.veldera.player.base.DpsPlayerCfg;
import cn.veldera.player.base.DpsPlayerDispenser;
import cn.veldera.stubs.CastServerStub;
import cn.veldera.stubs.ShadowDMRService;
import cn.veldera.testkit.RendererKit;
import cn.veldera.testkit.TestState;

import com.garnelor.dlna.service.RenderStatus;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GarneLorPlayerTest {
    /**
     * The URI is also the key under which ShadowMediaPlayer's media info is registered, so the
     * pushed URI must match it exactly.
     */
    private static final String VIDEO = "http://files.example/media/movie.mp4";

    private final Application app = RuntimeEnvironment.getApplication();
    private CastServerStub server;

    @Before
    public void setUp() {
        // Clears shared test state before each test, so statuses and started activities from an
        // earlier test can't leak in.
        TestState.reset();
        server = CastServerStub.start();
        server.reset();
    }

    @Test
    public void pushedVideoPlaysAndFollowsTheController() throws Exception {
        RendererKit.startDmrService(app);
        // The 90000 ms length is the duration the renderer reports as "00:01:30".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowDMRService.await(ShadowDMRService.setUri(VIDEO, "object.item.videoItem.movie"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<GarneLorPlayer> controller = Robolectric.buildActivity(GarneLorPlayer.class, intent).setup();
        // The renderer opens a projection on the cast server some time after setup, so the test
        // waits for it rather than checking at once.
        waitFor(() -> !server.openProjections().isEmpty());

        RenderStatus status = reported();
        assertEquals("PLAYING", status.transportInfo.state);
        assertEquals(VIDEO, status.positionInfo.trackURI);
        assertEquals("00:01:30", status.positionInfo.duration);
        String before = status.positionInfo.relTime;
        // Advancing the main looper's clock by 3 seconds moves the shadow player's position, so
        // the next relTime must differ from the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(before, reported().positionInfo.relTime);

        ShadowDMRService.await(ShadowDMRService.pause());
        assertEquals("PAUSED_PLAYBACK", reported().transportInfo.state);
        // The seek goes to 40000 ms, which is reported as "00:00:40" once play resumes.
        ShadowDMRService.await(ShadowDMRService.seek(40000));
        ShadowDMRService.await(ShadowDMRService.play());
        assertEquals("PLAYING", reported().transportInfo.state);
        assertEquals("00:00:40", reported().positionInfo.relTime);

        ShadowDMRService.await(ShadowDMRService.stop(0));
        // Lets the stop command reach the activity before the test checks both the STOPPED state
        // and that the activity is finishing.
        idle();
        assertEquals("STOPPED", ShadowDMRService.lastStatus().transportInfo.state);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The projection is reported as ended only after the activity has been destroyed.
        waitFor(() -> !server.endedProjections().isEmpty());
    }

    @Test
    public void startUpVideoUrlPlaysOnceTheSurfaceIsThere() throws Exception {
        RendererKit.startDmrService(app);
        String url = "http://files.example/media/welcome.mp4";
        // The 30000 ms length appears as the duration "00:00:30" in the final status.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // as StartService's success branch starts it for a server videoUrl
        Intent intent = new Intent(app, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 0))
                .putExtra("dps_service_starting_url", url)
                .putExtra("dmr_media_type", 0);
        GarneLorPlayer player = Robolectric.buildActivity(GarneLorPlayer.class, intent).setup().get();
        // Playback can't start yet, because no surface has been reported so far.
        idle();
        SurfaceView surface = player.findViewById(R.id.videoSurfaceView);
        // A surface change to 1920x1080 is what lets the player start the queued URL.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 1920, 1080);
        idle();

        RenderStatus status = reported();
        assertEquals("PLAYING", status.transportInfo.state);
        assertEquals(url, status.positionInfo.trackURI);
        assertEquals("00:00:30", status.positionInfo.duration);
    }

    /** What the renderer reports when the engine asks for the position. */
    private static RenderStatus reported() throws Exception {
        // Idling after the position request lets the main looper handle the renderer's reply, so
        // lastStatus holds the answer to this request and not an older one.
        ShadowDMRService.await(ShadowDMRService.position());
        idle();
        return ShadowDMRService.lastStatus();
    }
}
