/*
 * Holds process-wide renderer settings in static fields: native libraries are loaded when the
 * class initialises, app network info is accepted once, and ports, IDs and player options are
 * plain shared values. getHostIp picks a non-loopback IPv4 address from ethernet or wlan
 * interfaces, or from the interface named in useNetwork. The token, unique name and friendly name
 * persist in a private SharedPreferences file named after TAG_STRING, so they survive restarts.
 */
package cn.veldera.player.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;
import cn.veldera.lib.wozkit.WozLogger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.InvalidAlgorithmParameterException;
import java.util.Enumeration;

public class DpsInfoStore {

    /**
     * Written once by setDpsAppNetInfo and read by getDpsAppNetInfo; DpsPlayerDispenser reads it
     * when it first registers players.
     */
    private static IDpsAppNetInfo _dpsAppNetInfo = null;
    public static final String TAG_STRING = "GarnelorServer";
    /**
     * Becomes 0 only after all four libraries load; if any load fails it stays -1, though
     * libraries loaded before the failure remain loaded.
     */
    protected static int status = -1;
    private static Class dmsClass = null;
    public static int displayScaleType = 0;
    public static Handler handler = null;
    public static int mediaType = 0;
    public static float ijkPlayerSpeed = 1.0f;
    public static int ijkplayerDecoderType = 1;
    /**
     * The value auto makes getHostIp scan ethernet and wlan interfaces; any other value is taken
     * as an exact interface name.
     */
    public static String useNetwork = "auto";
    public static String dlnaIp = null;
    public static int mirrorPort = 4000;
    public static int airplayPort = 4002;
    public static int raopPort = 4001;
    public static int raopSocketFd = -1;
    public static boolean bShowTitleLogo = false;

    static{
        try{
            // Libraries load in this order; the first UnsatisfiedLinkError stops the rest and is
            // only logged.
            System.loadLibrary("garnelor");
            System.loadLibrary("fdk-aac");
            System.loadLibrary("myadps");
            System.loadLibrary("myadps-jni");
            status = 0;
        }catch(UnsatisfiedLinkError e) {
            Log.e(TAG_STRING, e.getMessage());
        }
    }

    /**
     * 设置应用网络信息,只能设置一次
     * @param dpsAppInfo 应用网络信息
     * @throws InvalidAlgorithmParameterException 如果重复添加
     */
    public static void setDpsAppNetInfo(IDpsAppNetInfo dpsAppInfo) throws InvalidAlgorithmParameterException {
        // Any second call throws, even with the same object; a first call with null leaves it
        // unset, so a later call is still accepted.
        if (_dpsAppNetInfo != null)
            throw new InvalidAlgorithmParameterException("参数只能初始化一次");

        _dpsAppNetInfo = dpsAppInfo;
    }

    public static IDpsAppNetInfo getDpsAppNetInfo(){
        // Returns null, with a logged error, when called before setDpsAppNetInfo.
        if (_dpsAppNetInfo == null) {
            WozLogger.e("流程错误");
            return null;
        }
        return _dpsAppNetInfo;
    }

    public static void setDMSClass(Class cls) {
        dmsClass = cls;
    }

    public static Class getDMSClass() {
        return dmsClass;
    }

    /**
     * The default 49158 is only a stored value; nothing here checks that the port is actually
     * free.
     */
    protected static int freePort = 49158;

    public static int getPort() {
        return freePort;
    }

    public static void setPort(int port) {
        freePort = port;
    }

    protected static String appID;

    public static String getAppID() {
        return appID;
    }

    public static void setAppID(String id) {
        appID = id;
    }

    protected static String deviceID;

    public static String getDeviceID() {
        return deviceID;
    }

    public static void setDeviceID(String id) {
        deviceID = id;
    }

    public static int authMode = 0;

    public static int getAuthMode() {
        return authMode;
    }

    public static void setAuthMode(int mode) {
        authMode = mode;
    }

