/*
 * Read-only access to the startup flag, the extended-render flag and the cloud app info.
 */
package cn.veldera.lib.IDps;

import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;

/**
 * 如果你想让直接持有全局变量，以获取一些信息，你可以使用此介面，
 * 信息取自DpsAppNetInfo
 * 使用方法:
 * MYOUPlayer.nonSafe().get().getAlias()
 */
public interface INonSafe {
    IDpsAppNetInfo get();
    boolean IsStartUp();
    boolean IsUseDRender();
}
