/*
 * Connection start request: the constructor fills only receiverMac, from DeviceInfo.TryGetMac, and
 * senderMac, senderOS and types stay null until assigned.
 */
package cn.veldera.lib.wozapi.model;

import android.content.Context;

import cn.veldera.lib.wozkit.info.DeviceInfo;

public class StartConnectInput {
    public String receiverMac;
    public String senderMac;
    public String senderOS;
    public String types;

    public StartConnectInput(Context context) {
        DeviceInfo di = new DeviceInfo(context);
        this.receiverMac = di.TryGetMac();
    }

}
