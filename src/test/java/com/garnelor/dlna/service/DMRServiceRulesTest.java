/*
 * Checks DMRService's rules for pushed media. The media type comes from the URL extension first
 * and the item class second. Web pushes and streaming playlists are rewritten into URLs or cached
 * files, and each mirror item gets its own player activity and extras. The service's start state
 * is counted and released across starts, repeated starts and destroy. Each push goes through
 * ShadowDMRService.setUri, whose future gives the result code; assertType waits for it and idles
 * the looper before reading service.mediaType.
 */
package com.garnelor.dlna.service;

import static cn.veldera.testkit.RendererKit.idle;
import static cn.veldera.testkit.RendererKit.waitFor;
import static cn.veldera.stubs.ShadowDMRService.await;
import static cn.veldera.stubs.ShadowDMRService.setUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.stubs.ShadowDMRService;
import cn.veldera.testkit.RendererKit;
import cn.veldera.testkit.TestState;

import com.garnelor.dlna.videorender.MyAirdpsPlayer;
import com.garnelor.dlna.videorender.MyMirrorPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DMRServiceRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void mediaTypeFollowsUrlThenItemClass() throws Exception {
        DMRService service = RendererKit.startDmrService(app);
        // The extension decides first, in either letter case: .mp4 gives 0, .MP3 gives 1, .jpeg
        // and .BMP give 2, and .pdf gives 3.
        assertType(service, 0, "http://h/a.mp4", "");
        assertType(service, 1, "http://h/a.MP3", "");
        // With no known extension the item class decides, and a music track class gives 1.
        assertType(service, 1, "http://h/track", "<upnp:class>object.item.audioItem.musicTrack</upnp:class>");
        assertType(service, 2, "http://h/a.jpeg", "");
        assertType(service, 2, "http://h/a.BMP", "");
        // The .png extension wins over an audio item class, so the cover is typed 2.
        assertType(service, 2, "http://h/cover.png", "object.item.audioItem");
        assertType(service, 2, "http://h/photo", "object.item.imageItem.photo");
        assertType(service, 3, "http://h/report.pdf", "");
        assertType(service, 4, "www.example.com/page", "object.item.webItem");
        assertEquals("http://www.example.com/page", service.mediaUrl);

        // Huawei's default image is ignored
        assertEquals(0, (int) await(setUri("http://h/default.jpg", "huawei <dc:title>dlna_default_image</dc:title>")));
        assertEquals(4, service.mediaType);

        // YouTube: the master playlist points at the cached audio/video playlists, the video
        // playlist is expanded to the base URI and the master is played as video
        String cache = app.getCacheDir().getAbsolutePath();
        // The placeholder lines in the master are replaced by the paths of the cached audio and
        // video playlists, and the master is written to the cache dir.
        await(setUri("#EXTM3U\nairplayYouTubeAudioPath\nairplayYouTubeVideoPath\n", "object.item.airplayYouTubeMasterItem"));
        assertEquals("#EXTM3U\n" + cache + "/youtubeaudio.m3u8\n" + cache + "/youtubevideo.m3u8\n",
                read(new File(cache, "youtubemaster.m3u8")));
        assertType(service, 0, "#EXTM3U\n#YT-EXT-CONDENSED-URL:BASE-URI=\"http://v.example/play\",PARAMS=\"sq,govp,dur\"\n"
                + "#EXT-X-VERSION:3\n#EXTINF:5.0,\ns/7/dur/5.0\n", "object.item.airplayYouTubeVideoItem");
        // What gets played is the cached master file as video (type 0), not the video playlist.
        assertEquals(cache + "/youtubemaster.m3u8", service.mediaUrl);
        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXTINF:5.0,\nhttp://v.example/play/sq/7/dur/5.0\n",
                read(new File(cache, "youtubevideo.m3u8")));
    }

    @Test
    public void mirrorItemsGoToTheirDispensedPlayers() throws Exception {
        RendererKit.startDmrService(app);
        // A mirror item starts MyMirrorPlayer with type 5 and the pushed address as
        // client_event_url.
        await(setUri("127.0.0.1:49141", "OS=Android&metadata=object.item.mirror"));
        Intent mirror = shadowOf(app).getNextStartedActivity();
        assertEquals(MyMirrorPlayer.class.getName(), mirror.getComponent().getClassName());
        assertEquals(5, mirror.getIntExtra("dmr_media_type", -1));
        assertEquals("127.0.0.1:49141", mirror.getStringExtra("client_event_url"));

        // An adbMirror item starts MyAirdpsPlayer with type 7 and passes the address as
        // client_para instead.
        await(setUri("127.0.0.1:49142", "OS=Android&metadata=object.item.adbMirror"));
        Intent adb = shadowOf(app).getNextStartedActivity();
        assertEquals(MyAirdpsPlayer.class.getName(), adb.getComponent().getClassName());
        assertEquals(7, adb.getIntExtra("dmr_media_type", -1));
        assertEquals("127.0.0.1:49142", adb.getStringExtra("client_para"));

        // a raopMirror push waits for its player; another push ends the wait
        Future<Integer> raop = setUri("127.0.0.1:49143", "OS=iOS&metadata=object.item.raopMirror");
        // The activity is started off the main thread, so the looper is idled until it appears.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent air = shadowOf(app).getNextStartedActivity();
        assertEquals(MyAirdpsPlayer.class.getName(), air.getComponent().getClassName());
        assertEquals(6, air.getIntExtra("dmr_media_type", -1));
        assertEquals("127.0.0.1:49143", air.getStringExtra("client_event_url"));
        assertFalse(raop.isDone());
        await(setUri("http://h/next.mp4", ""));
        // The next push answers the waiting raopMirror push with 0.
        assertEquals(0, (int) await(raop));
        // with no player registering, the push fails after 10 s
        Future<Integer> unanswered = setUri("127.0.0.1:49144", "OS=iOS&metadata=object.item.raopMirror");
        // 15 s leaves room over the 10 s wait after which the push fails with -1.
        assertEquals(-1, (int) unanswered.get(15, TimeUnit.SECONDS));
    }

    @Test
    public void stoppedServiceReleasesTheStartStateAndStartsAgain() throws Exception {
        // Built without RendererKit so that the controller is kept for destroy below.
        TestState.grant(app, TestState.appInfo(false));
        ServiceController<DMRService> first = Robolectric.buildService(DMRService.class).create();
        waitFor(() -> first.get().audioManager != null);
        assertTrue(ShadowDMRService.isRunning());
        // One running service holds one reference and sets dlnaIp to the host IP.
        assertEquals(1, GarneLorUtil.refCount);
        assertEquals(DpsInfoStore.getHostIp(), DpsInfoStore.dlnaIp);
        // a repeated start of the running service holds nothing more
        first.get().startServiceImpl();
        assertEquals(1, GarneLorUtil.refCount);
        // another holder's start and release keep the IP for the service
        assertEquals(1, GarneLorUtil.getStartState(app));
        GarneLorUtil.resetState(null);
        assertEquals(1, GarneLorUtil.refCount);
        assertEquals(DpsInfoStore.getHostIp(), DpsInfoStore.dlnaIp);

        // Destroy releases the service's hold: count 0, started flag false, IP cleared.
        first.destroy();
        assertFalse(ShadowDMRService.isRunning());
        assertEquals(0, GarneLorUtil.refCount);
        assertFalse(GarneLorUtil.bDlnaStarted);
        assertNull(DpsInfoStore.dlnaIp);
        // A release with nothing held leaves the count at 0 rather than going below it.
        GarneLorUtil.resetState(null);
        assertEquals(0, GarneLorUtil.refCount);

        // A new service after destroy starts the engine again from a count of 0.
        Robolectric.buildService(DMRService.class).create();
        waitFor(ShadowDMRService::isRunning);
        assertEquals(1, GarneLorUtil.refCount);
        assertEquals(DpsInfoStore.getHostIp(), DpsInfoStore.dlnaIp);
    }

    /**
     * Each push must be accepted with 0 before the type is read, and idling lets the main-thread
     * handling finish first.
     */
    private void assertType(DMRService service, int type, String url, String metadata) throws Exception {
        assertEquals(0, (int) await(setUri(url, metadata)));
        idle();
        assertEquals(type, service.mediaType);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
