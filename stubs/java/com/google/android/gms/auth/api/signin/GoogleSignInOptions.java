package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's options: whether the email is asked for.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    final boolean email;

    private GoogleSignInOptions(boolean email) {
        this.email = email;
    }

    public static class Builder {
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email);
        }
    }
}
