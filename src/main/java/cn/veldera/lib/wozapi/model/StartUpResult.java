/*
 * Public fields that Jackson fills directly from a JSON reply: a numeric id, pjCode, MAC, IP, port
 * and OS, with unknown keys ignored.
 */
package cn.veldera.lib.wozapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartUpResult {
    public int id;
    public String pjCode;
    public String mac;
    public String ip;
    public String port;
    public String os;
}
