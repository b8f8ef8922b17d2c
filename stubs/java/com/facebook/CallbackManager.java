package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's callback manager: turns the login activity's result, as the host
 * delivers it, into the registered callback. RESULT_OK with an access_token extra is a success,
 * RESULT_OK without one an error (its "error" extra the message), anything else a cancel.
 */
public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> callback;

    public void setCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (data != null && data.hasExtra("access_token")) {
            AccessToken token = new AccessToken(data.getExtras());
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onError(new FacebookException(data == null ? "no login result" : data.getStringExtra("error")));
        }
        return true;
    }
}
