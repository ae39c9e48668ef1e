// Stands in for the AnyRTC RTMP kit's guest player: it plays host:port into a renderer without
// connecting anywhere and reports through the helper on its own thread.
package org.anyrtc.core;

import android.app.Activity;

import org.webrtc.VideoRenderer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RTMPGuestKit {
    private final RTMPGuestHelper helper;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rtmp-guest");
        t.setDaemon(true);
        return t;
    });
    private VideoRenderer renderer;

    public RTMPGuestKit(Activity activity, RTMPGuestHelper helper, String id, byte mode) {
        this.helper = helper;
    }

    public void StartRtmpPlay(String ip, int port, long renderPointer) {
        worker.execute(() -> {
            VideoRenderer target = VideoRenderer.fromPointer(renderPointer);
            if (ip == null || port <= 0 || target == null) {
                helper.OnRtmplayerClosed(-1);
                return;
            }
            if (renderer != null) {
                renderer.show(null);
            }
            renderer = target;
            renderer.show(ip + ":" + port);
            helper.OnRtmplayerOK();
        });
    }

    public void StopRtmpPlay() {
        worker.execute(() -> {
            if (renderer != null) {
                renderer.show(null);
                renderer = null;
                helper.OnRtmplayerClosed(0);
            }
        });
    }

    public void Clear() {
        worker.shutdown();
    }
}
