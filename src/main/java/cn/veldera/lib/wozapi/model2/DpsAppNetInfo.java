/*
 * Holds the install reply in plain fields behind getter and setter pairs. Jackson binds JSON
 * through these pairs, and the rest of the app reads the values through the get-only
 * IDpsAppNetInfo. Keys the class does not declare are dropped by the annotation, so extra server
 * fields do not break parsing.
 */
package cn.veldera.lib.wozapi.model2;

import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Install reply. With a lower-case letter after get/set, the JSON keys are iSupportGA,
 * isCustomVideo, isExtenRender and so on. A missing key reads as false, 0 or null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DpsAppNetInfo implements IDpsAppNetInfo {
    /**
     * The app's server id; it stays 0 when the reply has no such key.
     */
    private long id;
    private String alias;
    /**
     * Start-up video address; null when the key is absent.
     */
    private String videoUrl;
    /**
     * Every flag field defaults to false, so a feature stays off unless the reply turns it on.
     */
    private boolean iSupportGA;
    private boolean iSupportQr;
    private boolean iSupportMirror;
    private boolean isCustomAir;
    private boolean isCustomVideo;
    private boolean isCustomAudio;
    private boolean isCustomPicture;
    private boolean isCustomMirror;
    private boolean isExtenRender;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Setters exist for the deserializer; code holding IDpsAppNetInfo sees only the getters.
     */
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * A getter and setter are one JSON property only while their suffix after get/set is
     * identical; renaming just one side splits the property, and the value no longer reaches the
     * getter.
     */
    @Override
    public boolean getiSupportGA() {
        return iSupportGA;
    }

    public void setiSupportGA(boolean iSupportGA) {
        this.iSupportGA = iSupportGA;
    }

    @Override
    public boolean getiSupportQr() {
        return iSupportQr;
    }

    public void setiSupportQr(boolean iSupportQr) {
        this.iSupportQr = iSupportQr;
    }

    @Override
    public boolean getiSupportMirror() {
        return iSupportMirror;
    }

    public void setiSupportMirror(boolean iSupportMirror) {
        this.iSupportMirror = iSupportMirror;
    }

    @Override
    public boolean getisCustomAir() {
        return isCustomAir;
    }

    public void setisCustomAir(boolean isCustomAir) {
        this.isCustomAir = isCustomAir;
    }

    @Override
    public boolean getisCustomVideo() {
        return isCustomVideo;
    }

    public void setisCustomVideo(boolean isCustomVideo) {
        this.isCustomVideo = isCustomVideo;
    }

    @Override
    public boolean getisCustomAudio() {
        return isCustomAudio;
    }

    public void setisCustomAudio(boolean isCustomAudio) {
        this.isCustomAudio = isCustomAudio;
    }

    @Override
    public boolean getisCustomPicture() {
        return isCustomPicture;
    }

    public void setisCustomPicture(boolean isCustomPicture) {
        this.isCustomPicture = isCustomPicture;
    }

    @Override
    public boolean getisCustomMirror() {
        return isCustomMirror;
    }

    public void setisCustomMirror(boolean isCustomMirror) {
        this.isCustomMirror = isCustomMirror;
    }

    @Override
    public boolean getisExtenRender() {
        return isExtenRender;
    }

    public void setisExtenRender(boolean isExtenRender) {
        this.isExtenRender = isExtenRender;
    }
}
