package com.mirolix.airdps;

/** SKELETON */
public class DNSNotify {
    public void setDeviceName(String name) {}
    public void registerRaop(int port) {}
    public void registerAirplay(int port) {}
    public void stop() {}
}
