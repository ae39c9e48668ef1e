/*
 * Forwards each line to logcat unchanged, using the priority as the android.util.Log level.
 */
package cn.veldera.lib.wozkit.Logger;

import android.util.Log;

public class LogcatLogAdapter implements LogAdapter {
    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
