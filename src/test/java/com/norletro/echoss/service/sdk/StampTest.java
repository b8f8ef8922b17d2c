/*
 * Presses simulated fingers on the page and checks the stamp the SDK makes and the codes it
 * refuses with. press builds a multi-touch sequence from event: the fingers go down one at a time
 * gapMs apart, move three times 40 ms apart, and lift in reverse order. initRegistered seeds a
 * cached init that registers the app with a given pattern type, then runs Sdk.init, so later
 * presses are judged under those rules. The SDK answers through the page: a stamp as onStamp with
 * signed JSON, and a refusal as onStampError with a code that errorCode cuts out of the last URL.
 */
package com.norletro.echoss.service.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.ixrilor.stamp.App;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.StampServer;

/**
 * Job 13: a stamp pressed on the page, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class StampTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        app = App.prepare();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        App.launchToPage();
    }

    @After
    public void tearDown() {
        App.close();
    }

    /**
     * Places finger i at x = 120 + 70i and y = 400 + 35(i mod 3), so finger 0 is at (120, 400),
     * finger 1 at (190, 435) and finger 3 back at y 400.
     */
    private static MotionEvent event(long downTime, long time, int action, int fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 120 + 70 * i;
            coords[i].y = 400 + 35 * (i % 3);
            coords[i].size = 0.2f;
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(downTime, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Puts the fingers down one by one gapMs apart, holds them still a moment, and lifts them.
     */
    private static void press(int fingers, int gapMs) {
        StampBaseWebView page = App.page();
        long down = SystemClock.uptimeMillis();
        long t = down;
        page.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_DOWN, 1));
        for (int n = 2; n <= fingers; n++) {
            t += gapMs;
            // The new pointer's index goes in the index bits: the n-th finger has index n - 1, so
            // the third finger's action is ACTION_POINTER_DOWN with 2 shifted by
            // ACTION_POINTER_INDEX_SHIFT.
            page.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n));
        }
        // Three moves with every finger down, 40 ms apart, hold them still for 120 ms in all.
        for (int i = 0; i < 3; i++) {
            t += 40;
            page.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_MOVE, fingers));
        }
        for (int n = fingers; n >= 2; n--) {
            t += gapMs;
            page.dispatchTouchEvent(event(down, t, MotionEvent.ACTION_POINTER_UP | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n));
        }
        // The last finger lifts gapMs after the second finger's pointer up.
        page.dispatchTouchEvent(event(down, t + gapMs, MotionEvent.ACTION_UP, 1));
    }

    private static void initRegistered(String ptnTyp) throws Exception {
        Sdk.seedInit(Sdk.registered(ptnTyp));
        assertEquals("javascript:onInitDone('X')", Sdk.init());
    }

    /**
     * Fails unless the last URL is an onStampError call, then returns the text between its first
     * quote and the ',' that follows, e.g. ES05 from javascript:onStampError('ES05','...').
     */
    private static String errorCode() {
        String url = App.lastUrl(App.page());
        assertTrue(url, url.startsWith("javascript:onStampError('"));
        return url.substring("javascript:onStampError('".length(), url.indexOf("','"));
    }

    @Test
    public void fiveFingerStampGivesTheSignedRequestAndSendsTheTouchLog() throws Exception {
        initRegistered("0");
        // Clears what init sent, so the first request received afterwards is the touch log.
        StampServer.received().clear();
        // The page sits 10 right and 20 down in the view: the trace holds the points in the view.
        App.page().offsetLeftAndRight(10);
        App.page().offsetTopAndBottom(20);

        press(5, 15);
        Field traceField = StampBaseWebView.class.getDeclaredField("touchTrace");
        traceField.setAccessible(true);
        String trace = (String) traceField.get(App.page());
        // The trace begins with the first two fingers shifted by the page's (10, 20): (120, 400)
        // becomes (130, 420) and (190, 435) becomes (200, 455).
        assertTrue(trace, trace.startsWith("2+015+D,130.0,420.0+D,200.0,455.0^"));

        String url = App.lastUrl(App.page());
        assertTrue(url, url.startsWith("javascript:onStamp('"));
        // The stamp callback's argument is plain JSON, not Base64, cut out between onStamp(' and
        // the closing ');.
        JSONObject signed = new JSONObject(url.substring("javascript:onStamp('".length(), url.length() - "');".length()));
        assertEquals("070001", signed.getString("version"));
        // s and c must each be 64 lowercase hex characters, and p must not be empty.
        assertTrue(signed.getString("s").matches("[0-9a-f]{64}"));
        assertTrue(signed.getString("c").matches("[0-9a-f]{64}"));
        assertFalse(signed.getString("p").isEmpty());

        App.runUntil(() -> !StampServer.received().isEmpty());
        String log = StampServer.received().get(0);
        assertTrue(log, log.startsWith("/sdk/stamp/log "));
        // The log must go to /sdk/stamp/log with the key's '+', '/' and '=' unchanged, five points
        // and tchTyp 1.
        assertTrue(log, log.contains("key=" + Sdk.KEY) && log.contains("inputDotCnt=5") && log.contains("tchTyp=1"));
    }

    @Test
    public void stampErrorsForNoNetworkAndAnUnregisteredApp() throws Exception {
        // Stamp init refused: the app is not registered.
        Sdk.init();
        // Init failed, so the app is not registered and a press gives ES05.
        press(5, 15);
        assertEquals("ES05", errorCode());

        initRegistered("0");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Wi-Fi and mobile are both reported disconnected, so a press by the now-registered
            // app gives ES01.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        press(5, 15);
        assertEquals("ES01", errorCode());
    }

    @Test
    public void tooFewFingersIsNoStamp() throws Exception {
        initRegistered("0");
        String before = App.lastUrl(App.page());
        // Two fingers give no callback at all: the last URL stays as it was.
        press(2, 15);
        assertEquals(before, App.lastUrl(App.page()));
    }

    @Test
    public void requiredPatternMustBeSeenWhileTheFingersGoDown() throws Exception {
        // Pattern 3: three fingers must rest together for a moment on the way to five.
        initRegistered("3");
        // With 1 ms gaps, three fingers are never down together long enough for pattern 3, which
        // gives ES06; 15 ms gaps meet the pattern.
        press(5, 1);
        assertEquals("ES06", errorCode());
        press(5, 15);
        assertTrue(App.lastUrl(App.page()).startsWith("javascript:onStamp('"));
    }

    @Test
    public void secondStampWithinASecondIsRefusedOnce() throws Exception {
        initRegistered("0");
        press(5, 15);
        assertTrue(App.lastUrl(App.page()).startsWith("javascript:onStamp('"));
        press(5, 15);
        // The second press comes right after a stamp and gets ES07; the third stamps again, so
        // only the one press is refused.
        assertEquals("ES07", errorCode());
        press(5, 15);
        assertTrue(App.lastUrl(App.page()).startsWith("javascript:onStamp('"));
    }
}
