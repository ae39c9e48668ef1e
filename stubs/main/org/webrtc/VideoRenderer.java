// Stands in for WebRTC's VideoRenderer: wraps a renderer view behind the pointer a player draws through.
package org.webrtc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VideoRenderer {
    private static final AtomicLong nextPointer = new AtomicLong(1);
    private static final Map<Long, VideoRenderer> byPointer = new ConcurrentHashMap<>();

    private final SurfaceViewRenderer view;
    private final long pointer = nextPointer.getAndIncrement();

    public VideoRenderer(SurfaceViewRenderer view) {
        this.view = view;
        byPointer.put(pointer, this);
    }

    public long GetRenderPointer() {
        return pointer;
    }

    /** The renderer behind a pointer, null when none or when its view was never initialised. */
    public static VideoRenderer fromPointer(long pointer) {
        VideoRenderer renderer = byPointer.get(pointer);
        return renderer != null && renderer.view.isInitialized() ? renderer : null;
    }

    public void show(String stream) {
        view.show(stream);
    }
}
