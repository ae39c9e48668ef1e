/*
 * Robolectric tests of the control pane shown over a pushed video. They push a URI through the
 * stubbed DMR service, build GarneLorPlayer from the activity that the push started, and drive its
 * DpsPlayPane with key events and taps in non-touch mode. Every MediaPlayer that gets created is
 * recorded, and each test checks the last one to see what the pane did to playback. Engine
 * commands such as pause, seek and the size action are awaited, then idle() is called before the
 * pane is inspected.
 */
package cn.veldera.drender.widget;

import static cn.veldera.stubs.ShadowDMRService.await;
import static cn.veldera.testkit.RendererKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.veldera.drender.R;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.stubs.CastServerStub;
import cn.veldera.stubs.ShadowDMRService;
import cn.veldera.stubs.ShadowTrackMediaPlayer;
import cn.veldera.testkit.RendererKit;
import cn.veldera.testkit.TestState;

import com.garnelor.dlna.videorender.GarneLorPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The control pane of a pushed video on GarneLorPlayer, driven by keys and touches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackMediaPlayer.class, qualifiers = "w960dp-h540dp-land")
public class DpsPlayPaneTest {
    /**
     * URI whose media info push registers, and which the track tests attach audio tracks to.
     */
    private static final String VIDEO = "http://files.example/media/movie.mp4";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during a test, in creation order; the tests take the last one as
     * the player of the pushed video.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private GarneLorPlayer screen;
    private DpsPlayPane pane;

