/*
 * Exposes device details through bean-style getters and setters that read and write static fields,
 * so every instance shares one OS string, support list and extension map.
 */
package cn.veldera.player.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DmrInfo implements Serializable {
    public static String OS = "Android";
    public static String[] Supports = { "mirror", "cast", "seedPlay"};
    public static Map<String, Object> ExtBinder = new HashMap<>();

    /**
     * Jackson writes this list under the JSON name Support, not the name derived from the getter.
     */
    @JsonProperty("Support")
    public String[] getSupport() {
        return Supports;
    }

    public void setSupport(String[] values) {
        Supports = values;
    }

    public String getOS() {
        return OS;
    }

    public void setOS(String val) {
        OS = val;
    }

    public Map<String, Object> getExtBinder() {
        return ExtBinder;
    }

    public void setExtBinder(Map<String, Object> map) {
        ExtBinder = map;
    }
}
