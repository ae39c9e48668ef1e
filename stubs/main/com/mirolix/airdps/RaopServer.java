package com.mirolix.airdps;

import cn.veldera.player.iDps.IMirrorDataListener;

/** SKELETON */
public class RaopServer {
    public void startServer() {}
    public int getPort() { return 0; }
    public int getAirPort() { return 0; }
    public void stopServer() {}
    public void setMirrorDataListener(IMirrorDataListener listener) {}
    public static void toDisconnectClient(int fd) {}
}
