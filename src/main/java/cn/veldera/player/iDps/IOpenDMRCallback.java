/*
 * Callback contract for media commands, each addressed by a device id and an int iid and each
 * returning an int, plus a general action that returns a string and a status notification.
 */
package cn.veldera.player.iDps;

public interface IOpenDMRCallback {
    int SetDataSource(String deviceId, int iid, String szUri, String metaData, String szSubtitleUrl);
    int Play(String deviceId, int iid, String szSpeed);
    int Stop(String deviceId, int iid, int mode);
    int Pause(String deviceId, int iid);
    int Seek(String deviceId, int iid, String seekMode, int pos);
    int GetPosition(String deviceId, int iid);
    String SetGeneralAction(String deviceId, int iid, String szAction, String var);
    void DMRServiceStatusNotify(int state);
}
