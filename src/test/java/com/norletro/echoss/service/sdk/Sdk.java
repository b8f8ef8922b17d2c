package com.norletro.echoss.service.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;

import com.ixrilor.stamp.App;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The page's side of the SDK bridge, for the tests.
 */
public class Sdk {

    // Base64-like, as app keys are: its '+', '/' and '=' reach the server as they were sent.
    public static final String KEY = "test+app/key=";
    public static final String URL = "https://core.stamp.example/sdk/";

    /**
     * The SDK as in a new app process: no init done, no app registered.
     */
    public static void reset() throws Exception {
        EchossManager.initDone = false;
        for (String name : new String[]{"appRegistered", "excludedModel"}) {
            Field field = EchossManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    public static EchossJSInterface bridge() {
        return (EchossJSInterface) shadowOf(App.page()).getJavascriptInterface("echossPlatformContext");
    }

    /**
     * The SDK's own cache of an earlier successful init (platform and stamp), as it stores it,
     * valid for a day: the test begins behind the licence check.
     */
    public static void seedInit(JSONObject result) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("echossCache", 0).edit()
                .putString(KEY, String.valueOf(System.currentTimeMillis() + 86400000L))
                .putString(KEY + "pfdata", "{\"resCd\":\"0000\",\"resMsg\":\"cached\"}")
                .putString(KEY + "data", new JSONObject().put("resCd", "0000").put("result", result).toString())
                .commit();
    }

    /**
     * An init result that registers this app, with patterns ptnTyp.
     */
    public static JSONObject registered(String ptnTyp) throws Exception {
        return new JSONObject("{\"rec\":[{\"appId\":\"com.ixrilor.stamp\"}],\"xdpi\":\"\",\"ydpi\":\"\",\"refshRate\":\"1\"}")
                .put("ptnTyp", ptnTyp);
    }

    /**
     * Platform init, then stamp init with the callbacks the pages use; returns the init callback.
     */
    public static String init() {
        bridge().echossPlatformInit(URL + "platform/init", KEY, "A", "en", "onPlatform");
        App.awaitCall(App.page(), "onPlatform");
        bridge().echossStampInit(URL + "stamp/init", URL + "stamp/log", "onInitDone", "onInitFail", "onStampError", "onStamp");
        App.runUntil(() -> App.lastUrl(App.page()).matches("javascript:onInit(Done|Fail).*"));
        return App.lastUrl(App.page());
    }

    /**
     * The argument of a javascript:callback('BASE64'); URL, decoded.
     */
    public static String decodedArgument(String url) {
        String base64 = url.substring(url.indexOf("('") + 2, url.lastIndexOf("')"));
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
