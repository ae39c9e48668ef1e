// Stand-in for the host's network interfaces as DpsInfoStore reads them: the address a test gives.
package cn.veldera.stubs;

import cn.veldera.player.base.DpsInfoStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DpsInfoStore.class)
public class ShadowHostIp {
    /** The host's IPv4 address; null as when no eth/wlan interface has one. */
    public static String address;

    @Implementation
    protected static String getHostIp() {
        return address;
    }
}
