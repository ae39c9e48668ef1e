/*
 * Tracks whether the DLNA service is started, using a static started flag and reference count on
 * top of the inherited DpsInfoStore state. getStartState checks the player id and the inherited
 * status, then stores the host IP in dlnaIp, sets the flag and counts a reference. Each start
 * result of 0 or 1 adds one reference, which one resetState call removes, and the last release
 * clears the flag and IP. The putPreference overloads write to a private preferences file named
 * GarnelorServer.
 */
package com.garnelor.dlna.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.RxEventBus;
import cn.veldera.player.base.evmsg.StartDlnaState;

public class GarneLorUtil extends DpsInfoStore {
    /**
     * Starts at -1 so the first id handed out is 0.
     */
    public static int globalNotificationId = -1;
    public static boolean bDlnaStarted = false;
    public static int refCount = 0;

    public static int getNotificationId() {
        // Pre-increment: the first call returns 0, the next 1, and so on.
        return ++globalNotificationId;
    }

    /**
     * @return 0 means startDlna successfully
     * -1 means startDlna unsuccessfully, e.g. the player is not set up, the store is not initialized or the host ip is null
     * 1 means it is already start
     */
    public static int getStartState(final Context context) {
        try {
            // An id below 1 or any exception while reading it gives -1, but only the id case posts
            // a StartDlnaState event.
            if (MYOUPlayer.nonSafe().get().getId() < 1) {
                Log.i("GarnelorServer", "非正常流程启动服务错误");
                RxEventBus.of().emit(new StartDlnaState(false, "非正常流程启动服务错误"));
                return -1;
            }
        } catch (Exception e) {
            Log.i("GarnelorServer", "非正常流程启动服务错误");
            return -1;
        }
        // status is inherited from DpsInfoStore, and any nonzero value fails the start.
        if (status != 0) {
            Log.i("GarnelorServer", "GarneLor [getStartState] is not init correctly");
            RxEventBus.of().emit(new StartDlnaState(false, "GarneLor [startDLNA] is not init correctly"));
            return -1;
        }
        // When already started, this adds a reference and returns 1 without refreshing dlnaIp.
        if (bDlnaStarted) {
            refCount++;
            Log.e("GarnelorServer", "GarneLor [getStartState] --------is already start.");
            return 1;
        } else {
            String ip = DpsInfoStore.getHostIp();
            if (ip == null) {
                Log.e("GarnelorServer", "Ip is unavailable,getStartState fails");
                RxEventBus.of().emit(new StartDlnaState(false, "Ip is unavailable,getStartState fails"));
                return -1;
            } else {
                // State changes only after a non-null IP, so a failed lookup leaves the flag and
                // count as they were.
                dlnaIp = ip;
                bDlnaStarted = true;
                refCount++;
            }
        }
        return 0;
    }


    public static void putPreference(Context context, String key, Boolean val) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("GarnelorServer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, val);
            // commit writes synchronously, and a null context skips the write without notice.
            editor.commit();
        }
    }

    public static void resetState(Context context) {
        if (status != 0) {
            Log.e("GarnelorServer", "GarneLor [resetState] is not init correctly");
            return;
        }
        // Returning here keeps refCount from dropping when nothing was started.
        if (!bDlnaStarted)
            return;
        // For example, two starts give a count of 2, so the first reset leaves 1 and keeps dlnaIp.
        refCount--;
        // Only the last release clears the started flag and the stored IP.
        if (refCount == 0) {
            bDlnaStarted = false;
            DpsInfoStore.dlnaIp = null;
            Log.e("GarnelorServer", "GarneLor resetState");
        }
        Log.e("GarnelorServer", "resetState");
    }

    public static void putPreference(Context context, String key, String val) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("GarnelorServer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, val);
            editor.commit();
        }
    }
}
