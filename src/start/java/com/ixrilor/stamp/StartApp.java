/*
 * Runs the app once on the host and prints what it shows. main runs the run test through
 * JUnitCore, prints each failure's trace and exits with 0 on success or 1 otherwise. run starts
 * the server, prepares the phone, builds the launcher activity through setup and prints the
 * screen. It then idles the main looper every 50 ms for RUN_MILLIS and prints the screen again.
 * printScreen lists each dialog that was shown and walks the view tree for images and pages.
 */
package com.ixrilor.stamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.StampServer;

/**
 * The start: the host's part of a phone, under Robolectric. It starts the stand-in stamp server,
 * starts the launcher activity that the manifest names as a phone's launcher does, lets the main
 * looper run, and prints the app's log lines and what the screen shows: each dialog's message and
 * buttons, and the URL each page loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Measured in wall-clock time; with a 50 ms sleep between rounds, this allows at most about 80
     * looper rounds.
     */
    private static final long RUN_MILLIS = 4000;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code lets a calling script tell success from failure without reading the
        // output.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Set first so that log lines from the server and the activity's start are printed too.
        ShadowLog.stream = System.out;
        StampServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Must run before the activity is built, so the signature, Android id and Play services
        // entry exist from the app's first step.
        Phone.prepare(context);

        // Resolved from the manifest's launcher entry; a package without one gives null here,
        // which fails on the next line.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("== Launching " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start, post-create, resume and visible, as a
        // real launch does.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        printScreen(activity, "on start");

        for (long end = System.currentTimeMillis() + RUN_MILLIS; System.currentTimeMillis() < end; ) {
            // idle runs the tasks posted so far; the sleep lets background threads post more for
            // the next round.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        printScreen(activity, RUN_MILLIS + " ms later");
    }

    private static void printScreen(Activity activity, String when) {
        System.out.println("== The screen of " + activity.getClass().getSimpleName() + ", " + when
                + (activity.isFinishing() ? " (finishing)" : ""));
        // Includes dialogs that have since been dismissed, which is why each one's state is
        // printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String state = dialog.isShowing() ? "showing" : "closed";
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                StringBuilder buttons = new StringBuilder();
                // Only the positive and negative buttons are printed; a neutral button is not.
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        buttons.append(" [").append(button.getText()).append("]");
                    }
                }
                System.out.println("Dialog (" + state + "): " + shadowOf(alert).getMessage() + buttons);
            } else {
                System.out.println("Loading dialog (" + state + ")");
            }
        }
        printViews(activity.getWindow().getDecorView());
    }

    private static void printViews(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A drawable not created from a resource yields an id that is not positive, which is
            // printed as "?".
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("Image: " + (id > 0 ? view.getResources().getResourceEntryName(id) : "?"));
        } else if (view instanceof WebView) {
            System.out.println("Page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
