/*
 * Builds device identifier strings from network hardware addresses, the Android ID, or a random id
 * kept in SQLite. Id joins TryGetMac and TryGetBluetoothMac with '#'. TryGetMac picks its source
 * from the mac type in DpsAppConst: "none" and "auto" use getFallbackMac, which tries the eth0
 * sysfs file, then the interface that owns the host IP from DpsInfoStore, then wlan0; named types
 * go to their own readers. Most failures are swallowed and come back as "", null or the literal
 * string "null" instead of an exception.
 */
package cn.veldera.lib.wozkit.info;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.lib.wozkit.WozStorage;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * 设备信息对象
 *
 */
public class DeviceInfo {

    private Context context;

    /**
     * 默认构造
     *
     * @param context 上下文
     */
    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * 尝试获取唯一设备ID
     *
     * @return String
     */
    public String Id() {
        // For example, an eth0 address with a failed Bluetooth lookup gives
        // "AA:BB:CC:DD:EE:FF#null".
        return TryGetMac() + '#' + TryGetBluetoothMac();
    }

    /**
     * 尝试获取蓝牙Mac
     *
     * @return String 蓝牙mac
     */
    public String TryGetBluetoothMac() {
        String blueMac;
        try {
            // From API 24 the Bluetooth adapter is not queried; the wlan0 sysfs address, or eth0
            // as its fallback, is returned instead.
            if (Build.VERSION.SDK_INT < 24) {
                BluetoothAdapter bda;
                bda = BluetoothAdapter.getDefaultAdapter();
                blueMac = bda.getAddress();
            } else {
                blueMac = readWlan0Mac();
            }
        } catch (Exception ex) {
            // Any exception, such as a null default adapter, becomes the literal string "null".
            blueMac = "null";
        }
        return blueMac;
    }

    /**
     * 尝试获取Mac地址
     *
     * @return String mac地址
     */
    public String TryGetMac() {
        String uid = "";
        String macType = DpsAppConst.getMacType(context);
        if (macType != null) {
            macType = macType.toLowerCase();
            // Both "none" and "auto" take the same fallback chain.
            if (macType.equals("none") || macType.equals("auto")) {
                uid = getFallbackMac();
            } else if (macType.equals("eth0")) {
                // The sysfs read is tried first, and interfaces are enumerated only when it yields
                // null or "".
                uid = readEth0Mac();
                if(TextUtils.isEmpty(uid))
                    uid = getMacByInterface(macType);
            } else if (macType.equals("wlan")) {
                uid = getWlanMac();
            }else if (macType.equals("androidid")) {
                uid = loadAndroidId();
            }else if(macType.equals("randomid")){
                uid = getRandomId();
            }
            else {
                // Any other type is treated as an interface name; below API 24, getMacByInterface
                // returns the Wi-Fi connection MAC whatever the name.
                uid = getMacByInterface(macType);
            }
        }else {
            uid = getFallbackMac();
        }

        return uid;
    }

    /**
     * The value is cached under "dps_android_id" in WozStorage, so once a non-empty value is
     * stored, later calls return it without querying Settings.
     */
    private String loadAndroidId(){
        String cachedId = WozStorage.of(context).getAsString("dps_android_id", "");
        if(!TextUtils.isEmpty(cachedId))
            return cachedId;

        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            WozStorage.of(context).put("dps_android_id", androidId);
        }catch (Exception ex){
            androidId = getRandomId().substring(16);
            WozStorage.of(context).put("dps_android_id", androidId);
        }

