/*
 * Plain mutable settings holder with public fields; defaults enable AirPlay and mDNS, hide the
 * logger, and pick network mode "auto".
 */
package cn.veldera.lib.player.core;

public class StartUpCfg {
    public String PlayerName;
    public boolean IsSupportAirplay = true;
    public boolean IsSupportmDNS = true;
    public int ScreenCodeType=1;
    public boolean IsShowLogger= false;
    public int LoggerType=1;
    public String AppSecret = "";
    public String AppId = "";
    public String useNetwork = "auto";
    public String AuthType = "";
}
