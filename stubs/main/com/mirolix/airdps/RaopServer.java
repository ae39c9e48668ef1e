// Stand-in for the Java face of the native AirPlay server library: RAOP and AirPlay servers on loopback, mirror data handed to the listener.
package com.mirolix.airdps;

import cn.veldera.player.iDps.IMirrorDataListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RaopServer {
    /** Connected clients by descriptor, as the native side knows them. */
    private static final Map<Integer, Socket> clients = new ConcurrentSkipListMap<>();
    private static final AtomicInteger nextFd = new AtomicInteger(100);

    private ServerSocket raopSocket;
    private ServerSocket airSocket;
    private volatile IMirrorDataListener listener;

    public synchronized void startServer() {
        if (raopSocket == null) {
            raopSocket = listen("raop");
        }
        if (airSocket == null) {
            airSocket = listen("airplay");
        }
    }

    public synchronized int getPort() {
        return raopSocket == null ? 0 : raopSocket.getLocalPort();
    }

    public synchronized int getAirPort() {
        return airSocket == null ? 0 : airSocket.getLocalPort();
    }

    public synchronized void stopServer() {
        close(raopSocket);
        close(airSocket);
        raopSocket = null;
        airSocket = null;
        for (Integer fd : new ArrayList<>(clients.keySet())) {
            toDisconnectClient(fd);
        }
    }

    public void setMirrorDataListener(IMirrorDataListener listener) {
        this.listener = listener;
    }

    public static void toDisconnectClient(int fd) {
        Socket socket = clients.remove(fd);
        if (socket != null) {
            close(socket);
        }
    }

    /** Descriptors of the connected clients, oldest first. */
    public static List<Integer> clientFds() {
        return new ArrayList<>(clients.keySet());
    }

    /** Sender side: one mirrored H.264 unit, handed on as the native server does while running. */
    public void sendVideo(byte[] h264, long pts) {
        IMirrorDataListener target = listener;
        if (getPort() != 0 && target != null) {
            target.onRecvVideoData(h264, h264.length, pts, pts, 0);
        }
    }

    /** Sender side: 16-bit PCM samples of the mirrored audio. */
    public void sendAudio(short[] pcm, long pts) {
        IMirrorDataListener target = listener;
        if (getPort() != 0 && target != null) {
            target.onRecvAudioData(pcm, pts, pcm.length);
        }
    }

    private static ServerSocket listen(String name) {
        try {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        clients.put(nextFd.getAndIncrement(), socket);
                    }
                } catch (IOException e) {
                    // closed by stopServer
                }
            }, name + "-" + server.getLocalPort());
            thread.setDaemon(true);
            thread.start();
            return server;
        } catch (IOException e) {
            return null;
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
