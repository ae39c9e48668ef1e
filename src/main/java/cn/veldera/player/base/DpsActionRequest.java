/*
 * Carries one incoming dps request: the full dps URL and a parameter string, plus the remote
 * address and port kept by the base class. Static helpers turn a query string or a JSON body into
 * maps.
 */
package cn.veldera.player.base;

import cn.veldera.lib.wozkit.JsonConvert;
import cn.veldera.lib.wozkit.UrlHelper;
import cn.veldera.lib.wozkit.WozLogger;

import java.util.HashMap;
import java.util.Map;

public class DpsActionRequest extends OnActionRequestBase {
    public static String ProtocolTag = "dps://";

    public DpsActionRequest(String dpsUrl, String parameter) {
        // Requests built this way get an empty remote address and port 0.
        this("", 0,  dpsUrl, parameter);
    }

    public DpsActionRequest(String remoteAddress, int remotePort, String dpsUrl, String parameter) {
        super(remoteAddress, remotePort);
        this.dpsUrl = dpsUrl;
        this.parameter = parameter;
    }

    private String parameter;

    public String getParameter(){
        return this.parameter;
    }

    private String dpsUrl;

    public String getAction(){
        String val = this.dpsUrl;
        int position = val.indexOf("?");
        if (position > -1) {
            val = val.substring(0, position);
        }

        if(val.startsWith(ProtocolTag)){
            return val.substring(ProtocolTag.length());
        }
        return val;
    }

    public String getDpsUrl() {
        return this.dpsUrl;
    }

    public static Map<String, String> parseParameter(String queryString) {
        return UrlHelper.GetParams(queryString);
    }

    /**
     * If JSON conversion throws, the message is logged and an empty HashMap is returned.
     */
    public static Map<String, Object> parseBody(String bodyString){
        Map<String, Object> map = new HashMap<>();
        try{
            map = JsonConvert.toMap(bodyString);
        }catch(Exception ex){
            WozLogger.e(ex.getMessage());
        }
        return map;
    }
}
