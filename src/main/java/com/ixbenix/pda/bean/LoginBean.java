package com.ixbenix.pda.bean;

/**
 * What the page hands to JSBridge.login, as JSON.
 */
public class LoginBean {
    private String token;
    private String loginName;

    public String getToken() {
        return token;
    }

    public String getLoginName() {
        return loginName;
    }
}
