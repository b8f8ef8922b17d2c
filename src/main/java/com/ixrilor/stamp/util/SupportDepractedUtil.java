package com.ixrilor.stamp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Calls that changed form across Android versions, made in the form the running version offers.
 */
public class SupportDepractedUtil {

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id);
        }
        return context.getResources().getDrawable(id);
    }
}
