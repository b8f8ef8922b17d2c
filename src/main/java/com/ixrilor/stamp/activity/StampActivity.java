/*
 * Hosts a full-screen stamp view and connects it to in-app pushes and to Google and Facebook
 * sign-in. onCreate builds the view, asks for fine location on Android 6 and later when it is not
 * yet granted, registers a Facebook callback and builds a Google client. Between onResume and
 * onPause the shared ActiveMessageHandler points at this activity, so a push arriving then reaches
 * onPushMessage. Sign-in answers come back through onActivityResult: Google's request code is
 * handled here, and any other code goes to the Facebook callback manager.
 */
package com.ixrilor.stamp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.ixrilor.stamp.ESLog;
import com.ixrilor.stamp.manager.AppDataManager;
import com.ixrilor.stamp.ui.StampPage;
import com.ixrilor.stamp.ui.StampView;
import com.ixrilor.stamp.util.ActiveMessageHandler;
import com.ixrilor.stamp.util.LoginCallback;

import java.util.Arrays;

/**
 * Base of the app's activities: shows the stamp view, takes in-app pushes while in front, and
 * signs in with Google or Facebook for the page.
 */
public class StampActivity extends Activity {

    /**
     * onActivityResult handles only RC_GOOGLE_SIGN_IN itself and routes every other code to
     * Facebook, so this value must differ from any code the Facebook login uses.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;
    private static final int RC_LOCATION = 9002;

    protected StampView stampView;

    private CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stampView = new StampView(this);
        setContentView(stampView);

        // The page asks for the location through echossCheckLocation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so onCreate goes on and the activity runs before the
            // user has answered.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, RC_LOCATION);
        }

        callbackManager = CallbackManager.Factory.create();
        // This is the same manager that onActivityResult feeds, so it must exist before any
        // Facebook login result can arrive.
        LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback(this));

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // requestEmail is what makes account.getEmail() available in handleSignInResultGoogle.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In front: pushes come to this activity instead of the notification bar.
        ActiveMessageHandler.instance(this).setActivity(this);
    }

    @Override
    protected void onPause() {
        ActiveMessageHandler handler = ActiveMessageHandler.instance(this);
        // Clears the handler only while it still points here, so it never unhooks another activity
        // that registered itself in the meantime.
        if (handler.getActivity() == this) {
            handler.setActivity(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Takes this view's pages out of AppDataManager's shared list, so getPrevView never hands
        // back a page of a destroyed activity.
        stampView.onFinish();
        super.onDestroy();
    }

    /**
     * A push arrived while this activity is in front: the top page reads it.
     */
    public void onPushMessage() {
        loadOnTopPage("javascript:getPushMessages();");
    }

    public void signIn() {
        startActivityForResult(googleSignInClient.getSignInIntent(), RC_GOOGLE_SIGN_IN);
    }

    public void signOutWithGoogle() {
        googleSignInClient.signOut();
    }

    public void signInWithFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    public void signOutWithFacebook() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Email, socialId and joinType are stored: the top page reads them.
     */
    public void handleSignInResultFacebook() {
        loadOnTopPage("javascript:onSignInResult();");
    }

    private void handleSignInResultGoogle(Task<GoogleSignInAccount> task) {
        AppDataManager adm = AppDataManager.getInstance();
        try {
            // Throws ApiException on a failed or cancelled sign-in; for example, RESULT_CANCELED
            // leads to the catch branch and no page call.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            adm.saveData("email", account.getEmail());
            adm.saveData("socialId", account.getId());
            adm.saveData("joinType", "GG");
            loadOnTopPage("javascript:onSignInResult();");
        } catch (ApiException e) {
            ESLog.w("Google sign-in failed : " + e.getMessage());
            // Only joinType falls back; email and socialId keep whatever was stored earlier.
            adm.saveData("joinType", "EM");
        }
    }

    private void loadOnTopPage(String url) {
        // The page list is shared by all activities, so the top page may belong to another
        // activity's view; with no page open, the call is dropped.
        StampPage page = AppDataManager.getInstance().getPrevView();
        if (page != null) {
            page._webView.loadUrl(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            handleSignInResultGoogle(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // super runs after either branch, so the result is also passed on to the base Activity.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