    public static String getHostIp() {
        String hostIp = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (useNetwork.equals("auto")) {
                // First pass takes names containing eth or wlan0, so wlan0 is tried before other
                // wlan interfaces, which only the second pass reaches.
                while (nis.hasMoreElements()) {
                    NetworkInterface ni = nis.nextElement();
                    if (ni.getName().contains("eth") || ni.getName().contains("wlan0")) {
                        InetAddress ia = null;
                        Enumeration<InetAddress> ias = ni.getInetAddresses();
                        // Stops at the first IPv4 address; with none, ia is left at the last
                        // address listed, which the check below rejects if it contains a colon, as
                        // IPv6 text does.
                        while (ias.hasMoreElements()) {
                            ia = ias.nextElement();
                            if (ia instanceof Inet4Address) {
                                break;
                            }
                        }

                        if (ia != null && !ia.isLoopbackAddress() && ia.getHostAddress().indexOf(":") == -1) {
                            hostIp = ia.getHostAddress();
                            Log.e(TAG_STRING, "getHostip = " + ia.getHostAddress());
                            return hostIp;
                        }
                    }
                }

                // Re-fetches the enumeration because the first pass consumed it; this pass also
                // accepts names like wlan1.
                nis = NetworkInterface.getNetworkInterfaces();
                while (nis.hasMoreElements()) {
                    NetworkInterface ni = nis.nextElement();
                    if (ni.getName().contains("eth") || ni.getName().contains("wlan")) {
                        InetAddress ia = null;
                        Enumeration<InetAddress> ias = ni.getInetAddresses();
                        while (ias.hasMoreElements()) {
                            ia = ias.nextElement();
                            if (ia instanceof Inet4Address) {
                                break;
                            }
                        }

                        if (ia != null && !ia.isLoopbackAddress() && ia.getHostAddress().indexOf(":") == -1) {
                            hostIp = ia.getHostAddress();
                            Log.e(TAG_STRING, "getHostip = " + ia.getHostAddress());
                            return hostIp;
                        }
                    }
                }
            } else {
                // getByName yields null for an unknown name, so the method then returns null.
                NetworkInterface ni = NetworkInterface.getByName(useNetwork);
                if (ni != null) {
                    return getIpByInetAddresses(ni.getInetAddresses());
                }
            }
        } catch (Exception ex) {
            // Any exception, including one from a null useNetwork, ends here and the method
            // returns null.
            Log.e("GarneLorUtil", "fail to get host ip :\n");
        }

        return hostIp;
    }

    /**
     * Applies the same rule as getHostIp to one interface: first IPv4 address, else the last
     * address, rejected if loopback or containing a colon; an empty enumeration gives null.
     */
    public static String getIpByInetAddresses(Enumeration<InetAddress> ias) {
        InetAddress ia = null;
        while (ias.hasMoreElements()) {
            ia = ias.nextElement();
            if (ia instanceof Inet4Address) {
                break;
            }
        }

        if (ia == null) {
            return null;
        }
        if (!ia.isLoopbackAddress() && ia.getHostAddress().indexOf(":") == -1) {
            Log.e(TAG_STRING, "getHostip = " + ia.getHostAddress());
            return ia.getHostAddress();
        }
        return null;
    }

    /**
     * Returns 0 after committing, ignoring the commit result, and -1 without writing when context
     * is null.
     */
    public static int setAuthorizationToken(Context context, String token) {
        int result = 0;

        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(TAG_STRING, Context.MODE_PRIVATE).edit();
            editor.putString("DMR Authorization Token", token);
            editor.commit();
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Yields an empty string for a null context or when no token was stored.
     */
    public static String getAuthorizationToken(Context context) {
        if (context != null) {
            SharedPreferences garnelorPreference = context.getSharedPreferences(TAG_STRING, Context.MODE_PRIVATE);
            return garnelorPreference.getString("DMR Authorization Token", "");
        } else {
            return "";
        }
    }

    public static int setMediaRenderUUID(Context context, String uuid) {
        int result = 0;

        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(TAG_STRING, Context.MODE_PRIVATE).edit();
            editor.putString("DMR Unique Device Name", uuid);
            editor.commit();
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Unlike getAuthorizationToken, context must be non-null; returns an empty string when no name
     * was stored.
     */
    public static String getMediaRenderUUID(Context context) {
        SharedPreferences garnelorPreference = context.getSharedPreferences(TAG_STRING, Context.MODE_PRIVATE);
        return garnelorPreference.getString("DMR Unique Device Name", "");
    }

    public static void setMediaRenderName(Context context, String name) {
        SharedPreferences.Editor editor = context.getSharedPreferences(TAG_STRING, Context.MODE_PRIVATE).edit();
        editor.putString("DMR Friendly Name", name);
        editor.commit();
    }

    /**
     * Falls back to My Media Renderer when no friendly name was stored.
     */
    public static String getMediaRenderName(Context context) {
        SharedPreferences garnelorPreference = context.getSharedPreferences(TAG_STRING, Context.MODE_PRIVATE);
        return garnelorPreference.getString("DMR Friendly Name", "My Media Renderer");
    }

    public static void killGarneLor() {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid); // 杀死进程
        // Reached only if the process is still alive after killProcess; exits with status 10.
        System.exit(10);
    }
}
