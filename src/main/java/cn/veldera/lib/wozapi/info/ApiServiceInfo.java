/*
 * Loads connection settings from a properties asset bundled with the app, pairing a fixed client
 * name and password with the configured domain and port, which getUrl joins into one address.
 */
package cn.veldera.lib.wozapi.info;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Properties;

public class ApiServiceInfo {
    private String name;
    private String defaultName = "sample-client";

    private String password;
    private String defaultPassword = "API_PASSWORD";
    
    private String domain;

    private String port;

    /**
     * All four fields are assigned inside the try, so if opening or parsing the asset throws, the
     * stack trace is printed and every getter returns null.
     */
    public ApiServiceInfo(Context context) {
        final Properties properties = new Properties();
        try {
            AssetManager assetManager = context.getAssets();
            InputStream ins = assetManager.open("wooApiServiceInfo");
            properties.load(ins);

            this.name = this.defaultName;
            this.password = this.defaultPassword;
            this.domain = properties.getProperty("DOMAIN");
            this.port = properties.getProperty("PORT");

            ins.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPort() {
        return port;
    }

    public String getUrl() {
        return domain + ":" + port;
    }

}
