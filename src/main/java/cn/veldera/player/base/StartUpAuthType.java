/*
 * Subclass of WozAuthType that adds only a public no-argument constructor.
 */
package cn.veldera.player.base;

import cn.veldera.lib.wozkit.info.WozAuthType;

public class StartUpAuthType extends WozAuthType {


    public StartUpAuthType() {
    }
}