    @Before
    public void setUp() {
        TestState.reset();
        CastServerStub.start().reset();
        // a TV remote, not a touch screen
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Registered before any push, so every player the screen creates is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void paneShowsAndHidesByKeysTouchesAndTimeout() throws Exception {
        push(90000);
        // The pane starts hidden after a push.
        assertEquals(View.INVISIBLE, pane.getVisibility());

        // Each tap on the root layout toggles the pane.
        touch();
        assertEquals(View.VISIBLE, pane.getVisibility());
        touch();
        assertEquals(View.INVISIBLE, pane.getVisibility());

        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertTrue(pane.findViewById(R.id.speed_1_x).isFocused());
        // The auto-hide timeout is checked at both edges: still visible 100 ms before
        // SHOW_DEFAULT_TIMEOUT, hidden exactly at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GarneLorPlayer.SHOW_DEFAULT_TIMEOUT - 100));
        assertEquals(View.VISIBLE, pane.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, pane.getVisibility());

        // Back while playing only hides the pane
        touch();
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, pane.getVisibility());
        assertFalse(screen.isFinishing());

        // Enter shows the pane with the button that fits the player's state
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertShown(R.id.play_control_pause, R.id.play_control_play);
        // The tap hides the pane; after an engine pause, DPAD_CENTER reopens it with play shown
        // and focused instead of pause.
        touch();
        await(ShadowDMRService.pause());
        idle();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertShown(R.id.play_control_play, R.id.play_control_pause);

        // Back while paused closes the screen
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void controlsActOnThePlayer() throws Exception {
        // Two audio tracks are attached to VIDEO before the push, so the track list has two
        // entries.
        ShadowTrackMediaPlayer.addTracks(DataSource.toDataSource(VIDEO), "chi", "eng");
        push(90000);
        MediaPlayer player = players.get(players.size() - 1);

        // pause and play buttons swap and act on the player
        key(KeyEvent.KEYCODE_ENTER);
        pane.findViewById(R.id.play_control_pause).performClick();
        assertFalse(player.isPlaying());
        assertShown(R.id.play_control_play, R.id.play_control_pause);
        pane.findViewById(R.id.play_control_play).performClick();
        assertTrue(player.isPlaying());
        assertShown(R.id.play_control_pause, R.id.play_control_play);

        // Left/Right with the pane hidden step 3 s
        touch();
        // From 40000 ms, Right adds 3000 to reach 43000; two Lefts then give 37000, and start_time
        // shows 37 s.
        await(ShadowDMRService.pause());
        await(ShadowDMRService.seek(40000));
        idle();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(43000, player.getCurrentPosition());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(37000, player.getCurrentPosition());
        assertEquals("00:00:37", text(R.id.start_time));

        // a speed button sets the speed now and for what plays next
        ViewGroup speeds = pane.findViewById(R.id.speed_buttons_layout);
        View fast = speeds.findViewWithTag("1.5");
        fast.performClick();
        // The speed is checked both in DpsInfoStore, which RenderPlayer applies to each new
        // player, and on the current player.
        assertEquals(1.5f, DpsInfoStore.ijkPlayerSpeed, 0f);
        assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0f);
        assertTrue(fast.isSelected());
        assertFalse(pane.findViewById(R.id.speed_1_x).isSelected());

        // once the video size is known the audio tracks are listed; a choice selects one
        await(ShadowDMRService.action("Event_MirrorPlayer_setVideoSizeChange", "width=1280&height=720"));
        idle();
        ViewGroup tracks = pane.findViewById(R.id.audio_track_layout);
        assertEquals(2, tracks.getChildCount());
        assertEquals("音轨2 eng", ((Button) tracks.getChildAt(1)).getText().toString());
        assertTrue(tracks.getChildAt(0).isSelected());
        tracks.getChildAt(1).performClick();
        // Position 1 in the list maps to player track index 2, not 1.
        assertEquals(2, player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        assertTrue(tracks.getChildAt(1).isSelected());
        assertFalse(tracks.getChildAt(0).isSelected());
    }

    @Test
    public void timesAndStepsAtTheEndsOfTheRange() throws Exception {
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so end_time reads 01:02:05 and the seek
        // bar counts whole seconds up to 3725.
        push(3725000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:02:05", text(R.id.end_time));
        assertEquals(3725, ((SeekBar) pane.findViewById(R.id.seek)).getMax());
        MediaPlayer player = players.get(players.size() - 1);
        await(ShadowDMRService.pause());

        await(ShadowDMRService.seek(1000));
        idle();
        // Left from 1000 ms would reach -2000; the step stops at 0 instead.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, player.getCurrentPosition());
        assertEquals("00:00:00", text(R.id.start_time));
        await(ShadowDMRService.seek(3724000));
        idle();
        // Right from 3724000 would reach 3727000; it stops at the duration, 3725000.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3725000, player.getCurrentPosition());
        assertEquals("01:02:05", text(R.id.start_time));

        // a drag of the seek bar seeks to where it is let go, in whole seconds
        SeekBar seek = pane.findViewById(R.id.seek);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        // Progress is in seconds, so releasing the bar at 605 seeks to 605 * 1000 = 605000 ms.
        seek.setProgress(605);
        drag.onStopTrackingTouch(seek);
        idle();
        assertEquals(605000, player.getCurrentPosition());
    }

    private void push(int durationMs) throws Exception {
        RendererKit.startDmrService(app);
        // The duration is registered for VIDEO before the push, so the player created for it
        // reports that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        await(ShadowDMRService.setUri(VIDEO, "object.item.videoItem.movie"));
        // The screen is built from the intent that the push started.
        screen = Robolectric.buildActivity(GarneLorPlayer.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        pane = screen.findViewById(R.id.control_pane);
    }

    private void touch() {
        View layout = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // A down and an up at (100, 100) make one tap on the screen's root layout.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private void key(int keyCode) {
        // Each call sends a full press, down then up, and then idles so the screen's reaction can
        // be checked.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /**
     * The expected button must be both visible and focused, and the other one gone rather than
     * invisible.
     */
    private void assertShown(int shown, int gone) {
        assertEquals(View.VISIBLE, pane.findViewById(shown).getVisibility());
        assertTrue(pane.findViewById(shown).isFocused());
        assertEquals(View.GONE, pane.findViewById(gone).getVisibility());
    }

    private String text(int id) {
        return ((TextView) pane.findViewById(id)).getText().toString();
    }
}
