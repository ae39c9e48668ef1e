/*
 * Projection start request: the constructor fills only receiverMac, through DeviceInfo.TryGetMac,
 * leaving logConnectId, senderMac and types null and respTime 0 until the caller sets them.
 */
package cn.veldera.lib.wozapi.model;

import android.content.Context;

import cn.veldera.lib.wozkit.info.DeviceInfo;

public class StartProjectionInput {
    public String logConnectId;
    public String receiverMac;
    public int    respTime;
    public String senderMac;
    public String types;

    public StartProjectionInput(Context context) {
        DeviceInfo di = new DeviceInfo(context);
        this.receiverMac = di.TryGetMac();
    }
}
