package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in. The sign-in activity's result, as the host delivers it, holds the
 * account as the extras "id" and "email"; without an id the sign-in failed with the extra
 * "statusCode" (12501, cancelled, when there is none).
 */
public class GoogleSignIn {

    public static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount lastSignedIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            int status = data == null ? SIGN_IN_CANCELLED : data.getIntExtra("statusCode", SIGN_IN_CANCELLED);
            return new Task<GoogleSignInAccount>(null, new ApiException(status));
        }
        lastSignedIn = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"));
        return new Task<GoogleSignInAccount>(lastSignedIn, null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }
}
