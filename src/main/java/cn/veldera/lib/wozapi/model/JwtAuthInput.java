/*
 * Login request carrying a user name or email address, a password and a rememberClient flag,
 * exposed as bean properties through getters and setters.
 */
package cn.veldera.lib.wozapi.model;

public class JwtAuthInput {
    private String userNameOrEmailAddress;
    private String password;
    private boolean rememberClient;

    public String getPassword() {
        return password;
    }

    public String getUserNameOrEmailAddress() {
        return userNameOrEmailAddress;
    }

    /**
     * With the is-prefixed getter, bean naming gives the property rememberClient; it stays false
     * until set.
     */
    public boolean isRememberClient() {
        return rememberClient;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRememberClient(boolean rememberClient) {
        this.rememberClient = rememberClient;
    }

    public void setUserNameOrEmailAddress(String userNameOrEmailAddress) {
        this.userNameOrEmailAddress = userNameOrEmailAddress;
    }
}
