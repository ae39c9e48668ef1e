// Stands in for WebRTC's EglBase: the shared EGL context that renderer views are initialised with.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public Context getEglBaseContext() {
        return context;
    }
}
