/*
 * Names mac type strings that DeviceInfo.TryGetMac handles and DpsAppConst.setMacType accepts.
 */
package cn.veldera.lib.wozkit.info;

public class WozAuthType {
    public static final String AUTH_BY_ETH0 = "eth0";
    public static final String AUTH_BY_WLAN = "wlan";
    public static final String AUTH_BY_ANDROID_ID = "androidid";
    public static final String AUTH_BY_RANDOM_ID = "randomid";
    public static final String AUTH_BY_AUTO = "auto";
}
