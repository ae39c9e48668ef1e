/*
 * Three boolean feature flags read from JSON. Because the accessors are named getiSupportX and
 * setiSupportX, Jackson binds them to the keys iSupportQr, iSupportMirror and iSupportGA, and any
 * missing key leaves its flag false.
 */
package cn.veldera.lib.wozapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppSupportCfg {
    private boolean iSupportQr;
    private boolean iSupportMirror;
    private boolean iSupportGA;

    public boolean getiSupportGA() {
        return iSupportGA;
    }

    public boolean getiSupportMirror() {
        return iSupportMirror;
    }

    public boolean getiSupportQr() {
        return iSupportQr;
    }

    public void setiSupportGA(boolean iSupportGA) {
        this.iSupportGA = iSupportGA;
    }

    public void setiSupportMirror(boolean iSupportMirror) {
        this.iSupportMirror = iSupportMirror;
    }

    public void setiSupportQr(boolean iSupportQr) {
        this.iSupportQr = iSupportQr;
    }
}
