package org.webrtc;

/** SKELETON */
public class EglBase {
    public static class Context {}
    public Context getEglBaseContext() { return null; }
}
