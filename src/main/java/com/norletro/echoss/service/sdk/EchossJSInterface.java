/*
 * Bridges the page's JavaScript to the SDK. Each method records settings in EchossManager's static
 * fields or sends a JSON request through NetworkManager. It then answers by loading
 * "javascript:callback('...')" into the WebView, with the reply JSON Base64-encoded.
 * echossPlatformInit keeps the last successful platform response under appKey+"pfdata" and replays
 * it while an expiry time stored under appKey lies in the future. After initialization, later
 * calls just resend the session token.
 */
package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norletro.echoss.service.sdk.util.Base64Coder;

import org.json.JSONException;
import org.json.JSONObject;

public class EchossJSInterface {
    /**
     * Used to reach EchossManager's stored data and messages, to check connectivity in
     * NetworkManager and to read the package name.
     */
    private Context context = null;
    private WebView webView = null;

    public EchossJSInterface(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void echossPlatformInit(String initUrl, String key, String devInfo, String lang, final String initCallback) {
        EchossLog.d("initEchossPlatform");

        // These statics are overwritten on every call, even when initialization is already done
        // and the method returns early.
        EchossManager.appKey = key;
        EchossManager.equipType = devInfo;
        EchossManager.language = lang;

        // Once initDone is set, by a successful response or a cache replay, the page gets the
        // stored token with no network call.
        if (EchossManager.initDone) {
            postLoadUrl("javascript:" + initCallback + "('" + EchossManager.sessionToken + "');");
            return;
        }

        final EchossManager echossManager = EchossManager.getInstanceWithContext(context);
        // The bare app key holds an expiry time in milliseconds; the platform response itself is
        // stored under appKey+"pfdata".
        String saved = echossManager.loadData(EchossManager.appKey);
        final long current = System.currentTimeMillis();
        long saved_expire = 0;

        // An absent or empty value leaves the expiry at 0, below any current time, so the network
        // path runs.
        if (saved != null && !saved.equals(""))
            saved_expire = Long.parseLong(saved);

        // Example: a stored expiry of 2000 at time 1500 replays the cache; a stored expiry of 1000
        // sends a new request.
        if (saved != null && !saved.equals("")
                && saved_expire >= current) {

            sendCachedData(initCallback);

        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("key", key);
                json.put("lang", lang);
                json.put("eq", devInfo);
                json.put("eqInfo", context.getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A non-empty expiry string means a cached response may exist, so it is used as a
            // fallback when the request fails or returns a failure code, even though it has
            // expired.
            final String cached = saved;
            final EchossJSInterface self = this;

            NetworkManager.getInstance().requestData(context, initUrl, json, new NetworkManager.OnDataListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) throws Exception {
                    EchossLog.d("success : " + jsonObject.toString());

                    // Only resCd "0000" counts as success; any other code leaves initDone false
                    // unless the cache is replayed.
                    EchossManager.initDone = jsonObject.getString("resCd").equals("0000");
                    if (EchossManager.initDone) {
                        // The token is the Base64 of the whole response JSON, and the page's
                        // callback receives it unchanged.
                        EchossManager.sessionToken = Base64Coder.encodeString(jsonObject.toString());
                        self.postLoadUrl("javascript:" + initCallback + "('" + EchossManager.sessionToken + "');");

                        // Only the response is saved here, not the expiry key, so later replays
                        // depend on an expiry written elsewhere.
                        echossManager.saveData(EchossManager.appKey + "pfdata", jsonObject.toString());
                    } else {
                        if (cached != null && !cached.equals(""))
                            self.sendCachedData(initCallback);
                        else {
                            // With no cache, the failure response itself is sent, so the page can
                            // read its resCd and resMsg.
                            EchossManager.sessionToken = Base64Coder.encodeString(jsonObject.toString());
                            self.postLoadUrl("javascript:" + initCallback + "('" + EchossManager.sessionToken + "');");
                        }
                    }
                }

                @Override
                public void onError(String code, String message) {
                    if (cached != null && !cached.equals("")) {
                        self.sendCachedData(initCallback);
                    } else {
                        try {
                            JSONObject json = new JSONObject();
                            // NetworkManager reports "ES01" both when there is no network and when
                            // the request fails; the message text comes from EchossManager.
                            json.put("resCd", "ES01");
                            json.put("resMsg", EchossManager.getInstance().getMessage("ES01"));

                            EchossManager.sessionToken = Base64Coder.encodeString(json.toString());
                            self.postLoadUrl("javascript:" + initCallback + "('" + EchossManager.sessionToken + "');");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Replays the stored response as if it were fresh and sets initDone, so later init calls skip
     * both the network and the cache.
     */
    private void sendCachedData(String callback) {
        EchossManager echossManager = EchossManager.getInstanceWithContext(context);

        EchossManager.initDone = true;
        EchossManager.sessionToken = Base64Coder.encodeString(echossManager.loadData(EchossManager.appKey + "pfdata"));
        postLoadUrl("javascript:" + callback + "('" + EchossManager.sessionToken + "');");
    }

    @JavascriptInterface
    public void echossStampInit(final String initUrl, final String logUrl,
                                final String init_done, final String init_fail,
                                final String errorCallback, final String stampCallback) {
        EchossLog.d("initEchossStamp");

        EchossManager.initUrl = initUrl;
        EchossManager.logUrl = logUrl;
        // Only stored here; the callbacks are invoked from EchossManager, not from this class.
        EchossManager.stampCallback = stampCallback;
        EchossManager.errorCallback = errorCallback;

        final EchossJSInterface self = this;

        // init_done always gets the fixed argument 'X'; init_fail gets the code and the message as
        // two quoted string arguments.
        EchossManager.initEchossLib(context, new EchossManager.OnEchossManagerListener() {
            @Override
            public void OnInit() {
                self.postLoadUrl("javascript:" + init_done + "('X')");
            }

            @Override
            public void OnInitError(String code, String message) {
                self.postLoadUrl("javascript:" + init_fail + "('" + code + "','" + message + "')");
            }
        });
    }

    @JavascriptInterface
    public void setLocation(String lat, String lon) {
        EchossManager.setLoc(lat, lon);
    }

    /**
     * Sends the page's arguments under the server's field names; the callback receives the Base64
     * response, or on failure postError's Base64 error JSON.
     */
    @JavascriptInterface
    public void echossGetOtpNo(String url, String gubn, String stamp, String group, String save, final String callback) {
        EchossLog.d("echossGetOtpNo");

        JSONObject json = new JSONObject();
        try {
            json.put("isuDivCd", gubn);
            json.put("aprvData", stamp);
            json.put("funcCd", group);
            json.put("cntYn", save);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().requestData(context, url, json, new NetworkManager.OnDataListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                EchossLog.d("success : " + jsonObject.toString());

                String base64 = Base64Coder.encodeString(jsonObject.toString());
                postLoadUrl("javascript:" + callback + "('" + base64 + "');");
            }

            @Override
            public void onError(String code, String message) {
                EchossLog.d("onError() : " + code + " " + message);
                postError(callback, code);
            }
        });
    }

    @JavascriptInterface
    public void echossConfirmOtp(String url, String seq, final String callback) {
        EchossLog.d("echossConfirmOtp");

        JSONObject json = new JSONObject();
        try {
            json.put("isuSeqNo", seq);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().requestData(context, url, json, new NetworkManager.OnDataListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                EchossLog.d("success : " + jsonObject.toString());

                String base64 = Base64Coder.encodeString(jsonObject.toString());
                postLoadUrl("javascript:" + callback + "('" + base64 + "');");
            }

            @Override
            public void onError(String code, String message) {
                EchossLog.d("onError() : " + code + " " + message);
                postError(callback, code);
            }
        });
    }

    @JavascriptInterface
    public void echossChangeIconColor(String url, final String callback) {
        EchossLog.d("echossChangeIconColor");

        // No fields are added, so the request carries an empty JSON object.
        JSONObject json = new JSONObject();

        NetworkManager.getInstance().requestData(context, url, json, new NetworkManager.OnDataListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                EchossLog.d("success : " + jsonObject.toString());

                String base64 = Base64Coder.encodeString(jsonObject.toString());
                postLoadUrl("javascript:" + callback + "('" + base64 + "');");
            }

            @Override
            public void onError(String code, String message) {
                EchossLog.d("onError() : " + code + " " + message);
                postError(callback, code);
            }
        });
    }

    /**
     * Answers the page's callback with the error as it answers a result: Base64 of
     * {"resCd": code, "resMsg": the message for it}.
     */
    private void postError(String callback, String code) {
        try {
            JSONObject json = new JSONObject();
            json.put("resCd", code);
            json.put("resMsg", EchossManager.getInstanceWithContext(context).getMessage(code));
            postLoadUrl("javascript:" + callback + "('" + Base64Coder.encodeString(json.toString()) + "');");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * loadUrl must run on the WebView's own thread, and bridge calls and network replies may
     * arrive elsewhere. Posting queues each script there in the order it was posted.
     */
    private void postLoadUrl(final String url) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }
}
