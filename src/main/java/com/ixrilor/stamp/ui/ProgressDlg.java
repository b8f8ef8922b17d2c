/*
 * Builds a modal loading overlay but does not show it: a full-screen, half-transparent black
 * layout with a 70 dp image spinning at its center. The back key cannot cancel it, so the caller
 * must show and dismiss it.
 */
package com.ixrilor.stamp.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrilor.stamp.R;
import com.ixrilor.stamp.util.CommonUtil;
import com.ixrilor.stamp.util.SupportDepractedUtil;

public class ProgressDlg {
    public static Dialog progressDlgImage(Context context) {
        final Dialog progressD = new Dialog( context );
        progressD.getWindow().getContext().setTheme( android.R.style.Theme_Translucent_NoTitleBar );
        RelativeLayout lo = new RelativeLayout( context );

        // The layout gets layout params only once it is set as the window content, so the sizing
        // lines must come after this call.
        progressD.setContentView( lo );
        lo.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lo.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;

        lo.setBackgroundColor( Color.argb( 128, 0, 0, 0 ) );

        ImageView imgView = new ImageView( context );
        imgView.setImageDrawable(SupportDepractedUtil.getDrawable(context, R.drawable.loading) );
        lo.addView( imgView );
        // addView gives the image default RelativeLayout params, which is why this cast works and
        // must follow the add.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
        params.addRule( RelativeLayout.CENTER_IN_PARENT );
        params.width = CommonUtil.PixelFromDP( context, 70 );
        params.height = CommonUtil.PixelFromDP( context, 70 );

        // Pivoting at 0.5 of its own width and height spins the image about its center, one full
        // turn every 800 ms at constant speed, forever.
        RotateAnimation anim = new RotateAnimation( 0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        anim.setDuration( 800 );
        anim.setRepeatCount( RotateAnimation.INFINITE );
        anim.setInterpolator(new LinearInterpolator());

        imgView.startAnimation( anim );

        progressD.setCancelable( false );
        return progressD;
    }
}
