/*
 * String keys under which DpsPlayerDispenser stores player classes; activities list them in
 * dps_key_player metadata, separated by the pipe character.
 */
package cn.veldera.player.base;

public class DpsPlayerCfg{
    public final static String KeyDlnaPlayer = "dps_dlna_player";
    public final static String KeyDlnaVideoPlayer = "dlna_dps_video_player";
    public final static String KeyDlnaAudioPlayer = "dlna_dps_audio_player";
    public final static String KeyDlnaPicturePlayer = "dlna_dps_picture_player";
    public final static String KeyAirPlayer = "air_dps_player";
    public final static String KeyMirrorPlayer = "mirror_dps_player";
}
