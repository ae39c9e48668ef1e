/*
 * Maps player keys to activity classes so callers can find which activity plays a given kind of
 * cast. init adopts a caller-supplied map and, when the registry was empty, fills it from manifest
 * activities whose dps_key_player metadata names keys that the app network info allows. Get turns
 * the generic DLNA key into a per-media-type lookup, and isInTop reports whether the foreground
 * activity is one of the registered classes.
 */
package cn.veldera.player.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;
import cn.veldera.lib.wozkit.WozLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DpsPlayerDispenser {

    /**
     * Replaced by reference in initMap, so entries added later go into the map object the caller
     * passed.
     */
    protected static Map<String, Class<?>> map = new HashMap<>();

    public DpsPlayerDispenser() {

    }

    /**
     * The manifest scan runs only when the current registry is empty, as on first init; since the
     * caller's map then becomes the registry, passing an empty map again triggers another scan.
     */
    public static void init(Context context, Map<String, Class<?>> map) {
        if (DpsPlayerDispenser.map.isEmpty()) {
            initMap(map);
            // DpsInfoStore.setDpsAppNetInfo must have run first: a null value fails at the first
            // recognised key, since only the two lookup exceptions are caught.
            reg(context, DpsInfoStore.getDpsAppNetInfo());
        } else {
            initMap(map);
        }
    }

    private static void reg(Context context, IDpsAppNetInfo dpsAppNetInfo) {
        try {
            // GET_ACTIVITIES fills activities and GET_META_DATA fills each activity's metaData;
            // the scan needs both.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA|PackageManager.GET_ACTIVITIES);
            for (ActivityInfo item: packageInfo.activities) {
                if (item.metaData == null) {
                    continue;
                }

                String playerKeys = item.metaData.getString("dps_key_player");
                if (TextUtils.isEmpty(playerKeys)) {
                    continue;
                }
                // A class that fails to load ends the whole scan through the catch below, skipping
                // the remaining activities.
                Class<?> cls = Class.forName((item.name));
                // split takes a regex, so the pipe is escaped;
                // dlna_dps_video_player|air_dps_player gives two keys, and the same class is
                // registered under each one allowed. Unknown keys and KeyDlnaPlayer itself match
                // no case and are ignored.
                String[] keys = playerKeys.split("\\|");
                for (String key : keys) {
                    switch (key) {
                        case DpsPlayerCfg.KeyDlnaVideoPlayer:
                            if (dpsAppNetInfo.getisCustomVideo()) {
                                DpsPlayerDispenser.map.put(DpsPlayerCfg.KeyDlnaVideoPlayer, cls);
                            } else {
                                WozLogger.e("无权限注册 DLNA 视频播放器");
                            }
                            break;
                        case DpsPlayerCfg.KeyDlnaAudioPlayer:
                            if (dpsAppNetInfo.getisCustomAudio()) {
                                DpsPlayerDispenser.map.put(DpsPlayerCfg.KeyDlnaAudioPlayer, cls);
                            } else {
                                WozLogger.e("无权限注册 DLNA 音频播放器");
                            }
                            break;
                        case DpsPlayerCfg.KeyDlnaPicturePlayer:
                            if (dpsAppNetInfo.getisCustomPicture()) {
                                DpsPlayerDispenser.map.put(DpsPlayerCfg.KeyDlnaPicturePlayer, cls);
                            } else {
                                WozLogger.e("无权限注册 DLNA 图片播放器");
                            }
                            break;
                        case DpsPlayerCfg.KeyAirPlayer:
                            if (dpsAppNetInfo.getisCustomAir()) {
                                DpsPlayerDispenser.map.put(DpsPlayerCfg.KeyAirPlayer, cls);
                            } else {
                                WozLogger.e("无权限注册 AirPlay播放器");
                            }
                            break;
                        case DpsPlayerCfg.KeyMirrorPlayer:
                            if (dpsAppNetInfo.getisCustomMirror()) {
                                DpsPlayerDispenser.map.put(DpsPlayerCfg.KeyMirrorPlayer, cls);
                            } else {
                                WozLogger.e("无权限注册镜像播放器");
                            }
                            break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException |ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void check(IDpsAppNetInfo dpsAppNetInfo) {
        // Per-type DLNA warnings appear only when no generic KeyDlnaPlayer class is registered.
        if (!map.containsKey(DpsPlayerCfg.KeyDlnaPlayer)) {
            if (!map.containsKey(DpsPlayerCfg.KeyDlnaVideoPlayer)) {
                WozLogger.w("警告!未注册 DLNA 视频播放器");
            }
            if (!map.containsKey(DpsPlayerCfg.KeyDlnaAudioPlayer)) {
                WozLogger.w("警告!未注册 DLNA 音频播放器");
            }
            if (!map.containsKey(DpsPlayerCfg.KeyDlnaPicturePlayer)) {
                WozLogger.w("警告!未注册 DLNA 图片播放器");
            }
        }
        if (!map.containsKey(DpsPlayerCfg.KeyAirPlayer)) {
            WozLogger.w("警告!未注册 AirPlay 播放器");
        }
        if (!map.containsKey(DpsPlayerCfg.KeyMirrorPlayer)) {
            WozLogger.w("警告!未注册镜像播放器");
        }
    }

    private static void initMap(Map<String, Class<?>> map) {
        // The old map is emptied unless it is the same object, so other holders of it see it
        // cleared.
        if (DpsPlayerDispenser.map != map) {
            DpsPlayerDispenser.map.clear();
        }
        DpsPlayerDispenser.map = map;
    }

    public static Class<?> Get(String key, int mediaType) {
        // For KeyDlnaPlayer, media type 0 picks video, 1 audio and 2 picture, as DMRService numbers
        // them. Any other type looks up KeyDlnaPlayer itself. Returns null when nothing is
        // registered.
        if (key.equals(DpsPlayerCfg.KeyDlnaPlayer)) {
            switch (mediaType) {
                case 2:
                    return map.get(DpsPlayerCfg.KeyDlnaPicturePlayer);
                case 1:
                    return map.get(DpsPlayerCfg.KeyDlnaAudioPlayer);
                case 0:
                    return map.get(DpsPlayerCfg.KeyDlnaVideoPlayer);
                default:
                    return map.get(key);
            }
        } else {
            return map.get(key);
        }
    }

    public static boolean isInTop(Context context) {
        // Returns false for an empty registry without querying ActivityManager.
        if (DpsPlayerDispenser.map == null || DpsPlayerDispenser.map.size() == 0) {
            return false;
        }

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Only the top task is requested, and its top activity's class name is compared with
            // every registered class; any exception yields false.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
                ActivityManager.RunningTaskInfo taskInfo = runningTaskInfos.get(0);

                String topActivityFullName = taskInfo.topActivity.getClassName();
                for (Map.Entry<String, Class<?>> item: DpsPlayerDispenser.map.entrySet()) {
                    WozLogger.i(item.getValue().getName());
                    if (topActivityFullName.equals(item.getValue().getName())) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {

        }

        return false;
    }
}
