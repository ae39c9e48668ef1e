/*
 * Builds the start-up request describing this device and app. OS and hardware details come from
 * android.os.Build, the MAC from DeviceInfo, the app id from AppInfo, and the name, IP and port
 * from the caller; every field is set once, in the constructor.
 */
package cn.veldera.lib.wozapi.model;

import android.content.Context;
import android.os.Build;

import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.lib.wozkit.info.DeviceInfo;

public class StartUpInput {
    public String mac;
    public String country;
    public String language;
    public int screenHeight;
    public int screenWidth;
    public String vRelease;
    public String vSdkInt;
    public String model;
    public String brand;
    public String board;
    public String product;
    public String host;
    public String user;
    public String manufacturer;
    public String name;
    public String ip;
    public String port;
    public String os;
    public String appId;

    public StartUpInput(
            Context context,
            String cName,
            String cIP,
            String cPort
    ) {
        DeviceInfo di = new DeviceInfo(context);
        AppInfo   ai  = new AppInfo(context);

        this.mac = di.TryGetMac();
        // Country, language and screen size are not read from the device; they are empty strings
        // and 0 every time.
        this.country = "";
        this.language = "";
        this.screenHeight = 0;
        this.screenWidth = 0;

        this.vRelease = Build.VERSION.RELEASE;
        // Stored as text: an SDK_INT of 30 becomes "30".
        this.vSdkInt = "" + Build.VERSION.SDK_INT;
        this.model = Build.MODEL;

        this.brand = Build.BRAND;
        this.board = Build.BOARD;
        this.product = Build.PRODUCT;

        this.host = Build.HOST;
        this.user = Build.USER;
        this.manufacturer = Build.MANUFACTURER;

        // The caller's name, IP and port are copied as given without checks, so null or malformed
        // values pass straight through; os is always the literal android.
        this.name = cName;
        this.ip = cIP;
        this.port = cPort;
        this.os = "android";
        this.appId = ai.getAppId();
    }
}
