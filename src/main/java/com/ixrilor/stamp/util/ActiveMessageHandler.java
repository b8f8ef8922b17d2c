/*
 * Keeps one Handler bound to the main looper, created lazily and shared, and hands every message
 * it receives to the registered activity's onPushMessage, so a message posted from any thread
 * reaches that activity on the UI thread. setActivity must have stored a StampActivity before a
 * message arrives, because handleMessage casts it.
 */
package com.ixrilor.stamp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixrilor.stamp.activity.StampActivity;

public class ActiveMessageHandler extends Handler {

    static private ActiveMessageHandler _instance;

    private Activity _activity = null;

    public ActiveMessageHandler(Looper mainLooper) {
        super(mainLooper);
    }

    /**
     * The context only supplies the main looper on the first call; later calls ignore it and
     * return the same instance.
     */
    static public ActiveMessageHandler instance(Context context)
    {
        if (_instance == null) {
            _instance = new ActiveMessageHandler(context.getMainLooper());
        }
        return _instance;
    }

    @Override
    public void handleMessage (Message msg) {
        ((StampActivity)_activity).onPushMessage();
        super.handleMessage(msg);
    }

    public void setActivity(Activity activity) {
        _activity = activity;
    }

    public Activity getActivity() {
        return _activity;
    }
}
