/*
 * Handles a push message. The JSON in the PUSH_DATA extra supplies alertTitle, alertBody and
 * customLink, which are put into AppDataManager. With no pages recorded it starts IntroActivity;
 * otherwise it runs getPushMessages() in the previous view's web view. Both branches then call
 * stampView.dismissPushActivity. A JSONException, including one for a missing key, finishes this
 * activity instead.
 */
package com.ixrilor.stamp.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ixrilor.stamp.manager.AppDataManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push 메시지 수신 시 처리하는 Activity
 *
 */
public class PushActivity extends StampActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pushItem = getIntent().getStringExtra("PUSH_DATA");

        JSONObject pushItemObj;

        try {
            int pageCount = AppDataManager.getInstance().getPageLength();

            pushItemObj = new JSONObject(pushItem);
            AppDataManager.getInstance().putData("alertTitle", pushItemObj.getString("alertTitle"));
            AppDataManager.getInstance().putData("alertBody", pushItemObj.getString("alertBody"));
            AppDataManager.getInstance().putData("customLink", pushItemObj.getString("customLink")); // url

            if (pageCount == 0) {
                startActivity(new Intent(PushActivity.this, IntroActivity.class));
                stampView.dismissPushActivity();
                return;
            } else {
                AppDataManager.getInstance().getPrevView()._webView.loadUrl("javascript:getPushMessages();");
                stampView.dismissPushActivity();
                return;
            }
        } catch (JSONException e) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // stampView.onFinish runs before the base class tears the activity down.
        stampView.onFinish();
        super.onDestroy();
    }
}
