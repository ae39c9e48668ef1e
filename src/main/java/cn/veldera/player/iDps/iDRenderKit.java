/*
 * Contract with a constant class name, a load step, a String-to-Class map and a music background
 * setter.
 */
package cn.veldera.player.iDps;

import java.util.Map;

public interface iDRenderKit {
    String className = "cn.veldera.drender.dRenderKit";
    void load();
    Map<String,Class<?>> getMap();
    void setMusicBackground(int drawableId);
}
