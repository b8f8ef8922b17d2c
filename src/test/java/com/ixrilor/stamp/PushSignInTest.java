/*
 * Drives the app under Robolectric through sign-in, the push token, incoming pushes and a tapped
 * push. Each test starts from App.prepare with location already granted and ends with App.close. A
 * push is delivered by building FireBaseMessagingService with a messaging intent whose data and
 * custom extras are URL-encoded JSON, then idling the main looper. A sign-in test calls the page's
 * bridge object, takes the activity it started for a result, and feeds back an answer. It then
 * checks the values AppDataManager stored and the last URL the top page loaded.
 */
package com.ixrilor.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.ixrilor.stamp.activity.IntroActivity;
import com.ixrilor.stamp.activity.PushActivity;
import com.ixrilor.stamp.manager.AppDataManager;
import com.ixrilor.stamp.push.FireBaseMessagingService;
import com.ixrilor.stamp.ui.StampPage;
import com.ixrilor.stamp.web.EchossJSInterface;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 7 to 10: sign-in, the push token, push messages and a tapped push.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSignInTest {

    /**
     * The flat shape that PushActivity reads from its PUSH_DATA extra; the later test shows the
     * service also puts this shape on a notification's tap intent.
     */
    private static final String PUSH_DATA = "{\"alertTitle\":\"Stamp day\",\"alertBody\":\"Twice the stamps\",\"customLink\":\"https://stamp.example/event\"}";

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = App.prepare();
        // Location allowed earlier, so no permission request comes between the activities.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        App.close();
    }

    private void deliver(Intent intent) {
        // startCommand hands the intent to the service as a start; the idle then runs whatever it
        // posted to the main thread.
        Robolectric.buildService(FireBaseMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Intent message(String data, String custom) throws Exception {
        // The JSON travels URL-encoded in the data and custom extras; "from" is set as a real
        // delivery would set it.
        return new Intent(FirebaseMessagingService.MESSAGING_EVENT)
                .putExtra("from", "stamp-sender")
                .putExtra("data", URLEncoder.encode(data, "utf-8"))
                .putExtra("custom", URLEncoder.encode(custom, "utf-8"));
    }

    private EchossJSInterface appBridge() {
        // The same object StampPage registered under APP_BRIDGE, read back through the WebView
        // shadow, so calls reach the app as the page's JavaScript would.
        return (EchossJSInterface) shadowOf(App.page()).getJavascriptInterface(StampPage.APP_BRIDGE);
    }

    @Test
    public void newPushTokenIsStored() {
        App.launchToPage();
        deliver(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "token-7f3a"));
        // The token is kept with saveData, so it lasts across starts.
        assertEquals("token-7f3a", AppDataManager.getInstance().loadData("pushId"));
    }

    @Test
    public void pushGoesToThePageInFrontOrElseToANotificationThatOpensPushActivity() throws Exception {
        ActivityController<IntroActivity> controller = App.launchToPage();
        deliver(message("{\"alert\":{\"title\":\"Stamp day\",\"body\":\"Twice the stamps\"}}", "{\"link\":\"https://stamp.example/event\"}"));
        AppDataManager adm = AppDataManager.getInstance();
        assertEquals("Stamp day", adm.getData("alertTitle"));
        assertEquals("Twice the stamps", adm.getData("alertBody"));
        assertEquals("https://stamp.example/event", adm.getData("customLink"));
        // The resumed activity takes the push, so the top page is told to read it.
        assertEquals("javascript:getPushMessages();", App.lastUrl(App.page()));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push taken in front produces no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Pausing clears the activity from ActiveMessageHandler, so the next push has to become a
        // notification.
        controller.pause();
        deliver(message("{\"alert\":{\"title\":\"Later\",\"body\":\"In the background\"}}", "{\"link\":\"https://stamp.example/b\"}"));
        // The list was empty before this delivery, so index 0 is this push's notification.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Later", new org.json.JSONObject(tap.getStringExtra("PUSH_DATA")).getString("alertTitle"));
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
    }

    @Test
    public void malformedPushIsDropped() throws Exception {
        ActivityController<IntroActivity> controller = App.launchToPage();
        // AppDataManager is a singleton whose values may remain from earlier tests, so the title
        // is read first and compared afterwards.
        String title = AppDataManager.getInstance().getData("alertTitle");
        deliver(message("not json", "{\"link\":\"https://stamp.example/event\"}"));
        // A message with only a non-JSON data extra and no custom extra.
        deliver(new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("data", "x"));
        assertEquals(title, AppDataManager.getInstance().getData("alertTitle"));
        // The top page still shows its start page; no getPushMessages call was made.
        assertTrue(App.lastUrl(App.page()).endsWith("intro.html"));
        // Without a link nothing is shown.
        controller.pause();
        // The custom JSON has no link, so even in the background nothing is shown.
        deliver(message("{\"alert\":{\"title\":\"No link\",\"body\":\"b\"}}", "{}"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void tappedPushStartsTheAppWhenNoPageIsOpen() {
        // No page is open here, so PushActivity stores the data, starts IntroActivity and
        // finishes.
        PushActivity push = Robolectric.buildActivity(PushActivity.class, new Intent().putExtra("PUSH_DATA", PUSH_DATA)).setup().get();
        assertEquals("Stamp day", AppDataManager.getInstance().getData("alertTitle"));
        assertEquals(IntroActivity.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
        assertTrue(push.isFinishing());
    }

    @Test
    public void tappedPushReachesTheOpenPageAndBadDataFinishes() {
        App.launchToPage();
        // With a page open, the push is handed to that page and no activity is started.
        PushActivity push = Robolectric.buildActivity(PushActivity.class, new Intent().putExtra("PUSH_DATA", PUSH_DATA)).setup().get();
        assertEquals("javascript:getPushMessages();", App.lastUrl(App.page()));
        assertNull(shadowOf(push).getNextStartedActivity());
        assertTrue(push.isFinishing());

        // alertTitle is a number rather than text; that data makes PushActivity finish without
        // starting anything.
        PushActivity bad = Robolectric.buildActivity(PushActivity.class, new Intent().putExtra("PUSH_DATA", "{\"alertTitle\":1}")).setup().get();
        assertTrue(bad.isFinishing());
        assertNull(shadowOf(bad).getNextStartedActivity());
    }

    @Test
    public void facebookSignInStoresTheDeliveredAccountAndCancelFallsBackToEmail() {
        Activity activity = App.launchToPage().get();
        appBridge().echossFacebookSignIn();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult passes this to onActivityResult; it is not the Google code, so it goes to
        // the Facebook callback manager.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "fb-token").putExtra("user_id", "1029384756").putExtra("email", "kim@stamp.example"));
        // The Facebook result completes off the main thread, so the test waits for the page call
        // rather than checking at once.
        App.awaitCall(App.page(), "onSignInResult");
        AppDataManager adm = AppDataManager.getInstance();
        assertEquals("kim@stamp.example", adm.loadData("email"));
        assertEquals("1029384756", adm.loadData("socialId"));
        assertEquals("FB", adm.loadData("joinType"));

        appBridge().echossFacebookSignOut();
        assertNull(AccessToken.getCurrentAccessToken());

        // Signed out before the profile came: the failed request counts as an error.
        appBridge().echossFacebookSignIn();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-token-2").putExtra("user_id", "1029384756"));
        // Signing out right after the result makes the pending profile request fail, which stores
        // joinType "EM".
        appBridge().echossFacebookSignOut();
        // Waits at most 10 s, like every runUntil call.
        App.runUntil(() -> "EM".equals(adm.loadData("joinType")));
        assertEquals("EM", adm.loadData("joinType"));

        appBridge().echossFacebookSignIn();
        // A cancel with null data leaves joinType as it was.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("EM", adm.loadData("joinType"));
    }

    @Test
    public void googleSignInStoresTheDeliveredAccountAndCancelFallsBackToEmail() {
        Activity activity = App.launchToPage().get();
        appBridge().echossGoogleSignIn();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("id", "g-5566").putExtra("email", "lee@stamp.example"));
        // The Google result is handled inside onActivityResult on the main thread, so the page
        // call can be checked at once.
        assertEquals("javascript:onSignInResult();", App.lastUrl(App.page()));
        AppDataManager adm = AppDataManager.getInstance();
        assertEquals("lee@stamp.example", adm.loadData("email"));
        assertEquals("g-5566", adm.loadData("socialId"));
        assertEquals("GG", adm.loadData("joinType"));

        appBridge().echossGoogleSignOut();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));

        appBridge().echossGoogleSignIn();
        // A cancel makes getResult throw, so joinType falls back to "EM" while the stored email
        // and socialId stay.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("EM", adm.loadData("joinType"));
    }
}
