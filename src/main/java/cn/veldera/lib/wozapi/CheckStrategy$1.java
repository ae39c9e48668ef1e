package cn.veldera.lib.wozapi;

import android.content.Context;

import cn.veldera.lib.wozkit.WozStorage;

import java.util.TimerTask;

/**
 * Pushes device info only until a successful push sets Key_IsPushDeviceInfo, so a failed push is
 * retried on the next run.
 */
class CheckStrategy$1 extends TimerTask {
    Context context;
    @Override
    public void run() {
        if (!WozStorage.of(context).getAsBoolean(WozStorage.Key_IsPushDeviceInfo)) {
            new RxApkHttpClient(context).SetDeviceInfo();

        }
    }
}
