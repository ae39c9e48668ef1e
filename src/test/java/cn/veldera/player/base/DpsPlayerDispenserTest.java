/*
 * Tests DpsPlayerDispenser.Get, which takes a player key and a media-type index and returns the
 * class to play with. In the first test the choice comes from dps_key_player meta-data declared on
 * the app's activities, filtered by the custom-player flags in DpsAppNetInfo. In the second test
 * the choice comes from a map given to init, and a later init call replaces that map.
 * declarePlayers rewrites the package info in Robolectric's package manager before the dispenser
 * reads it.
 */
package cn.veldera.player.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;
import cn.veldera.player.simple.FullScreenWVActivity;
import cn.veldera.player.simple.MainActivity;
import cn.veldera.player.simple.WelcomeActivity;
import cn.veldera.testkit.TestState;

import com.garnelor.dlna.videorender.GarneLorPlayer;
import com.garnelor.dlna.videorender.MyAirdpsPlayer;
import com.garnelor.dlna.videorender.MyMirrorPlayer;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DpsPlayerDispenserTest {
    private Context context;

    @Before
    public void setUp() {
        // The dispenser and DpsInfoStore are used only through static calls, so each test starts
        // from reset state.
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startRegistersDRenderPlayersAndPermittedCustomOnes() throws Exception {
        // Keys in one meta-data value are separated by '|'. The video key is declared by two
        // activities, and unknown_player is declared once.
        declarePlayers(new String[] {WelcomeActivity.class.getName(), "dlna_dps_video_player|dlna_dps_audio_player"},
                new String[] {MainActivity.class.getName(), "dlna_dps_video_player|air_dps_player|mirror_dps_player"},
                new String[] {FullScreenWVActivity.class.getName(), "dlna_dps_picture_player|unknown_player"});
        DpsAppNetInfo info = TestState.appInfo(true);
        info.setisCustomVideo(true);
        info.setisCustomPicture(true);
        info.setisCustomMirror(true);
        // Custom video, picture and mirror players are permitted; audio and air are not.
        TestState.grant(context, info);

        // Index 0 (video) goes to MainActivity, although WelcomeActivity declares the same key
        // earlier in the list.
        assertEquals(MainActivity.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 0));
        // WelcomeActivity declares audio, but without the audio permission index 1 keeps the
        // built-in player.
        assertEquals(GarneLorPlayer.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 1));
        assertEquals(FullScreenWVActivity.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 2));
        // MainActivity declares air_dps_player, yet with no air permission index 6 keeps the
        // built-in class.
        assertEquals(MyAirdpsPlayer.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyAirPlayer, 6));
        // Mirror is permitted, so index 5 on the mirror key goes to MainActivity.
        assertEquals(MainActivity.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyMirrorPlayer, 5));
        // The unrecognised key declared on FullScreenWVActivity resolves to nothing.
        assertNull(DpsPlayerDispenser.Get("unknown_player", 0));
    }

    @Test
    public void getPicksThePlayerByMediaTypeAndALaterInitOnlyReplacesTheMap() throws Exception {
        declarePlayers(new String[] {WelcomeActivity.class.getName(), "dlna_dps_audio_player"});
        DpsInfoStore.setDpsAppNetInfo(TestState.appInfo(true));
        HashMap<String, Class<?>> players = new HashMap<>();
        players.put(DpsPlayerCfg.KeyDlnaVideoPlayer, GarneLorPlayer.class);
        players.put(DpsPlayerCfg.KeyDlnaAudioPlayer, MainActivity.class);
        players.put(DpsPlayerCfg.KeyDlnaPicturePlayer, FullScreenWVActivity.class);
        players.put(DpsPlayerCfg.KeyDlnaPlayer, MyMirrorPlayer.class);
        // The map is keyed by media type, and Get on the DLNA key reads index 0 to 3 as video,
        // audio, picture and the DLNA entry. For example, index 3 gives MyMirrorPlayer, the class
        // stored under KeyDlnaPlayer.
        DpsPlayerDispenser.init(context, players);
        // Without the custom audio permission the given audio player stays.
        assertEquals(GarneLorPlayer.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 0));
        assertEquals(MainActivity.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 1));
        assertEquals(FullScreenWVActivity.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 2));
        assertEquals(MyMirrorPlayer.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 3));

        DpsAppNetInfo audio = TestState.appInfo(true);
        audio.setisCustomAudio(true);
        // Audio permission is switched on by writing DpsInfoStore's static field directly.
        TestState.setStatic(DpsInfoStore.class, "_dpsAppNetInfo", audio);
        HashMap<String, Class<?>> again = new HashMap<>();
        again.put(DpsPlayerCfg.KeyDlnaAudioPlayer, GarneLorPlayer.class);
        // A map holding only audio replaces the previous one. Index 1 now gives the new class, and
        // index 0, which is absent from the new map, gives null.
        DpsPlayerDispenser.init(context, again);
        assertEquals(GarneLorPlayer.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 1));
        assertNull(DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 0));
        // the same map once more keeps what it holds
        DpsPlayerDispenser.init(context, again);
        assertEquals(GarneLorPlayer.class, DpsPlayerDispenser.Get(DpsPlayerCfg.KeyDlnaPlayer, 1));
    }

    // Gives the app's own activities the dps_key_player meta-data, in the order given.
    private void declarePlayers(String[]... players) {
        // Robolectric's mutable PackageInfo is edited in place, so later package manager lookups
        // see these activities and their meta-data.
        PackageInfo packageInfo = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        // The new array replaces the package's activity list. Activities not named drop out, and
        // the order follows the arguments.
        ActivityInfo[] activities = new ActivityInfo[players.length];
        for (int i = 0; i < players.length; i++) {
            for (ActivityInfo declared : packageInfo.activities) {
                if (declared.name.equals(players[i][0])) {
                    // The declared entry is copied, and each name must match a manifest activity.
                    // If none matches, activities[i] stays null and the meta-data assignment below
                    // throws.
                    activities[i] = new ActivityInfo(declared);
                }
            }
            activities[i].metaData = new Bundle();
            activities[i].metaData.putString("dps_key_player", players[i][1]);
        }
        packageInfo.activities = activities;
    }
}
