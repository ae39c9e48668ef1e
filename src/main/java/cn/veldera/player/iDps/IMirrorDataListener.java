/*
 * Callback pair that receives video bytes and audio shorts, each with a length and timestamps.
 */
package cn.veldera.player.iDps;

public interface IMirrorDataListener {
    void onRecvVideoData(byte[] vData, int dataLen, long pts, long dts, int stride);
    void onRecvAudioData(short[] aData, long pts, int dataLen);
}
