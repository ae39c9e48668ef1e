package cn.veldera.player.simple.toolkit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetKit {
    private Context context;

    public NetKit(Context context) {
        this.context = context;
    }

    /**
     * The ConnectivityManager type of the active connection (TYPE_WIFI, TYPE_ETHERNET, ...), or -1
     * when none is connected.
     */
    public int getConnectedType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    /**
     * The current Wi-Fi name without its quotes, or "" when it can't be read.
     */
    public String WifiName() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        return info.getSSID().replace("\"", "");
    }
}
