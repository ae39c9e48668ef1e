// Stands in for WebRTC's SurfaceViewRenderer: a SurfaceView that shows the stream a player feeds it.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    private EglBase.Context eglContext;
    private volatile String stream;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, Object events) {
        eglContext = sharedContext;
    }

    /** Gives back the EGL context that init took. */
    public void release() {
        eglContext = null;
    }

    /** Whether init gave the view an EGL context to draw with. */
    boolean isInitialized() {
        return eglContext != null;
    }

    /** The stream drawn into the view, null when none. */
    public String getStream() {
        return stream;
    }

    void show(String stream) {
        this.stream = stream;
    }
}
