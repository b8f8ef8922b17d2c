package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API request. No Graph server is reached: the "me" request
 * answers, on the main thread, with the asked fields that the login delivered for the token's
 * user (id is the user id); a field the login did not deliver is left out. A token that is no
 * longer current (logged out) is refused: the callback gets no object.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token != AccessToken.getCurrentAccessToken()) {
                    callback.onCompleted(null, new GraphResponse());
                    return;
                }
                JSONObject me = new JSONObject();
                String fields = parameters.getString("fields", "id");
                try {
                    for (String field : fields.split(",")) {
                        String value = field.equals("id") ? token.getUserId() : token.getField(field);
                        if (value != null) {
                            me.put(field, value);
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
