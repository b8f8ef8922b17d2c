/*
 * Drives the app's start against server data written by App.serverData, checking the version check
 * and the content update that run before the first page. setUp and tearDown bracket each test with
 * App.prepare and App.close. Server answers are key=value lines under the APP prefix, and
 * serveVersion37 adds a content folder numbered 37 whose list.txt names one file. Each test
 * launches IntroActivity, then checks the dialog it shows, the store intent, the files written
 * under webApp and the values AppDataManager saves.
 */
package com.ixrilor.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.ixrilor.stamp.activity.IntroActivity;
import com.ixrilor.stamp.manager.AppDataManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 2 and 3: the version check and the content update, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Prefix of every server key the app reads for itself; serving a key under another prefix
     * makes the version request fail, as versionRequestErrorAlertsAndConfirmQuits shows.
     */
    private static final String APP = "app.com.ixrilor.stamp.";
    /**
     * Served as appStoreUrl; a store button must start a VIEW intent carrying exactly this data.
     */
    private static final String STORE = "market://details?id=com.ixrilor.stamp";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = App.prepare();
    }

    @After
    public void tearDown() {
        App.close();
    }

    /**
     * The dialog appears only after the server's answer is handled, so the test lets the app run
     * until some AlertDialog exists and then takes the newest one.
     */
    private AlertDialog awaitDialog() {
        App.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Leaving for the store takes both steps: a VIEW intent for STORE is started, and
     * IntroActivity finishes instead of going on to a page.
     */
    private void assertOpensStoreAndFinishes(IntroActivity activity, Button button) {
        button.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * The server at this app's version, with content version 37: one file, given the app as name.
     */
    private static void serveVersion37(String name, String file, String text) throws Exception {
        // Serves the installed version 1.0 with no forced update, so only the content differs; the
        // content folder sits at contents/37 under the directory App.serverData returns.
        File version37 = new File(App.serverData(APP + "version=1.0", APP + "appStoreUrl=" + STORE, APP + "forceUpdateYn=N"), "contents/37");
        version37.mkdirs();
        Files.writeString(new File(version37, file).toPath(), text);
        // list.txt holds one line, the name, a space, then the file; the name is the path the app
        // writes the content to under webApp.
        Files.writeString(new File(version37, "list.txt").toPath(), name + " " + file + "\n");
    }

    @Test
    public void sameVersionGoesOnToThePage() {
        App.launchToPage();
        // With only App.prepare's server data no dialog is shown, yet the store URL from the
        // answer is still saved.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(STORE, AppDataManager.getInstance().loadData("appStoreUrl"));
    }

    @Test
    public void optionalUpdateAsksAndNoGoesOnWhileYesOpensTheStore() throws Exception {
        // 1.5 is newer than the installed 1.0 and forceUpdateYn is N, so the app asks instead of
        // insisting.
        App.serverData(APP + "version=1.5", APP + "appStoreUrl=" + STORE, APP + "forceUpdateYn=N");
        App.launch();
        AlertDialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.msg_query_going_to_appstore), shadowOf(dialog).getMessage().toString());
        // No must let the start go on: the test runs until a page is added, then checks that page
        // opened intro.html.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.runUntil(() -> AppDataManager.getInstance().getPageLength() > 0);
        assertTrue(App.lastUrl(App.page()).endsWith("STAMP/intro.html"));

        // A second launch gets the same answer and the same question; this time the positive
        // button is pressed.
        IntroActivity second = App.launch().get();
        assertOpensStoreAndFinishes(second, awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void forcedUpdateOffersOnlyTheStore() throws Exception {
        // 1.0.1 is newer than the installed 1.0.
        App.serverData(APP + "version=1.0.1", APP + "appStoreUrl=" + STORE, APP + "forceUpdateYn=Y");
        IntroActivity activity = App.launch().get();
        AlertDialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.msg_go_to_appstore), shadowOf(dialog).getMessage().toString());
        // A forced update offers no way on, which shows as an empty negative button text.
        assertEquals(0, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().length());
        assertOpensStoreAndFinishes(activity, dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void versionRequestErrorAlertsAndConfirmQuits() throws Exception {
        // Only another app's key is served, so there is no version for this app; the app shows an
        // error whose single button reads Confirm.
        App.serverData("app.some.other.app.version=1.0");
        IntroActivity activity = App.launch().get();
        AlertDialog dialog = awaitDialog();
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.txt_wrd_confirm), confirm.getText().toString());
        confirm.performClick();
        // The activity finishes only after the click is handled, so the test runs until it is
        // finishing; no page may have been added.
        App.runUntil(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(0, AppDataManager.getInstance().getPageLength());
    }

    @Test
    public void newContentIsDownloadedAndItsVersionApplied() throws Exception {
        // The content is named /EVENT/event.html, a folder the bundled pages don't have.
        serveVersion37("/EVENT/event.html", "event.html", "<p>event</p>");
        App.launchToPage();
        // The bundled notice.html must still be there beside the downloaded file.
        assertTrue(new File(app.getFilesDir(), "webApp/STAMP/notice.html").isFile());
        // A new folder is made for the content that needs one.
        assertTrue(new File(app.getFilesDir(), "webApp/EVENT/event.html").isFile());
        // cntsVer moves from the bundled version to 37 once the download is applied.
        assertEquals("37", AppDataManager.getInstance().loadData("cntsVer"));
        // The bundled pages were copied once for this app version.
        assertEquals("Y", AppDataManager.getInstance().loadData("copyCntVer_1.0"));
    }

    @Test
    public void contentNamedOutsideWebAppIsSkippedAndTheVersionKept() throws Exception {
        // The name climbs one level above webApp: the file must not be written there, cntsVer must
        // stay at AppConst.CONTENT_VERSION, and the start must still reach intro.html.
        serveVersion37("/../evil.html", "evil.html", "<p>outside</p>");

        App.launchToPage();

        assertFalse(new File(app.getFilesDir(), "evil.html").exists());
        assertTrue(new File(app.getFilesDir(), "webApp/STAMP/notice.html").isFile());
        assertEquals(AppConst.CONTENT_VERSION, AppDataManager.getInstance().loadData("cntsVer"));
        assertTrue(App.lastUrl(App.page()).endsWith("STAMP/intro.html"));
    }
}
