package org.anyrtc.core;

/** SKELETON */
public class AnyRTMP {
    private static final AnyRTMP instance = new AnyRTMP();
    public static AnyRTMP Inst() { return instance; }
    public org.webrtc.EglBase Egl() { return null; }
}
