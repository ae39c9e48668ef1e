/*
 * Holds a token issued after authentication: the access token, an encrypted token, its lifetime in
 * seconds and the user id. The fields are public and are also reachable through getters and
 * setters, and Jackson skips unknown JSON fields.
 */
package cn.veldera.lib.wozapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthTokenModel {
    public String AccessToken;
    public String EncryptedAccessToken;
    /**
     * Lifetime counted in whole seconds as an int; for example, 3600 means one hour.
     */
    public int ExpireInSeconds;
    public long UserId;

    public String getAccessToken() {
        return AccessToken;
    }

    public String getEncryptedAccessToken() {
        return EncryptedAccessToken;
    }

    public int getExpireInSeconds() {
        return ExpireInSeconds;
    }

    public long getUserId() {
        return UserId;
    }

    public void setAccessToken(String token) {
        this.AccessToken = token;
    }

    public void setEncryptedAccessToken(String token) {
        this.EncryptedAccessToken = token;
    }

    public void setExpireInSeconds(int seconds) {
        this.ExpireInSeconds = seconds;
    }

    public void setUserId(long userId) {
        this.UserId = userId;
    }
}
