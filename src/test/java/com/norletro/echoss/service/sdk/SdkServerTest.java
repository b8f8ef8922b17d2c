/*
 * Exercises the SDK calls the page makes through its echossPlatformContext bridge, answered by the
 * test server. setUp resets EchossManager's static flags before preparing the app, so each test
 * starts with no init done. With no cache the server refuses the licence with E401. Sdk.seedInit
 * places a day-long cached result, so the platform init uses it and the stamp init applies its
 * model and app id rules. Server-call callbacks carry their JSON answer Base64-encoded, and
 * Sdk.decodedArgument reverses that.
 */
package com.norletro.echoss.service.sdk;

import static org.junit.Assert.*;

import com.ixrilor.stamp.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 11, 12 and 14: the SDK's platform init, stamp init and server calls, from the page's bridge
 * to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkServerTest {

    @Before
    public void setUp() throws Exception {
        // The reset must come first: the flags are static and outlive the previous test's
        // application.
        Sdk.reset();
        App.prepare();
        App.launchToPage();
    }

    @After
    public void tearDown() {
        App.close();
    }

    @Test
    public void platformInitRefusedReachesTheCallbackAsBase64() throws Exception {
        Sdk.bridge().echossPlatformInit(Sdk.URL + "platform/init", Sdk.KEY, "A", "en", "onPlatform");
        JSONObject answer = new JSONObject(Sdk.decodedArgument(App.awaitCall(App.page(), "onPlatform")));
        assertEquals("E401", answer.getString("resCd"));
        // A refused platform init leaves initDone false.
        assertFalse(EchossManager.initDone);
    }

    @Test
    public void platformInitUsesTheCachedToken() throws Exception {
        Sdk.seedInit(Sdk.registered("0"));
        Sdk.bridge().echossPlatformInit(Sdk.URL + "platform/init", Sdk.KEY, "A", "en", "onPlatform");
        JSONObject answer = new JSONObject(Sdk.decodedArgument(App.awaitCall(App.page(), "onPlatform")));
        // resMsg "cached" can only come from the seeded pfdata, so the platform init used the
        // cache.
        assertEquals("cached", answer.getString("resMsg"));
        assertTrue(EchossManager.initDone);
    }

    @Test
    public void stampInitRefusedReachesInitFail() {
        // With no cache, stamp init fails with the platform's E401 code and message, passed as
        // plain strings, not Base64.
        assertEquals("javascript:onInitFail('E401','This app is not licensed to use the stamp platform.')", Sdk.init());
    }

    @Test
    public void stampInitBehindTheCheckRulesOnModelAndAppId() throws Exception {
        // excptModlYn Y excludes this device model, which gives ES03.
        Sdk.seedInit(Sdk.registered("0").put("excptModlYn", "Y"));
        assertTrue(Sdk.init().startsWith("javascript:onInitFail('ES03',"));

        // A registry that lists only another app id gives ES04.
        Sdk.seedInit(Sdk.registered("0").put("rec", new org.json.JSONArray("[{\"appId\":\"com.other.app\"}]")));
        assertTrue(Sdk.init().startsWith("javascript:onInitFail('ES04',"));

        Sdk.seedInit(Sdk.registered("0"));
        // With this app id listed, init succeeds and marks the app as registered.
        assertEquals("javascript:onInitDone('X')", Sdk.init());
        assertTrue(EchossManager.isAppRegistered());
    }

    @Test
    public void otpIsIssuedAndConfirmedOnceAndTheIconColourRead() throws Exception {
        // An issued OTP carries a six-digit number and an isuSeqNo; confirming that sequence
        // returns the same number the first time and E404 the second.
        Sdk.bridge().echossGetOtpNo(Sdk.URL + "otp/issue", "1", "stamp", "G1", "Y", "onOtp");
        JSONObject issued = new JSONObject(Sdk.decodedArgument(App.awaitCall(App.page(), "onOtp")));
        assertEquals("0000", issued.getString("resCd"));
        assertTrue(issued.getString("otpNo").matches("\\d{6}"));

        Sdk.bridge().echossConfirmOtp(Sdk.URL + "otp/confirm", issued.getString("isuSeqNo"), "onConfirm");
        assertEquals(issued.getString("otpNo"),
                new JSONObject(Sdk.decodedArgument(App.awaitCall(App.page(), "onConfirm"))).getString("otpNo"));
        Sdk.bridge().echossConfirmOtp(Sdk.URL + "otp/confirm", issued.getString("isuSeqNo"), "onConfirmAgain");
        assertEquals("E404", new JSONObject(Sdk.decodedArgument(App.awaitCall(App.page(), "onConfirmAgain"))).getString("resCd"));

        Sdk.bridge().echossChangeIconColor(Sdk.URL + "icon/color", "onColor");
        assertEquals("#1565C0", new JSONObject(Sdk.decodedArgument(App.awaitCall(App.page(), "onColor"))).getString("color"));

        // A failed request answers the callback with the error.
        Sdk.bridge().echossChangeIconColor(Sdk.URL + "icon/none", "onColorError");
        // The server does not serve this path, so the request fails and the callback gets ES01.
        assertEquals("ES01", new JSONObject(Sdk.decodedArgument(App.awaitCall(App.page(), "onColorError"))).getString("resCd"));
    }
}
