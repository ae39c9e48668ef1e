/*
 * Each call opens the file in append mode, writes one line of time, priority, tag and message, and
 * closes it again. The method is synchronized, so lines from one adapter instance are written one
 * at a time.
 */
package cn.veldera.lib.wozkit.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends each line to wozlogger.log in the process's temporary directory (the app cache on
 * Android).
 */
public class DiskLogAdapter implements LogAdapter {
    private final File file = new File(System.getProperty("java.io.tmpdir"), "wozlogger.log");

    @Override
    public synchronized void log(int priority, String tag, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + priority + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            // An I/O failure is only printed, so logging never throws into the caller.
            e.printStackTrace();
        }
    }
}
