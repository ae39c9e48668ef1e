package org.webrtc;

/** SKELETON */
public class VideoRenderer {
    public VideoRenderer(SurfaceViewRenderer view) {}
    public long GetRenderPointer() { return 0; }
}
