/*
 * Checks what a DMRService start publishes as StartDlnaState on the event bus and what it passes
 * to the engine. A granted start publishes one true state and passes the stored ip, port, name,
 * token, uuid, app id and device id. A second service only adds to the reference count. Each
 * failed start breaks one input after grant and must publish exactly one false state with its
 * message, read through startOnce.
 */
package com.garnelor.dlna.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.veldera.testkit.RendererKit.idle;
import static cn.veldera.testkit.RendererKit.waitFor;

import android.app.Application;

import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.RxEventBus;
import cn.veldera.player.base.evmsg.StartDlnaState;
import cn.veldera.stubs.ShadowDMRService;
import cn.veldera.testkit.TestState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DMRServiceStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * States may be added on a thread other than the test's, which reads the list while it grows.
     */
    private final List<StartDlnaState> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void grantedStartRunsEngineWithStoredIdentity() throws Exception {
        TestState.grant(app, TestState.appInfo(false));
        listen();
        DMRService service = Robolectric.buildService(DMRService.class).create().get();
        waitFor(() -> !states.isEmpty());

        assertTrue(states.get(0).state);
        assertTrue(ShadowDMRService.isRunning());
        assertEquals(DpsInfoStore.getHostIp(), ShadowDMRService.ip());
        assertEquals(DpsInfoStore.getPort(), ShadowDMRService.port());
        assertEquals("云屏TV-123", ShadowDMRService.name());
        assertEquals(DpsInfoStore.getAuthorizationToken(app), ShadowDMRService.token());
        assertEquals("5f0c3a52-1d2e-4c8b-9a57-0d1c2b3a4f60", ShadowDMRService.uuid());
        assertEquals(DpsInfoStore.getAppID(), ShadowDMRService.appId());
        assertEquals(DpsInfoStore.getDeviceID(), ShadowDMRService.deviceId());
        waitFor(() -> service.audioManager != null);

        // a second start only counts up: no second engine start, no second state
        DMRService second = Robolectric.buildService(DMRService.class).create().get();
        // The second create only raises the count to 2; the engine is not started again.
        waitFor(() -> GarneLorUtil.refCount == 2);
        idle();
        // The second service builds no serviceImpl and publishes no second state.
        assertNull(second.serviceImpl);
        assertEquals(1, states.size());
    }

    @Test
    public void failedStartsEndInFalseStateWithTheirMessage() throws Exception {
        DpsAppNetInfo noId = TestState.appInfo(false);
        // An app id of 0 fails the start before the engine is reached.
        noId.setId(0);
        TestState.grant(app, noId);
        assertEquals("非正常流程启动服务错误", startOnce().msg);

        TestState.reset();
        TestState.grant(app, TestState.appInfo(false));
        // A status of -1 makes the engine report that it is not initialised; the finally block
        // restores 0 so later cases are not affected.
        TestState.setStatic(DpsInfoStore.class, "status", -1);
        try {
            assertEquals("GarneLor [startDLNA] is not init correctly", startOnce().msg);
        } finally {
            TestState.setStatic(DpsInfoStore.class, "status", 0);
        }

        TestState.reset();
        TestState.grant(app, TestState.appInfo(false));
        // An interface name that does not exist leaves no IP, so getStartState fails.
        DpsInfoStore.useNetwork = "nosuchif0";
        assertEquals("Ip is unavailable,getStartState fails", startOnce().msg);

        TestState.reset();
        TestState.grant(app, TestState.appInfo(false));
        // Port 0 makes the engine start fail with -2 and leaves it not running.
        DpsInfoStore.setPort(0);
        assertEquals("DMR start fail! -2", startOnce().msg);
        assertFalse(ShadowDMRService.isRunning());
    }

    /**
     * Clears earlier states, subscribes again and starts one service. It idles after the first
     * state so that a second one would also be counted, then requires exactly one state, and that
     * state must be false.
     */
    private StartDlnaState startOnce() {
        states.clear();
        listen();
        Robolectric.buildService(DMRService.class).create();
        waitFor(() -> !states.isEmpty());
        idle();
        assertEquals(1, states.size());
        assertFalse(states.get(0).state);
        return states.get(0);
    }

    /**
     * Waiting on hasObservers makes sure the subscription is live before a start can publish its
     * state.
     */
    private void listen() {
        RxEventBus.of().on(StartDlnaState.class, states::add);
        waitFor(() -> RxEventBus.of().hasObservers());
    }
}
