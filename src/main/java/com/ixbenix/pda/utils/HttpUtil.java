package com.ixbenix.pda.utils;

/**
 * Keeps the login token that the page hands over; null when logged out.
 */
public class HttpUtil {
    private static volatile String token;

    public static void setToken(String token) {
        HttpUtil.token = token;
    }

    public static String getToken() {
        return token;
    }
}
