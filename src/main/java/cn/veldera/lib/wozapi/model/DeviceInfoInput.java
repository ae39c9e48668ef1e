/*
 * Snapshot of the current device for sending to the API, filled once in the constructor from
 * DeviceInfo and the android.os.Build constants; nothing refreshes it afterwards.
 */
package cn.veldera.lib.wozapi.model;

import android.content.Context;
import android.os.Build;

import cn.veldera.lib.wozkit.info.DeviceInfo;

public class DeviceInfoInput {
    public String DeviceId;
    public String Country;
    public String Language;
    public int ScreenHeight;
    public int ScreenWidth;

    public String VRelease;
    public String VSdkInt;
    public String Model;
    public String Brand;
    public String Board;
    public String Product;
    public String Host;
    public String User;
    public String Manufacturer;

    public DeviceInfoInput(Context context) {
        DeviceInfo di = new DeviceInfo(context);

        this.DeviceId = di.Id();
        // Country, language and screen size are not read from the device: every instance gets
        // empty strings and 0.
        this.Country = "";
        this.Language = "";
        this.ScreenHeight = 0;
        this.ScreenWidth = 0;

        this.VRelease = Build.VERSION.RELEASE;
        // SDK_INT is an int, so prefixing an empty string turns it into text; for example, 33
        // becomes "33".
        this.VSdkInt = "" + Build.VERSION.SDK_INT;
        this.Model = Build.MODEL;

        this.Brand = Build.BRAND;
        this.Board = Build.BOARD;
        this.Product = Build.PRODUCT;

        this.Host = Build.HOST;
        this.User = Build.USER;
        this.Manufacturer = Build.MANUFACTURER;

    }
}
