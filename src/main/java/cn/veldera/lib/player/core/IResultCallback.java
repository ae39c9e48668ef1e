/*
 * Callback reporting an operation's success, or its failure with the thrown exception.
 */
package cn.veldera.lib.player.core;

public interface IResultCallback {
    void OnSuccess();
    void OnError(Throwable ex);
}
