/*
 * Drives a started DMRService through ShadowDMRService calls and checks what reaches the app. It
 * covers which GarneLorPlayer is started for pushed media, the track the running player reports,
 * stream volume and mute, the port and config queries, and dps actions passed on through the event
 * bus. Robolectric does not run started activities by itself, so the test builds each
 * GarneLorPlayer from the intent it finds and destroys it again. Media info is registered with
 * ShadowMediaPlayer so the players can prepare those URLs.
 */
package com.garnelor.dlna.service;

import static cn.veldera.testkit.RendererKit.idle;
import static cn.veldera.testkit.RendererKit.waitFor;
import static cn.veldera.stubs.ShadowDMRService.action;
import static cn.veldera.stubs.ShadowDMRService.await;
import static cn.veldera.stubs.ShadowDMRService.setUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import cn.veldera.drender.R;
import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;
import cn.veldera.player.base.DpsActionRequest;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.RxEventBus;
import cn.veldera.stubs.ShadowDMRService;
import cn.veldera.testkit.RendererKit;
import cn.veldera.testkit.TestState;

import com.garnelor.dlna.videorender.GarneLorPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
public class DMRServiceRenderTest {
    private static final String VIDEO = "http://files.example/media/clip.mp4";
    private static final String SONG = "http://files.example/media/song.mp3";
    private static final String PICTURE = "http://files.example/media/photo.jpg";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void pushedMediaStartsItsPlayerOrReachesTheRunningOne() throws Exception {
        RendererKit.startDmrService(app);
        // ShadowMediaPlayer needs media info for every data source it prepares: here a 90 s clip
        // and a 180 s song, both with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(180000, 0));

        assertEquals(0, (int) await(setUri(VIDEO, "")));
        // An empty item class leaves the URL to decide, and the .mp4 URL gives media type 0.
        Intent video = nextPlayer(0);
        ActivityController<GarneLorPlayer> videoScreen = Robolectric.buildActivity(GarneLorPlayer.class, video).setup();
        idle();
        // The reported track URI shows that the running player took the pushed URL.
        assertEquals(VIDEO, reported().positionInfo.trackURI);

        // the running video player is stopped for a song; once it is gone the music player starts
        await(setUri(SONG, "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"));
        // The song cannot open its player while the video screen is alive; the first idle only
        // finishes that screen, so no new activity is started yet.
        idle();
        assertTrue(videoScreen.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        videoScreen.pause().stop().destroy();
        // The music player, media type 1, is started only after the video screen is destroyed.
        ActivityController<GarneLorPlayer> musicScreen = Robolectric.buildActivity(GarneLorPlayer.class, nextPlayer(1)).setup();
        idle();
        assertEquals(SONG, reported().positionInfo.trackURI);
        // The music player shows the music background in its image view, identified by the
        // drawable's resource id.
        assertEquals(R.mipmap.dps_music_bg,
                shadowOf(musicScreen.get().findViewById(R.id.imageSurfaceView).getBackground()).getCreatedFromResId());

        // a picture goes to the running music player
        await(setUri(PICTURE, ""));
        idle();
        // No activity is started: the running music player takes the picture.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(PICTURE, reported().positionInfo.trackURI);

        // closed by the user, the next picture starts a player of its own
        musicScreen.pause().stop().destroy();
        await(setUri(PICTURE, ""));
        // Once the user has closed the music screen, the picture starts its own player with media
        // type 2.
        nextPlayer(2);
    }

    @Test
    public void volumeMutePortQueriesAndDpsActions() throws Exception {
        RendererKit.startDmrService(app);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Worked example for a max of 15: volume 60 sets the stream to 15*60/100 = 9, and
        // getVolume reports 9*100/15 = 60. Both steps use integer division, so the expected values
        // are written as the same formulas.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        await(ShadowDMRService.setVolume(60));
        assertEquals(max * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max * 60 / 100 * 100 / max, (int) await(ShadowDMRService.getVolume()));
        await(ShadowDMRService.setMute(1));
        // Mute drops the stream to 0; unmute puts back the earlier level (9 in the example), so
        // that level is kept while muted.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, (int) await(ShadowDMRService.getMute()));
        await(ShadowDMRService.setMute(0));
        assertEquals(max * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The mirror port is not fixed, because grant picks it from a free port, so it is read
        // back from DpsInfoStore.
        assertEquals("MirrorPort=" + DpsInfoStore.mirrorPort, await(action("Mirror_GetMirrorPort", "")));
        assertEquals("raopPort=4001", await(action("Mirror_GetRaoprPort", "")));
        assertEquals("airplayPort=4002", await(action("AirPlay_GetAirPlayPort", "")));
        assertEquals("systemType=Android&isSupoortSeedPlay=true&DpsadbMirror=true",
                await(action("MYOUPlayer_getMediaRenderConfig", "")));

        List<DpsActionRequest> requests = new CopyOnWriteArrayList<>();
        // The subscriber must be live before the action is sent, otherwise the request could be
        // published with no observer; hence the wait on hasObservers.
        RxEventBus.of().on("dps", requests::add);
        waitFor(() -> RxEventBus.of().hasObservers());
        // The session's address and port are carried into the published request as its remote
        // address and port.
        ShadowDMRService.useSession("192.168.1.20", 51000);
        assertEquals("StatusCode=", await(action("dps://openApp?id=7", "{\"page\":2}")));
        waitFor(() -> !requests.isEmpty());
        assertEquals("openApp", requests.get(0).getAction());
        assertEquals("{\"page\":2}", requests.get(0).getParameter());
        assertEquals("192.168.1.20", requests.get(0).getRemoteAddress());
        assertEquals(51000, requests.get(0).getRemotePort());

        // without GA in the app info the action is not handed on
        ((DpsAppNetInfo) DpsInfoStore.getDpsAppNetInfo()).setiSupportGA(false);
        await(action("dps://openApp?id=8", ""));
        idle();
        // Still one request: the id=8 action was not passed on.
        assertEquals(1, requests.size());
    }

    /**
     * Takes the next started activity, which must be a GarneLorPlayer with the given
     * dmr_media_type; a default of -1 makes a missing extra fail.
     */
    private Intent nextPlayer(int mediaType) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GarneLorPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(mediaType, intent.getIntExtra("dmr_media_type", -1));
        return intent;
    }

    /**
     * The position query makes the service send a fresh status, and idling delivers it before the
     * last status is read.
     */
    private static RenderStatus reported() throws Exception {
        await(ShadowDMRService.position());
        idle();
        return ShadowDMRService.lastStatus();
    }
}
