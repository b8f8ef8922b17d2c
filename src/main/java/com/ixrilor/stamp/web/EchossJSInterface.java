/*
 * Exposes methods that the page's JavaScript calls through the WebView bridge. They store
 * key-value pairs, either in the app's private preferences or through AppDataManager, open links
 * in another app, and check location. They also forward social sign-in and sign-out to the hosting
 * StampActivity and show or hide one shared loading dialog. The sign-in, sign-out and loading
 * methods cast the context to StampActivity, so that activity must be the context passed in. The
 * dialog is built lazily and dropped on hide, so each show after a hide gets a new one.
 */
package com.ixrilor.stamp.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.ixrilor.stamp.ESLog;
import com.ixrilor.stamp.activity.StampActivity;
import com.ixrilor.stamp.manager.AppDataManager;
import com.ixrilor.stamp.manager.CustomLocationManager;
import com.ixrilor.stamp.ui.ProgressDlg;
import com.ixrilor.stamp.util.CommonUtil;
import com.norletro.echoss.service.sdk.StampBaseWebView;

// interface for JavaScript of webview
public class EchossJSInterface {
    /**
     * Must be a StampActivity for the sign-in, sign-out and loading methods, which cast it without
     * checking.
     */
    private Context _context = null;
    private StampBaseWebView _webview = null;
    /**
     * Preferences file named after the app's package in private mode; only setCookie and getCookie
     * use it.
     */
    private SharedPreferences _pref = null;
    /**
     * Built on first use by getLoadingDlg and reset to null by hideLoading; both happen inside
     * UI-thread runnables.
     */
    Dialog loadingDlg = null;

    public EchossJSInterface(Context c, StampBaseWebView webView) {
        _context = c;
        _webview = webView;
        _pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void setCookie(String key, String value)
    {
        ESLog.d("setCookie : " + key + "-" + value);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putString(key, value);
        // commit writes to disk before returning, so a getCookie call made right after sees the
        // new value.
        editor.commit();
    }

    @JavascriptInterface
    public String getCookie(String key)
    {
        ESLog.d("getCookie : " + key);
        // A missing key returns an empty string rather than null, so the page cannot tell an
        // absent key from a stored empty value.
        return _pref.getString(key, "");
    }

    @JavascriptInterface
    public String echossLoadData(String key) {
        ESLog.d("echossLoadData : " + key);
        return AppDataManager.getInstance().loadData( key);
    }

    @JavascriptInterface
    public void echossSaveData(String key, String value) {
        ESLog.d("echossSaveData : " + key + " -- " + value);
        AppDataManager.getInstance().saveData(key, value);
    }

    @JavascriptInterface
    public String echossGetData(String key) {
        ESLog.d("echossGetData : " + key);
        return AppDataManager.getInstance().getData(key);
    }

    @JavascriptInterface
    public void echossPutData(String key, String value) {
        ESLog.d("echossPutData : " + key + " -- " + value);
        AppDataManager.getInstance().putData(key, value);
    }

    @JavascriptInterface
    public void echossOpenLinkExternally(String url) {
        ESLog.d("echossOpenLinkExternally : " + url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The URL goes to whichever app handles ACTION_VIEW for its scheme; if none does,
        // startActivity throws ActivityNotFoundException.
        _context.startActivity(intent);
    }

    @JavascriptInterface
    public boolean echossCheckLocation() {
        ESLog.d("echossCheckLocation : " + (CustomLocationManager.getInstance(_context).canGetLocation() ? "true" : "false"));
        // canGetLocation is asked three times, for the log, this test and the return value;
        // setLocation runs only when it reports true.
        if( CustomLocationManager.getInstance(_context).canGetLocation() )
            CustomLocationManager.getInstance(_context).setLocation();
        return CustomLocationManager.getInstance(_context).canGetLocation();
    }

    @JavascriptInterface
    public void echossCleanView() {
        ESLog.d("echossCleanView : 눌림 ");
        AppDataManager.getInstance().cleanView();
    }

    @JavascriptInterface
    public void echossGoogleSignIn() {
        ESLog.d("echossGoogleSignIn()");
        ((StampActivity)_context).signIn();
    }

    @JavascriptInterface
    public void echossFacebookSignIn() {
        ESLog.d("echossFacebookSignIn()");
        ((StampActivity)_context).signInWithFacebook();
    }

    @JavascriptInterface
    public void echossGoogleSignOut() {
        ESLog.d("echossGoogleSignOut()");
        ((StampActivity)_context).signOutWithGoogle();
    }

    @JavascriptInterface
    public void echossFacebookSignOut() {
        ESLog.d("echossFacebookSignOut()");
        ((StampActivity)_context).signOutWithFacebook();
    }

    @JavascriptInterface
    public boolean echossGetLocationStatus() {
        // Unlike echossCheckLocation, this only reads whether location is enabled and stores no
        // location.
        return CommonUtil.isLocationEnabled(_context);
    }

    /**
     * Lazily creates the dialog; once hideLoading clears the field, the next call builds a new
     * one.
     */
    private Dialog getLoadingDlg()
    {
        if( loadingDlg == null )
            loadingDlg = ProgressDlg.progressDlgImage(_context);

        return loadingDlg;
    }

    @JavascriptInterface
    public void showLoading() {
        ESLog.d("showLoading()");
        // The page calls in on a background thread; the dialog lives on the UI thread.
        ((StampActivity)_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLoadingDlg().show();
            }
        });
    }

    @JavascriptInterface
    public void hideLoading() {
        ESLog.d("hideLoading()");
        ((StampActivity)_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If hide comes before any show, a dialog is created here only to be dismissed.
                getLoadingDlg().dismiss();
                // Clearing the field makes the next showLoading build a fresh dialog rather than
                // reuse the dismissed one.
                loadingDlg = null;
            }
        });
    }

    @JavascriptInterface
    public String echossGetTimezone() {
        ESLog.d("echossGetTimezone()");
        return AppDataManager.getInstance().getTimezone();
    }

}
