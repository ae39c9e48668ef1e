package cn.veldera.drender;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int isCurrent = 0x7f0300d1;
    public static final int value = 0x7f0301c8;
  }

  public static final class color {
    private color() {}

    public static final int c_white = 0x7f05002d;
    public static final int dps_light_blue = 0x7f050035;
    public static final int dps_light_green = 0x7f050036;
  }

  public static final class drawable {
    private drawable() {}

    public static final int button_with_border = 0x7f070060;
    public static final int focus_selector = 0x7f070062;
    public static final int ic_launcher_background = 0x7f070063;
    public static final int ic_launcher_foreground = 0x7f070064;
    public static final int image_btn_left = 0x7f070066;
    public static final int image_btn_pause = 0x7f070067;
    public static final int image_btn_play = 0x7f070068;
    public static final int image_btn_right = 0x7f070069;
    public static final int rounded_button = 0x7f070077;
  }

  public static final class id {
    private id() {}

    public static final int Title_video = 0x7f08000a;
    public static final int airdpsSurfaceView = 0x7f080042;
    public static final int audio_track_layout = 0x7f08004b;
    public static final int control_pane = 0x7f08006a;
    public static final int cv_dlna_video_rLayout = 0x7f08006e;
    public static final int cv_dlna_video_tips = 0x7f08006f;
    public static final int cv_video_rLayout = 0x7f080070;
    public static final int cv_video_tips = 0x7f080071;
    public static final int dps_cv_dlna_isv = 0x7f08007f;
    public static final int end_time = 0x7f08008c;
    public static final int imageSurfaceView = 0x7f0800a6;
    public static final int mirrorsufaceview = 0x7f0800b7;
    public static final int play_control_left = 0x7f0800ca;
    public static final int play_control_pause = 0x7f0800cb;
    public static final int play_control_play = 0x7f0800cc;
    public static final int play_control_right = 0x7f0800cd;
    public static final int seek = 0x7f0800ea;
    public static final int speed_1_x = 0x7f0800f3;
    public static final int speed_buttons_layout = 0x7f0800f4;
    public static final int start_time = 0x7f080103;
    public static final int title_imgView = 0x7f08011b;
    public static final int title_videoName = 0x7f08011d;
    public static final int txt_rtmp_status = 0x7f08012d;
    public static final int txt_status = 0x7f08012e;
    public static final int videoSurfaceView = 0x7f080133;
    public static final int video_loading = 0x7f080134;
    public static final int video_loading_speed = 0x7f080135;
  }

  public static final class layout {
    private layout() {}

    public static final int airdpsview = 0x7f0b001f;
    public static final int dps_cv_dlna_image = 0x7f0b0022;
    public static final int dps_cv_dlna_video = 0x7f0b0023;
    public static final int dps_cv_video = 0x7f0b0024;
    public static final int dps_play_pane = 0x7f0b0025;
    public static final int imagesurfaceview = 0x7f0b0026;
    public static final int mirrorview = 0x7f0b0027;
    public static final int seekbar_style = 0x7f0b0037;
    public static final int title = 0x7f0b003c;
    public static final int video = 0x7f0b003d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int dps_double_left = 0x7f0c0000;
    public static final int dps_double_right = 0x7f0c0001;
    public static final int dps_music_bg = 0x7f0c0002;
    public static final int handle = 0x7f0c0003;
    public static final int ic_launcher = 0x7f0c0004;
    public static final int ic_launcher_round = 0x7f0c0005;
    public static final int music_bg = 0x7f0c0007;
    public static final int pause = 0x7f0c0008;
    public static final int play = 0x7f0c0009;
    public static final int progressbar_blue = 0x7f0c000a;
    public static final int progressbar_white = 0x7f0c000b;
    public static final int title_video = 0x7f0c000c;
  }

  public static final class string {
    private string() {}

    public static final int digital_media_render = 0x7f0d001c;
    public static final int dlna = 0x7f0d001d;
    public static final int dmr_service_fail = 0x7f0d001e;
    public static final int dpsadb_connect_statu = 0x7f0d001f;
    public static final int myouworld = 0x7f0d0022;
    public static final int no_file_play = 0x7f0d0023;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] DpsPlayCtrlBtn = { 0x7f0300d1, 0x7f0301c8 };
    public static final int DpsPlayCtrlBtn_isCurrent = 0;
    public static final int DpsPlayCtrlBtn_value = 1;
  }

  public static final class xml {
    private xml() {}

    public static final int file_paths = 0x7f100000;
  }
}
