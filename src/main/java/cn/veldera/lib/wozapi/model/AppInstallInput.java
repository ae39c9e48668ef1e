/*
 * Plain request object for an app installation, made of string identifiers for the app, device,
 * package and a secret, plus integer codes for platform, SDK level, version code, local count and
 * app type, all set and read through bean accessors.
 */
package cn.veldera.lib.wozapi.model;

public class AppInstallInput {

    private String appId;
    private String deviceId;
    private String packageName;
    private String secret;
    /**
     * The int fields start at 0 and the string fields at null, so any value the request needs must
     * be set explicitly before it is sent.
     */
    private int platform;
    private int verSdk;
    private int verCode;
    /**
     * localCount and the other ints carry no range check; a setter stores any int, including
     * negatives, unchanged.
     */
    private int localCount;
    private int appType;

    public String getAppId() {
        return appId;
    }

    public int getAppType() {
        return appType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getLocalCount() {
        return localCount;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPlatform() {
        return platform;
    }

    public String getSecret() {
        return secret;
    }

    public int getVerCode() {
        return verCode;
    }

    public int getVerSdk() {
        return verSdk;
    }

    public void setAppId(String appId) {
        this.appId = appId;

    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLocalCount(int localCount) {
        this.localCount = localCount;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setVerCode(int verCode) {
        this.verCode = verCode;
    }

    public void setVerSdk(int verSdk) {
        this.verSdk = verSdk;
    }

}
