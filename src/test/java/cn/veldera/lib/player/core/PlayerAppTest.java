/*
 * Checks PlayerApp's default uncaught-exception handler, with App as the Robolectric application.
 * The test takes the handler the application installed and calls it twice under a SecurityManager
 * that records and blocks System.exit. It expects exit status 10 both times, the process killed, a
 * single FATAL EXCEPTION report carrying the first crash, and the kill message logged on each
 * call.
 */
package cn.veldera.lib.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Process;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerAppTest.App.class)
public class PlayerAppTest {

    /** PlayerApp itself, but Robolectric's onTerminate after each test must not end the JVM. */
    public static class App extends PlayerApp {
        @Override
        public void onTerminate() {
        }
    }

    @Test
    public void uncaughtExceptionIsLoggedOnceAndKillsTheEngineEachTime() {
        // Taken out of the JVM at once, so no other thread's crash can end the test run.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        List<Integer> exits = new ArrayList<>();
        SecurityManager previous = System.getSecurityManager();
        try {
            // Every permission passes except exit, which is recorded and turned into a
            // SecurityException, so the handler's call returns here instead of ending the JVM.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    exits.add(status);
                    throw new SecurityException("exit " + status);
                }
            });
            for (String crash : new String[] {"first", "second"}) {
                try {
                    // Called directly on this thread, so the blocked exit surfaces as the
                    // SecurityException caught below.
                    handler.uncaughtException(Thread.currentThread(), new IllegalStateException(crash));
                    fail("the process should have ended");
                } catch (SecurityException expected) {
                    // System.exit was called
                }
            }
        } finally {
            // Restored in finally so a failure inside the loop cannot leave exits blocked for
            // later tests.
            System.setSecurityManager(previous);
        }

        assertEquals(Arrays.asList(10, 10), exits);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(PlayerApp.TAG);
        List<ShadowLog.LogItem> reports = logs.stream()
                .filter(log -> log.msg.startsWith("FATAL EXCEPTION: ")).collect(Collectors.toList());
        // One report, although two crashes were handled, and it is the first.
        assertEquals(1, reports.size());
        assertEquals("first", reports.get(0).throwable.getMessage());
        // The kill message counts twice, once per call, while the report above counts once.
        assertEquals(2, logs.stream().filter(log -> log.msg.equals("before we quit, kill garnelor")).count());
    }
}
