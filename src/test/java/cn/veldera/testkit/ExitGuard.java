package cn.veldera.testkit;

import java.security.Permission;

/**
 * Turns System.exit into a SecurityException and records the status, so a test sees the app end
 * its process without the JVM ending. Uninstall it before the test ends.
 */
public final class ExitGuard extends SecurityManager {
    private volatile Integer status;

    public static ExitGuard install() {
        ExitGuard guard = new ExitGuard();
        System.setSecurityManager(guard);
        return guard;
    }

    public void uninstall() {
        System.setSecurityManager(null);
    }

    /** The status given to System.exit, or null while it has not been called. */
    public Integer status() {
        return status;
    }

    @Override
    public void checkExit(int status) {
        this.status = status;
        throw new SecurityException("System.exit(" + status + ")");
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
