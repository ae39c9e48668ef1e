package cn.veldera.player.base;

/**
 * Base of the action requests a controller sends: where the request came from.
 */
public class OnActionRequestBase {
    private String remoteAddress;
    private int remotePort;

    public OnActionRequestBase(String remoteAddress, int remotePort) {
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }
}
