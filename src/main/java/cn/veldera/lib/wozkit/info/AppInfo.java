/*
 * Reads facts about the running app from the Android package manager, resources and the app
 * settings. The constructor keeps the context and its package manager, which every getter uses.
 * getOwnPackageInfo queries this app's own package and swaps a blank PackageInfo in for a lookup
 * failure, so the version getters read default field values instead of throwing. The app id is
 * delegated to the cached asset setting in DpsAppConst.
 */
package cn.veldera.lib.wozkit.info;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息
 */
public class AppInfo {

    private Context context;
    private PackageManager packageManager;

    /**
     * 默认构造
     *
     * @param context 上下文
     */
    public AppInfo(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    /**
     * On NameNotFoundException it returns a fresh PackageInfo whose fields keep their defaults
     * rather than null, so callers can read fields directly.
     */
    private android.content.pm.PackageInfo getOwnPackageInfo(int flag) {
        android.content.pm.PackageInfo pi = null;
        try {
            pi = packageManager.getPackageInfo(context.getPackageName(), flag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return new android.content.pm.PackageInfo();
        }
        return pi;
    }

    /**
     * 获取AppID
     *
     * @return String
     */
    public String getAppId() {
        return DpsAppConst.getAppId(context);
    }

    /**
     * 获取应用名称
     *
     * @return String
     */
    public String getAppName() {

        try {
            // If the lookup failed, the blank PackageInfo has no applicationInfo, and the
            // resulting exception is caught below and turned into "".
            int labelRes = getOwnPackageInfo(0).applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取包名
     *
     * @return String
     */
    public String getPackageName() {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取应用版本号
     *
     * @return int
     */
    public int getVerCode() {
        // Gives 0 when the package lookup fails, because the blank PackageInfo is read.
        return getOwnPackageInfo(0).versionCode;
    }

    /**
     * 获取应用版本名称
     *
     * @return String
     */
    public String getVersion() {
        return getOwnPackageInfo(0).versionName;
    }

}
