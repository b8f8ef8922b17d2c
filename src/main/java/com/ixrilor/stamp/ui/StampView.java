package com.ixrilor.stamp.ui;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ixrilor.stamp.manager.AppDataManager;
import com.ixrilor.stamp.util.CommonUtil;

/**
 * An activity's whole screen: the pages it opened, the newest on top.
 */
public class StampView extends FrameLayout {

    private final Activity activity;

    public StampView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Opens url in a new page on top. The animations are named for opening and closing; "none"
     * shows the page at once, and no other is drawn.
     */
    public void showPage(String url, String openAnimation, String closeAnimation) {
        StampPage page = new StampPage(activity);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        AppDataManager.getInstance().addPage(page);
        CommonUtil.loadUrlToWebView(activity, page._webView, url);
    }

    /**
     * Closes the activity that shows this view.
     */
    public void dismissPushActivity() {
        activity.finish();
    }

    /**
     * Closes this view's pages.
     */
    public void onFinish() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof StampPage) {
                AppDataManager.getInstance().removePage((StampPage) child);
                removeViewAt(i);
            }
        }
    }
}
