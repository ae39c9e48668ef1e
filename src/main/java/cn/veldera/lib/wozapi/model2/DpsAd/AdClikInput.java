package cn.veldera.lib.wozapi.model2.DpsAd;

/**
 * Body of OpenAd/AdClick: the clicked ad and this app's id.
 */
public class AdClikInput {
    private int adId;
    private String appId;

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
