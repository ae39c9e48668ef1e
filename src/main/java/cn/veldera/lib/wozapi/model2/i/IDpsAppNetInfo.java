package cn.veldera.lib.wozapi.model2.i;

/**
 * App info the server hands back when the app is registered: feature and custom-player flags,
 * alias, start-up video and the app's server id.
 */
public interface IDpsAppNetInfo {
    boolean getiSupportGA();

    boolean getisCustomAir();

    boolean getisCustomVideo();

    boolean getisCustomAudio();

    boolean getisCustomPicture();

    boolean getisCustomMirror();

    boolean getiSupportMirror();

    boolean getisExtenRender();

    String getAlias();

    String getVideoUrl();

    long getId();

    boolean getiSupportQr();
}
