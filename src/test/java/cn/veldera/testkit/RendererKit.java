package cn.veldera.testkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cn.veldera.stubs.ShadowDMRService;

import com.garnelor.dlna.service.DMRService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * DMRService running from the granted state with the engine stand-in started, and bindService
 * answered with its binder (Robolectric does not bind services by itself).
 */
public final class RendererKit {
    private RendererKit() {
    }

    public static DMRService startDmrService(Application app) throws Exception {
        TestState.grant(app, TestState.appInfo(false));
        DMRService service = Robolectric.buildService(DMRService.class).create().get();
        waitFor(() -> ShadowDMRService.isRunning() && service.audioManager != null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DMRService.class),
                service.onBind(new Intent(app, DMRService.class)));
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, at most 5 s. */
    public static void waitFor(BooleanSupplier condition) {
        try {
            if (!MainLoop.until(condition, 5000)) {
                throw new AssertionError("timed out");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
