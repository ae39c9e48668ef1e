package org.anyrtc.core;

/** SKELETON */
public interface RTMPGuestHelper {
    void OnRtmplayerOK();
    void OnRtmplayerStatus(int width, int height);
    void OnRtmplayerCache(int msec);
    void OnRtmplayerClosed(int err);
}
