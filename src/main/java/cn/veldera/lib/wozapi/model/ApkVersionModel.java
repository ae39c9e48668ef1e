/*
 * Describes one app version record read from JSON: numeric id, app id, version name, integer
 * version code, an instructions text and a file path, with unknown fields ignored.
 */
package cn.veldera.lib.wozapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApkVersionModel {
    /**
     * A long, so ids beyond the int range still map; a JSON object without an id leaves it at 0.
     */
    private long id;
    private String appId;
    private String name;
    /**
     * An int here, so a fractional or quoted-text version in the JSON has to be coerced by Jackson
     * or the mapping fails.
     */
    private int verCode;
    private String instructions;
    private String filePath;

    public String getAppId() {
        return appId;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getId() {
        return id;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getName() {
        return name;
    }

    public int getVerCode() {
        return verCode;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVerCode(int verCode) {
        this.verCode = verCode;
    }
}
