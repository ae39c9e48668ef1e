/*
 * Defines a log tag and three distinct int constants, 0 to 2, for service states.
 */
package cn.veldera.player.base;

public class DMRClientBase {
    protected final String DMRCLIENT_TAG = "DMRClient";
    public static final int DMR_SERVICE_UP = 0;
    public static final int DMR_SERVICE_DOWN = 1;
    public static final int DMR_SERVICE_ERROR = 2;
}
