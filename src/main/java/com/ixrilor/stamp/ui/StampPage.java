package com.ixrilor.stamp.ui;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixrilor.stamp.web.EchossJSInterface;
import com.norletro.echoss.service.sdk.StampBaseWebView;

/**
 * One page of the stamp view: a stamping web view with the app's bridge.
 */
public class StampPage extends FrameLayout {

    /**
     * The name under which the page's JavaScript reaches web.EchossJSInterface.
     */
    public static final String APP_BRIDGE = "echossAppContext";

    public StampBaseWebView _webView;

    public StampPage(Activity activity) {
        super(activity);
        _webView = new StampBaseWebView(activity);
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        _webView.setWebViewClient(new WebViewClient());
        _webView.init(activity.getResources().getDisplayMetrics());
        _webView.addJavascriptInterface(new EchossJSInterface(activity, _webView), APP_BRIDGE);
        addView(_webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
