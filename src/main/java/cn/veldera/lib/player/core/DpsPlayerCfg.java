/*
 * String keys naming the player slots for mirror, DLNA video, audio, picture, AirPlay and generic
 * DLNA playback; MYOUPlayer looks up KeyDlnaPlayer in DpsPlayerDispenser to open startup videos.
 */
package cn.veldera.lib.player.core;

public class DpsPlayerCfg {
    public static final  String KeyMirrorPlayer = "mirror_dps_player";
    public static final  String KeyDlnaVideoPlayer = "dlna_dps_video_player";
    public static final  String KeyDlnaAudioPlayer = "dlna_dps_audio_player";
    public static final  String KeyDlnaPicturePlayer = "dlna_dps_picture_player";
    public static final  String KeyAirPlayer = "air_dps_player";
    public static final  String KeyDlnaPlayer = "dps_dlna_player";
}
