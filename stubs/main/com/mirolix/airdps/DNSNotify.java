// Stand-in for the AirPlay library's mDNS announcer: keeps the registered services, sends no multicast.
package com.mirolix.airdps;

import java.util.LinkedHashMap;
import java.util.Map;

public class DNSNotify {
    private String deviceName;
    private final Map<String, Integer> services = new LinkedHashMap<>();

    public synchronized void setDeviceName(String name) {
        deviceName = name;
    }

    public synchronized void registerRaop(int port) {
        services.put(deviceName + "._raop._tcp.local", port);
    }

    public synchronized void registerAirplay(int port) {
        services.put(deviceName + "._airplay._tcp.local", port);
    }

    public synchronized void stop() {
        services.clear();
    }

    /** Announced service instances and their ports. */
    public synchronized Map<String, Integer> services() {
        return new LinkedHashMap<>(services);
    }
}
