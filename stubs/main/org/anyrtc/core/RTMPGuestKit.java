package org.anyrtc.core;

import android.app.Activity;

/** SKELETON */
public class RTMPGuestKit {
    public RTMPGuestKit(Activity activity, RTMPGuestHelper helper, String id, byte mode) {}
    public void StartRtmpPlay(String ip, int port, long renderPointer) {}
    public void StopRtmpPlay() {}
    public void Clear() {}
}
