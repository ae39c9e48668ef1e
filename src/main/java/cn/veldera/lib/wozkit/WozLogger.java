/*
 * Static logger that sends each line to every registered adapter, with a logcat adapter installed
 * at class load. The adapter list is copy-on-write, so each log call iterates over a snapshot, and
 * adding or clearing adapters during a call does not disturb that loop.
 */
package cn.veldera.lib.wozkit;

import android.util.Log;

import cn.veldera.lib.wozkit.Logger.LogAdapter;
import cn.veldera.lib.wozkit.Logger.LogcatLogAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Errors and warnings always reach the adapters; info and json lines only while isDebug is set.
 */
public class WozLogger {
    public static final String TAG = "WozLogger";
    public static boolean isDebug = false;
    private static final List<LogAdapter> adapters = new CopyOnWriteArrayList<>();

    static {
        adapters.add(new LogcatLogAdapter());
    }

    public static void addLogAdapter(LogAdapter adapter) {
        adapters.add(adapter);
    }

    public static void clearLogAdapters() {
        // This also removes the built-in logcat adapter; after it, lines go only to adapters added
        // later.
        adapters.clear();
    }

    public static void e(String msg) {
        log(Log.ERROR, TAG, msg);
    }

    public static void w(String msg) {
        log(Log.WARN, TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            log(Log.INFO, tag, msg);
        }
    }

    public static void json(Object obj) {
        if (isDebug) {
            try {
                log(Log.DEBUG, TAG, JsonConvert.toJson(obj));
            } catch (Exception e) {
                // A serialization failure is reported as an error line in place of the JSON.
                log(Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    private static void log(int priority, String tag, String msg) {
        for (LogAdapter adapter : adapters) {
            // String.valueOf turns a null message into "null", so adapters never receive null.
            adapter.log(priority, tag, String.valueOf(msg));
        }
    }
}
