// Stands in for the AnyRTC RTMP kit's entry point: the one instance and its shared EGL context.
package org.anyrtc.core;

import org.webrtc.EglBase;

public class AnyRTMP {
    private static final AnyRTMP instance = new AnyRTMP();

    private final EglBase egl = new EglBase();

    public static AnyRTMP Inst() {
        return instance;
    }

    public EglBase Egl() {
        return egl;
    }
}
