// Stands in for the AnyRTC RTMP kit's player callbacks, called on the kit's own thread.
package org.anyrtc.core;

public interface RTMPGuestHelper {
    void OnRtmplayerOK();

    void OnRtmplayerStatus(int width, int height);

    void OnRtmplayerCache(int msec);

    void OnRtmplayerClosed(int err);
}
