/*
 * Receives the result of a Facebook login. On success it requests the user's profile
 * asynchronously and parses the JSON with Gson. It then stores the email, social id and join type
 * "FB" in AppDataManager and calls handleSignInResultFacebook. Cancel and error both store join
 * type "EM". The constructor's context must be a StampActivity, since the profile callback casts
 * it.
 */
package com.ixrilor.stamp.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ixrilor.stamp.activity.StampActivity;
import com.ixrilor.stamp.manager.AppDataManager;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;

import org.json.JSONObject;

public class LoginCallback implements FacebookCallback<LoginResult> {

    private Context mContext = null;
    public LoginCallback(Context context) {
        mContext = context;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.e("Callback :: ", "onSuccess");
        // Nothing is saved here: the profile data and the "FB" join type are stored only when the
        // graph request completes.
        requestMe(loginResult.getAccessToken());
    }

    @Override
    public void onCancel() {
        Log.e("Callback :: ", "onCancel");
        AppDataManager.getInstance().saveData("joinType", "EM");
    }

    @Override
    public void onError(FacebookException exception) {
        AppDataManager.getInstance().saveData("joinType", "EM");
        Log.e("Callback :: ", "onError : " + exception.getMessage());
    }

    public void requestMe(AccessToken token) {

        // The callback runs when the asynchronous request finishes, not during requestMe.
        GraphRequest graphRequest = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A failed request gives no object: handled as a login error.
                if (object == null) {
                    onError(new FacebookException("profile request failed"));
                    return;
                }
                Log.e("result", object.toString());
                Gson gson = new Gson();
                // Gson fills DataItem's private fields by matching JSON keys to field names. Keys
                // with no field, such as gender and birthday, are ignored, and a missing email
                // leaves the field null, which is then saved.
                DataItem item = gson.fromJson(String.valueOf(object), DataItem.class);

                AppDataManager.getInstance().saveData("email", item.email);
                AppDataManager.getInstance().saveData("socialId", item.id);
                AppDataManager.getInstance().saveData("joinType", "FB");

                ((StampActivity)mContext).handleSignInResultFacebook();
            }
        });

        Bundle parameters = new Bundle();
        // These fields are requested from the profile, and DataItem declares fields only for id,
        // name and email.
        parameters.putString("fields", "id,name,email,gender,birthday");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    public class DataItem {
        private String email;
        private String id;
        private String name;
    }
}
