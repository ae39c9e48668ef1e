/*
 * Holds process-wide static settings: app id, secret and mac type. getAppId and getMacType lazily
 * read the "dpsAppInfo" properties asset and cache the result in static fields. setAppId and
 * setSecret only fill a blank field, so calling setAppId before the first getAppId replaces the
 * asset value, and calling it afterwards has no effect. setMacType accepts only listed types.
 */
package cn.veldera.lib.wozkit.info;

import android.content.Context;
import android.text.TextUtils;

import cn.veldera.lib.wozkit.WozLogger;

import java.io.InputStream;
import java.util.Properties;

/**
 * Woz应用设置
 */
public class DpsAppConst {

    private static String appId;
    private static String secret;
    private static String allowedMacTypes = "none|auto|eth0|wlan|androidid|randomid";
    private static String macType;

    /**
     * 获取应用Id
     */
    public static String getAppId(Context context) {

        // An empty or missing APPID leaves appId blank, so the asset is read again on the next
        // call and null may be returned.
        if (TextUtils.isEmpty(appId)) {
            try {
                Properties props = new Properties();
                InputStream ins = context.getAssets().open("dpsAppInfo");
                props.load(ins);
                appId = props.getProperty("APPID");

                ins.close();
            } catch (Exception e) {
                e.printStackTrace();
                WozLogger.e("请在assets配置文件名为dpsAppInfo键为APPID的应用Id");
            }
        }
        return appId;
    }

    public static String getMacType(Context context){
        // Unlike getAppId, a failed read is cached as "none", and a missing key becomes "none"
        // below.
        if(macType == null){
            try {
                Properties props = new Properties();
                InputStream ins = context.getAssets().open("dpsAppInfo");
                props.load(ins);
                macType = props.getProperty("AUTHMACTYPE");
                ins.close();
            } catch (Exception e) {
                macType = "none";
            }
        }
        if (TextUtils.isEmpty(macType)) {
            macType = "none";
        }
        return macType.toLowerCase();
    }

    /**
     * 获取密钥
     */
    public static String getSecret() {
        return secret;
    }

    /**
     * 设置AppId
     * @param id 应用id
     */
    public static void setAppId(String id) {
        if (TextUtils.isEmpty(appId)) {
            appId = id;
        }
    }

    public static void setMacType(String type){
        String nType = type == null ? "" : type.toLowerCase();
        // The lowercased type is kept only if it occurs within allowedMacTypes; otherwise the
        // current value stays.
        if(allowedMacTypes.contains(nType)){
            macType = nType;
        }
    }

    public static void setSecret(String sec) {
        if (TextUtils.isEmpty(secret)) {
            secret = sec;
        }
    }
}
