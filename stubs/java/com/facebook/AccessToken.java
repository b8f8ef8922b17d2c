package com.facebook;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's access token: what the login result delivered to the activity
 * held (its extras: access_token, user_id and the profile fields the host gave). The signed-in
 * token is current until logOut.
 */
public class AccessToken {

    private static AccessToken current;

    private final Bundle delivered;

    public AccessToken(Bundle delivered) {
        this.delivered = delivered;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return delivered.getString("user_id");
    }

    /**
     * A profile field as delivered with the login, null when it wasn't.
     */
    String getField(String name) {
        return delivered.getString(name);
    }
}
