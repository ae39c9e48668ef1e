// Stand-in for the native DLNA renderer engine (libgarnelor) behind DMRService's native_* methods, for the host only.
package cn.veldera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garnelor.dlna.service.DMRService;
import com.garnelor.dlna.service.PositionInfo;
import com.garnelor.dlna.service.RenderStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * A plain renderer engine in place of the native one; no sockets. It keeps what DMRService gives it
 * (name, token, app/device/uuid info, auth mode, the observer, the last RenderStatus) and runs while
 * native_dmrStart has answered 0 and native_dmrStop has not been called. Registered in
 * robolectric.properties (shadows=cn.veldera.stubs.ShadowDMRService); call reset() between tests.
 *
 * <p>Controller's side (static): each call reaches DMRService's registered observer the way the
 * engine would, on an engine thread of its own, and hands back the observer's answer as a Future
 * (it fails with IllegalStateException while the engine is not running):
 * <pre>
 *   setUri(uri, metadata)       observer.setDataSource(session, fd, uri, metadata, "")
 *   play() / pause()            observer.play(session, fd, "1") / pause(session, fd)
 *   seek(ms)                    observer.seek(session, fd, "REL_TIME", ms)
 *   stop(reason)                observer.stop(session, fd, reason)
 *   position()                  observer.getPosition(session, fd), then the PositionInfo of the
 *                               last RenderStatus the renderer reported (null if none)
 *   getVolume() / setVolume(v)  observer.getVolume / setVolume(session, fd, "Master", v)
 *   getMute() / setMute(m)      observer.getMute / setMute(session, fd, "Master", m)
 *   action(name, param)         observer.setGeneralAction(session, fd, name, param)
 * </pre>
 * session/fd are the controller's address and socket, "127.0.0.1"/0 unless useSession(...) sets
 * others. await(future) idles the main looper until the answer is there (at most 10 s), for calls
 * whose answer needs main-thread work (e.g. a raopMirror push waiting for its player).
 * State: isRunning(), ip(), port(), name(), token(), appId(), deviceId(), uuid(), authMode(),
 * lastStatus().
 */
@Implements(DMRService.class)
public class ShadowDMRService extends ShadowService {
    private static final ExecutorService engineThreads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dmr-engine");
        t.setDaemon(true);
        return t;
    });

    private static volatile boolean running;
    private static volatile String ip;
    private static volatile int port;
    private static volatile String name;
    private static volatile String token;
    private static volatile String appId;
    private static volatile String deviceId;
    private static volatile String uuid;
    private static volatile int authMode;
    private static volatile Object observer;
    private static volatile RenderStatus lastStatus;
    private static volatile String sessionId = "127.0.0.1";
    private static volatile int socketFd = 0;

    public static synchronized void reset() {
        running = false;
        ip = null;
        port = 0;
        name = null;
        token = null;
        appId = null;
        deviceId = null;
        uuid = null;
        authMode = 0;
        observer = null;
        lastStatus = null;
        sessionId = "127.0.0.1";
        socketFd = 0;
    }

    @Implementation
    protected void native_dmrSetInfo(String appID, String hostId, String nameUUID, int mode) {
        appId = appID;
        deviceId = hostId;
        uuid = nameUUID;
        authMode = mode;
    }

    @Implementation
    protected int native_dmrStart(String hostIP, int dmrPort) {
        synchronized (ShadowDMRService.class) {
            if (running) {
                return -3;
            }
            if (hostIP == null || hostIP.isEmpty()) {
                return -1;
            }
            if (dmrPort <= 0 || dmrPort > 65535) {
                return -2;
            }
            ip = hostIP;
            port = dmrPort;
            running = true;
            return 0;
        }
    }

    @Implementation
    protected int native_dmrStop() {
        synchronized (ShadowDMRService.class) {
            if (!running) {
                return -1;
            }
            running = false;
            return 0;
        }
    }

    @Implementation
    protected void native_dmrSetAuthorizationToken(String authToken) {
        token = authToken;
    }

    @Implementation
    protected void native_dmr_add_remove_DMRObserver(
            @ClassName("com.garnelor.dlna.service.DMRService$IDMRObserver") Object dmrObserver, boolean isAdd) {
        synchronized (ShadowDMRService.class) {
            if (isAdd) {
                observer = dmrObserver;
            } else if (observer == dmrObserver) {
                observer = null;
            }
        }
    }

    @Implementation
    protected void native_dmrSetName(String friendlyName) {
        name = friendlyName;
    }

    @Implementation
    protected void native_dmr_sendRenderStatus(RenderStatus status) {
        lastStatus = status;
    }

    public static boolean isRunning() {
        return running;
    }

    public static String ip() {
        return ip;
    }

    public static int port() {
        return port;
    }

    public static String name() {
        return name;
    }

    public static String token() {
        return token;
    }

    public static String appId() {
        return appId;
    }

    public static String deviceId() {
        return deviceId;
    }

    public static String uuid() {
        return uuid;
    }

    public static int authMode() {
        return authMode;
    }

    public static RenderStatus lastStatus() {
        return lastStatus;
    }

    public static void useSession(String controllerSessionId, int controllerSocketFd) {
        sessionId = controllerSessionId;
        socketFd = controllerSocketFd;
    }

    public static Future<Integer> setUri(String uri, String metadata) {
        return call("setDataSource", sessionId, socketFd, uri, metadata, "");
    }

    public static Future<Integer> play() {
        return call("play", sessionId, socketFd, "1");
    }

    public static Future<Integer> pause() {
        return call("pause", sessionId, socketFd);
    }

    public static Future<Integer> seek(int ms) {
        return call("seek", sessionId, socketFd, "REL_TIME", ms);
    }

    public static Future<Integer> stop(int reason) {
        return call("stop", sessionId, socketFd, reason);
    }

    public static Future<PositionInfo> position() {
        final String session = sessionId;
        final int fd = socketFd;
        return engineThreads.submit(() -> {
            invoke("getPosition", session, fd);
            RenderStatus status = lastStatus;
            return status == null ? null : status.positionInfo;
        });
    }

    public static Future<Integer> getVolume() {
        return call("getVolume", sessionId, socketFd, "Master");
    }

    public static Future<Integer> setVolume(int volume) {
        return call("setVolume", sessionId, socketFd, "Master", volume);
    }

    public static Future<Integer> getMute() {
        return call("getMute", sessionId, socketFd, "Master");
    }

    public static Future<Integer> setMute(int mute) {
        return call("setMute", sessionId, socketFd, "Master", mute);
    }

    public static Future<String> action(String actionName, String param) {
        return call("setGeneralAction", sessionId, socketFd, actionName, param);
    }

    /** Waits for an answer on the main (test) thread, idling the main looper meanwhile. */
    public static <T> T await(Future<T> future) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                return future.get(20, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Future<T> call(String method, Object... args) {
        return engineThreads.submit(() -> (T) invoke(method, args));
    }

    private static Object invoke(String method, Object... args) throws Exception {
        Object target = observer;
        if (!running || target == null) {
            throw new IllegalStateException("renderer engine is not running");
        }
        Class<?> observerType = Class.forName("com.garnelor.dlna.service.DMRService$IDMRObserver",
                false, DMRService.class.getClassLoader());
        for (Method m : observerType.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(method);
    }
}
