package com.mirolix.airdps.model;

/**
 * One encoded video unit for VideoPlayer.addPacket; nalData is queued whole.
 */
public class NALPacket {
    public byte[] nalData = null;
    public int nalType = 0;
    public long pts = 0;
}
