/*
 * Finds a free TCP port by binding a socket to each port of the dynamic range in turn. It closes
 * the socket again and returns the first port that bound, so the caller can bind that port itself.
 */
package cn.veldera.lib.player.core;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * ip操作辅助类
 *
 */

public class IpHelper {
    public Socket socket;
    public String TAG = "IpHelper";

    public int GetFreePort()
    {
        // 从49152到65535为动态端口
        int startPort = 49152;
        int endPort = 65535;
        // The bound excludes 65535, so that port is never tried.
        for (int port = startPort; port < endPort; port++) {
            boolean existsPort = false;
            try {
                if (socket == null) {
                    socket = new Socket();
                }
                SocketAddress endpoint = new InetSocketAddress(port);
                socket.bind(endpoint);
                existsPort = true;
            } catch (IOException e) {
                Log.i(TAG, port+":" + e.getMessage());
                // A failed bind closes and drops the socket, so the next port is tried with a
                // fresh one.
                try {
                    // assign new socket
                    socket.close();
                    socket = null;
                } catch (IOException e1) {
                    Log.i(TAG, e1.getMessage());
                }
            }
            if (existsPort) {
                // -1 is returned only if the socket that bound is missing or already closed.
                int freePort = -1;
                if (socket != null && !socket.isClosed()) {
                    freePort = socket.getLocalPort();
                    try {
                        socket.close();
                        socket = null;
                    } catch (IOException e) {
                        Log.i(TAG, e.getMessage());
                    }
                }
                return freePort;
            }
        }
        // 0 means no port in the range could be bound.
        return 0;
    }
}
