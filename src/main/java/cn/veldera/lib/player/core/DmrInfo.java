/*
 * Serializable bean describing the renderer's OS name, its supported features and extra data, with
 * Jackson writing the feature array under the name Support. Every field is static, so all
 * instances share the values and each setter changes what every instance returns.
 */
package cn.veldera.lib.player.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DmrInfo implements Serializable {
    public static String OS = "Android";
    public static String[] Supports = new String[]{"mirror","cast","seedPlay"};
    public static Map<String, Object> ExtBinder = new HashMap<>();
    public Map<String, Object> getExtBinder() {
        return ExtBinder;
    }
    public String getOS() {
        return OS;
    }

    @JsonProperty("Support")
    public String[] getSupport() {
        return Supports;
    }

    public void setExtBinder(Map<String, Object> extBinder) {
        ExtBinder = extBinder;
    }

    public void setOS(String OS) {
        this.OS = OS;
    }

    public void setSupport(String[] support) {
        Supports = support;
    }
}
