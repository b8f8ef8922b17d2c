package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login manager. The login is an activity the host answers
 * (action LOGIN_ACTION, for REQUEST_CODE); its result comes back through the CallbackManager.
 */
public class LoginManager {

    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
