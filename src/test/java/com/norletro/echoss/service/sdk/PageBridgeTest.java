/*
 * Calls the app bridge on the page as the web content would, checking where each kind of data
 * lives and what each device call does. setUp grants fine location before the launch, so the
 * location calls can run, and opens the first page. appBridge looks the bridge up again on every
 * use, so after a relaunch calls reach the current page. offUiThread makes a call from a new
 * thread, joins it, and then idles the main looper, so any work the bridge posted to the main
 * thread has run before the asserts.
 */
package com.norletro.echoss.service.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixrilor.stamp.App;
import com.ixrilor.stamp.manager.AppDataManager;
import com.ixrilor.stamp.ui.StampPage;
import com.ixrilor.stamp.web.EchossJSInterface;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 5 and 6: the app bridge's data and device calls, as the page makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = App.prepare();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = App.launchToPage().get();
    }

    @After
    public void tearDown() {
        App.close();
    }

    private static EchossJSInterface appBridge() {
        return (EchossJSInterface) shadowOf(App.page()).getJavascriptInterface(StampPage.APP_BRIDGE);
    }

    private static void offUiThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        // Without this idle, a dialog change posted from the thread would not yet be visible to
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dataIsKeptStoredInMemoryOrAsCookies() {
        appBridge().setCookie("lang", "ko");
        assertEquals("ko", appBridge().getCookie("lang"));
        // An unknown cookie, like an unknown loaded key below, comes back as an empty string, not
        // null.
        assertEquals("", appBridge().getCookie("never"));

        // echossPutData keeps the value in memory, while echossSaveData stores it.
        appBridge().echossPutData("couponId", "CP-77");
        assertEquals("CP-77", appBridge().echossGetData("couponId"));
        appBridge().echossSaveData("custId", "C-1001");
        assertEquals("", appBridge().echossLoadData("never"));

        // Saved data outlives the start; data put in memory lives with the process.
        App.close();
        App.launchToPage();
        // custId is read back after App.close and a new launch; the in-memory couponId is still
        // there because the test process never ended.
        assertEquals("C-1001", appBridge().echossLoadData("custId"));
        assertEquals("CP-77", appBridge().echossGetData("couponId"));

        // The timezone is read from the default at call time, so setting it here changes the
        // answer.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        assertEquals("Asia/Seoul", appBridge().echossGetTimezone());
    }

    @Test
    public void deviceCallsReachLinksLocationLoadingAndPages() throws Exception {
        // The link opens as a VIEW intent for the same URL, started from the activity.
        appBridge().echossOpenLinkExternally("https://stamp.example/shop");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://stamp.example/shop", link.getDataString());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both the GPS and network providers off, both the status and the check report false.
        assertFalse(appBridge().echossGetLocationStatus());
        assertFalse(appBridge().echossCheckLocation());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location seoul = new Location(LocationManager.GPS_PROVIDER);
        seoul.setLatitude(37.5665);
        seoul.setLongitude(126.978);
        // Enabling GPS and giving it a last known fix lets the check pass and hands the
        // coordinates to EchossManager.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, seoul);
        assertTrue(appBridge().echossGetLocationStatus());
        assertTrue(appBridge().echossCheckLocation());
        assertEquals(37.5665, EchossManager.getInstance().getLatitude(), 1e-9);
        assertEquals(126.978, EchossManager.getInstance().getLongitude(), 1e-9);

        // The page calls the bridge on a background thread.
        offUiThread(() -> appBridge().showLoading());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        offUiThread(() -> appBridge().hideLoading());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The first page is kept aside; a second launch adds another, and echossCleanView removes
        // the earlier one, leaving a single page.
        StampPage first = AppDataManager.getInstance().getPrevView();
        App.launchToPage();
        appBridge().echossCleanView();
        // The removal happens later on the main thread, so the test runs until the first page has
        // no parent.
        App.runUntil(() -> first.getParent() == null);
        assertNull(first.getParent());
        assertEquals(1, AppDataManager.getInstance().getPageLength());
    }
}
