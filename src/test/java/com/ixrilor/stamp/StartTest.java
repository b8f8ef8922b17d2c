/*
 * Checks the first start of IntroActivity and the page it opens. The launch test reads the intro
 * image, the loading dialog, the device values AppDataManager saves and the push service started.
 * The Play services test removes the Google Play services package to get the error dialog instead.
 * The page test follows a customer id saved through the page's bridge into the next start.
 */
package com.ixrilor.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrilor.stamp.activity.IntroActivity;
import com.ixrilor.stamp.manager.AppDataManager;
import com.ixrilor.stamp.push.FireBaseMessagingService;
import com.ixrilor.stamp.web.EchossJSInterface;
import com.ixrilor.stamp.ui.StampPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 1 and 4: the start, and the start page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = App.prepare();
    }

    @After
    public void tearDown() {
        App.close();
    }

    @Test
    public void launcherShowsIntroAndLoadingSavesDeviceInfoAndStartsPush() {
        // The app splits the operator 45008 into mcc 450, the first three digits, and mnc 08, the
        // rest, as the asserts below check.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45008");

        IntroActivity activity = App.launch().get();

        // The content view's first child is the app's own layout, and that layout's first child is
        // the intro image.
        ViewGroup stampView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ImageView intro = (ImageView) stampView.getChildAt(0);
        assertEquals(R.drawable.intro, shadowOf(intro.getDrawable()).getCreatedFromResId());
        // The loading dialog is already showing while the start is under way.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        AppDataManager adm = AppDataManager.getInstance();
        assertEquals("A", adm.loadData("equipTyp"));
        assertEquals("1.0", adm.loadData("appVer"));
        assertEquals(android.os.Build.MODEL, adm.loadData("eqMdlNm"));
        assertEquals(android.os.Build.VERSION.RELEASE, adm.loadData("osver"));
        assertEquals("450", adm.loadData("mcc"));
        assertEquals("08", adm.loadData("mnc"));
        // A change in how the app builds eqNo shows up here as a different value.
        assertEquals("5f1c2b7e9a3d4c60", adm.loadData("eqNo"));
        assertEquals(AppConst.CONTENT_VERSION, adm.loadData("cntsVer"));
        assertEquals(FireBaseMessagingService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // The version request reached the server and its answer was stored.
        App.runUntil(() -> !adm.loadData("lstAppVer").isEmpty());
        // lstAppVer is empty until the version request has been answered, so the test first runs
        // until it is set; the server answers 1.0.
        assertEquals("1.0", adm.loadData("lstAppVer"));
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndPushIsNotStarted() {
        // Without the Play services package, the availability check fails and shows Google's error
        // dialog.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");

        IntroActivity activity = App.launch().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        // No service was started at all, so push never began.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void startPageIsIntroWithoutCustomerAndMainWithOne() {
        App.launchToPage();
        assertTrue(App.lastUrl(App.page()).endsWith("/files/webApp/STAMP/intro.html"));
        // The first dialog shown is the loading dialog, and it is hidden once the page is up.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertFalse(loading.isShowing());
        StampPage page = AppDataManager.getInstance().getPrevView();
        // The web view carries two bridges: the SDK's echossPlatformContext and the app's
        // APP_BRIDGE.
        assertNotNull(shadowOf(page._webView).getJavascriptInterface("echossPlatformContext"));

        // The page stores the signed-in customer; the next start opens the main page.
        EchossJSInterface bridge = (EchossJSInterface) shadowOf(page._webView).getJavascriptInterface(StampPage.APP_BRIDGE);
        // Saving custId is what turns the next start to main.html; App.close ends this start
        // first.
        bridge.echossSaveData("custId", "C-1001");
        App.close();

        App.launchToPage();
        assertTrue(App.lastUrl(App.page()).endsWith("/files/webApp/STAMP/main.html"));
    }
}
