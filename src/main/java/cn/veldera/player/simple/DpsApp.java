/*
 * Application that installs MultiDex in attachBaseContext, right after the base context is set, so
 * secondary dex files are available before other startup code runs.
 */
package cn.veldera.player.simple;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class DpsApp extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
