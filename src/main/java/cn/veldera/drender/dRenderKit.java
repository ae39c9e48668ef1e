/*
 * Supplies the player kit: load() brings in the ijkplayer native libraries, getMap() returns a
 * table from DpsPlayerCfg keys to player classes, and setMusicBackground replaces the static music
 * background id.
 */
package cn.veldera.drender;

import cn.veldera.player.base.DpsPlayerCfg;
import cn.veldera.player.iDps.iDRenderKit;

import com.garnelor.dlna.videorender.MyAirdpsPlayer;
import com.garnelor.dlna.videorender.GarneLorPlayer;
import com.garnelor.dlna.videorender.MyMirrorPlayer;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class dRenderKit implements iDRenderKit {

    /**
     * Static and mutable, so a setMusicBackground call changes the value for every reader in the
     * process.
     */
    public static int dpsMusicBg = R.mipmap.dps_music_bg;

    @Override
    public void load() {
        // Failures are only printed, so load() returns normally even when loading fails.
        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, Class<?>> getMap() {

        // A new map is built on each call, so changes a caller makes never reach later calls.
        Map<String, Class<?>> map = new HashMap<>();
        // All three DLNA media keys map to the same GarneLorPlayer class.
        map.put(DpsPlayerCfg.KeyDlnaVideoPlayer, GarneLorPlayer.class);
        map.put(DpsPlayerCfg.KeyDlnaPicturePlayer, GarneLorPlayer.class);
        map.put(DpsPlayerCfg.KeyDlnaAudioPlayer, GarneLorPlayer.class);
        map.put(DpsPlayerCfg.KeyAirPlayer, MyAirdpsPlayer.class);
        map.put(DpsPlayerCfg.KeyMirrorPlayer, MyMirrorPlayer.class);

        return map;
    }

    @Override
    public void setMusicBackground(int resMipMap) {
        dpsMusicBg = resMipMap;
    }
}
