package com.ixrilor.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.ixrilor.stamp.activity.IntroActivity;
import com.ixrilor.stamp.manager.AppDataManager;
import com.ixrilor.stamp.push.FireBaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsIntroWithLoadingDialogAndDeviceInfo() throws Exception {
        ShadowLog.stream = System.out;
        server.StampServer.start();
        Phone.prepare(org.robolectric.RuntimeEnvironment.getApplication());
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println(ShadowDialog.getShownDialogs());
        org.robolectric.shadows.ShadowWebView w = shadowOf(AppDataManager.getInstance().getPrevView()._webView);
        System.out.println(w.getLastLoadedUrl());
    }
}
