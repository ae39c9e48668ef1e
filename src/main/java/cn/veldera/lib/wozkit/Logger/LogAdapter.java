package cn.veldera.lib.wozkit.Logger;

/**
 * Receives every line WozLogger lets through.
 */
public interface LogAdapter {
    void log(int priority, String tag, String message);
}
