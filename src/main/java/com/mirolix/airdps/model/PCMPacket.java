/*
 * Groups an array of 16-bit samples with a length and a pts value.
 */
package com.mirolix.airdps.model;

public class PCMPacket {
    public short[] data;
    public int len;
    public long pts;
}