        return androidId;

    }

    /**
     * Reads in 4096-char chunks until read returns -1, appending only the count actually read on
     * each pass.
     */
    private  String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        char[] buffer = new char[4096];
        while((cp = rd.read(buffer)) >= 0) {
            sb.append(buffer, 0, cp);
        }
        return sb.toString();
    }

    private  String readFileText(String filePath) throws IOException  {
        //Open the file for reading
        FileReader reader = new FileReader(filePath);
        String text = readAll(reader);
        reader.close();
        return text;
    }

    /**
     * Runs cat on the eth0 sysfs address file and keeps the first line, trimmed. It returns null
     * when no line comes back or an IOException occurs, and callers treat null like "".
     */
    private String readEth0Mac() {

        String macSerial = null;
        String str = "";
        LineNumberReader input = null;

        try {
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/eth0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            input = new LineNumberReader(ir);

            for (; null != str; ) {
                str = input.readLine();

                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
        } catch (IOException ex) {
            // 赋予默认值
            ex.printStackTrace();
        }finally {
            try {
                if(input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return macSerial;
    }

    /**
     * Same first-line read for wlan0, but it starts from "", so an empty or failed read leaves ""
     * and triggers the eth0 file fallback below.
     */
    private String readWlan0Mac() {
        String macSerial = "";
        try {
            Process pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            for (String str = ""; str != null;) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if ("".equals(macSerial)) {
            try {
                File file = new File("/sys/class/net/eth0/address");
                if (file.exists()) {
                    // The text is upper-cased and cut to 17 characters, the length of a six-byte
                    // colon address, so "aa:bb:cc:dd:ee:ff\n" becomes "AA:BB:CC:DD:EE:FF". A
                    // shorter file makes substring throw, which is caught and leaves "".
                    return readFileText("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return macSerial;
    }

    /**
     * Returns "" when wlan0 exists without a hardware address, and "null" when wlan0 is not found
     * or an exception is swallowed.
     */
    private String getWlanMac() {
        String blueMac = "null";
        try {
            // Below API 24 the MAC comes from WifiManager's connection info instead of interface
            // enumeration.
            if (Build.VERSION.SDK_INT < 24) {
                WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                return wifi.getConnectionInfo().getMacAddress();
            } else {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;

                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two upper-case hex digits and a colon; %02X prints a
                        // negative byte in unsigned form, so (byte)0xAB gives "AB:".
                        res1.append(String.format("%02X:",b));
                    }

                    if (res1.length() > 0) {
                        // Drops the trailing colon, so six bytes give 17 characters.
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }

        } catch (Exception ex) {
            blueMac = "null";
        }
        return blueMac;
    }

    /**
     * Whatever getWlanMac returns, including "" or "null", is passed on as the final answer.
     */
    private String getFallbackMac() {
        String eth0 = readEth0Mac();
        if (TextUtils.isEmpty(eth0)) {
            eth0 = getMacByHostIp();
        }

        if (!TextUtils.isEmpty(eth0)) {
            return eth0;
        }

        return getWlanMac();
    }

    /**
     * Resolves the host IP string from DpsInfoStore and finds the interface bound to it. A missing
     * interface or hardware address throws inside the try, so the result is "".
     */
    private String getMacByHostIp() {
        String hardWareAddress = "";
        StringBuilder res1 = new StringBuilder();
        try {
            NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(DpsInfoStore.getHostIp()));
            byte[] macBytes = nif.getHardwareAddress();
            for (byte b :macBytes) {
                res1.append(String.format("%02X:",b));
            }

            if (res1.length() > 0) {
                res1.deleteCharAt(res1.length() - 1);
            }
            hardWareAddress = res1.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hardWareAddress;
    }

    /**
     * Returns "" for a matching interface that has no hardware address, and "null" when nothing
     * matches or an exception is swallowed.
     */
    private String getMacByInterface(String name) {
        try {
            if(Build.VERSION.SDK_INT < 24){

                WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                return wifi.getConnectionInfo().getMacAddress();
            }

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(name)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                String addr = buf.toString();
                return addr;
            }
        } catch (Exception ex) {
        }
        return "null";
    }

    /**
     * Reads at most one row (limit "1"); only when the table is empty does it create and store a
     * new id, so later calls return the same value until the table is emptied or rebuilt.
     */
    private String getRandomId(){

        DeviceDbKit dbHelper = new DeviceDbKit(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        Cursor cursor = database.query(DeviceDbKit.TABLE_USERS,new String[]{DeviceDbKit.COLUMN_ID,DeviceDbKit.COLUMN_RANDOM_ID},
                null,null,null,null,null,"1");

        String randomId;
        if(cursor.moveToFirst()){
            randomId = cursor.getString(cursor.getColumnIndexOrThrow(DeviceDbKit.COLUMN_RANDOM_ID));
        }else {
            UUID uid = UUID.randomUUID();
            // 去掉字符串中的-
            randomId =  uid.toString().replace("-","").substring(0,16);
            saveRandomId(dbHelper, randomId);
        }

        cursor.close();

        return randomId;
    }

    /**
     * Deleting every row before the insert keeps the table at a single row, which is the one the
     * limited query in getRandomId reads.
     */
    private void saveRandomId(DeviceDbKit dbh,String ranId){
        SQLiteDatabase database = dbh.getWritableDatabase();

        database.delete(DeviceDbKit.TABLE_USERS,null,null);

        ContentValues values = new ContentValues();
        values.put(DeviceDbKit.COLUMN_RANDOM_ID, ranId);
        database.insert(DeviceDbKit.TABLE_USERS, null, values);
    }
}
