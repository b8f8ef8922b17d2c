package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for Google sign-in's client. The sign-in is an activity the host answers (action
 * SIGN_IN_ACTION); sign-out forgets the signed-in account.
 */
public class GoogleSignInClient {

    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION).putExtra("requestEmail", options.email);
    }

    public void signOut() {
        GoogleSignIn.lastSignedIn = null;
    }
}
