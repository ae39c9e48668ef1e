package cn.veldera.lib.player.core;

import android.app.Application;
import android.util.Log;

import cn.veldera.player.base.DpsInfoStore;

public class PlayerApp extends Application {

    public static String TAG = "garnelor-app";
    /**
     * Installed as the default handler for all threads. The first crash is logged only once, but
     * DpsInfoStore.killGarneLor runs on every uncaught exception, even a repeat.
     */
    private class MyshareUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        public boolean crashReported = false;

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {

            // the crash is only reported once, but garnelor is killed every time
            if (!crashReported) {
                // Set before logging so that a throw from Log.e cannot cause a second report.
                crashReported = true;

                try {
                    Log.e(TAG, "FATAL EXCEPTION: " + thread.getName(), throwable);
                }
                catch (Throwable internalError) {
                    try {
                        Log.e(TAG, "Error reporting crash", internalError);
                    }
                    catch (Throwable t) {
                        // ignore
                    }
                }
            }

            Log.e(TAG, "before we quit, kill garnelor");
            //杀掉mydlna
            DpsInfoStore.killGarneLor();
        }
    }




    @Override
    public void onCreate() {
        super.onCreate();
        new DpsInfoStore();
        // Installed after super.onCreate and replaces any previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(new MyshareUncaughtExceptionHandler());
    }

    @Override
    public void onTerminate(){
        super.onTerminate();
        //杀掉mydlna
        DpsInfoStore.killGarneLor();
    }
}
