/*
 * Shared helpers for an Android screen: dp-to-pixel conversion, background threads, and
 * java.util.Timer scheduling, where FlickTimerTask adapts a Runnable so it can run as a TimerTask.
 * The UI-thread variants wrap the caller's Runnable so that the timer thread only waits and then
 * posts the work through runOnUiThread. The intro overlay builds on the one-shot UI timer to
 * remove itself. Web content loads from a remote URL, an absolute file, a downloaded copy under
 * the app files directory's webApp folder, or the bundled assets. downloadFromUrl can fill that
 * folder, and a location check tests whether either provider is on.
 */
package com.ixrilor.stamp.util;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixrilor.stamp.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CommonUtil {
    static public int PixelFromDP(Context ctx, int dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 10 dp
        // at density 1.5 gives 15.5 and becomes 15; 3 dp gives 4.5 + 0.5 = 5.0 and becomes 5.
        return (int) (dp * scale + 0.5f);
    }

    static public void run_thread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Each call creates its own Timer, and the runnable runs once on that Timer's background
     * thread after delay milliseconds.
     */
    static public void timer_once(Runnable runnable, int delay) {
        new Timer().schedule(new FlickTimerTask(runnable), delay);
    }

    /**
     * Repeats with no initial delay: the first run happens at once, then every delay milliseconds.
     * The caller stops it by cancelling the returned Timer.
     */
    static public Timer timer(Activity ctx, Runnable runnable, int delay) {
        Timer timer = new Timer();
        timer.schedule(new FlickTimerTask(runnable), 0, delay);

        return timer;
    }

    /**
     * Views may only be changed on the UI thread, so the timer thread just waits and then posts
     * the runnable there.
     */
    static public void timer_once_uithread(final Activity activity, final Runnable runnable, int delay) {
        new Timer().schedule(new FlickTimerTask(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(runnable);
            }
        }), delay);
    }

    /**
     * Periodic like timer, with each run posted to the activity's UI thread. Cancel the returned
     * Timer to stop it.
     */
    static public Timer timer_uithread(final Activity activity, final Runnable runnable, int delay) {
        Timer timer = new Timer();
        timer.schedule(new FlickTimerTask(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(runnable);
            }
        }), 0, delay);

        return timer;
    }

    static public Timer timer(Runnable runnable, int delay) {
        Timer timer = new Timer();
        timer.schedule(new FlickTimerTask(runnable), 0, delay);

        return timer;
    }

    /**
     * Adapts a plain Runnable to the TimerTask type that Timer.schedule requires.
     */
    static public class FlickTimerTask extends TimerTask {

        private Runnable _runnable = null;
        public View   _view = null;

        public FlickTimerTask(Runnable runnable) {
            _runnable = runnable;
        }

        public void run() {
            _runnable.run();
        }
    }

    /**
     * Returns true only when a previously downloaded copy under files/webApp is loaded. Remote
     * URLs, absolute paths and the asset fallback all return false. The no-cache headers go only
     * with the remote and asset loads.
     */
    static public boolean loadUrlToWebView(Context context, WebView webView, String location) {
        Map<String, String> mapHeaders = new HashMap<String, String>(2);
        mapHeaders.put("Pragma", "no-cache");
        mapHeaders.put("Cache-Control", "no-cache");
        // The prefix test also matches https URLs.
        if (location.startsWith("http")) {
            webView.loadUrl(location, mapHeaders);
        } else if (location.startsWith("/")) {
            webView.loadUrl("file://" + location);
        } else {
            String locationForCheckDownloaded = location;
            if (location.contains("?")) {
                locationForCheckDownloaded = location.substring(0, location.lastIndexOf('?'));
            }
            String path = context.getFilesDir() + "/webApp/" + location;
            String filePath = "file://" + path;

            String fullPath =  context.getFilesDir() + "/webApp/" + locationForCheckDownloaded;
            File file = new File(fullPath);

            if (file.exists()) {
                webView.loadUrl(filePath);
                return true;
            } else {
                // When nothing has been downloaded, the same relative path is loaded from the
                // APK's assets/webApp folder.
                String assetsUrl = "file:///android_asset/webApp/" + location;
                webView.loadUrl(assetsUrl, mapHeaders);
            }
        }

        return false;
    }

    static public void showIntroViewAndAutoDismiss(Activity context, final ViewGroup view, int delay) {
        // A missing activity or container makes this a silent no-op.
        if ((context == null) || (view == null)) return;

        final ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.intro);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The image fills the container and is added last, so in a frame layout it draws over the
        // existing children.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.addView(imageView, fl);

        // Removal happens on the UI thread after delay milliseconds.
        timer_once_uithread(context, new Runnable() {
            @Override
            public void run() {
                view.removeView(imageView);
            }
        }, delay);
    }

    /**
     * Returns true if the GPS or the network provider is enabled. An exception from either query
     * leaves that flag false, so it counts as disabled.
     */
    static public boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        if(!gpsEnabled && !networkEnabled) {
            return false;
        }

        return true;
    }

    /**
     * Reads the whole response into memory in 500-byte chunks before creating the file, so a
     * failure while reading leaves the destination untouched. Any exception is printed and
     * reported as false.
     */
    public static boolean downloadFromUrl(Context context, String sourceUrl, String destinationFile){
        try{
            URL url = new URL(sourceUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            InputStream is = connection.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayOutputStream baf = new ByteArrayOutputStream();
            byte[] buffer = new byte[500];
            int current = 0;
            while ((current = bis.read(buffer,0,buffer.length)) != -1) {
                baf.write(buffer, 0, current);
            }
            bis.close();

            // Creates any missing parent directories so the FileOutputStream can open the path.
            new File(destinationFile).getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
                fos.write(baf.toByteArray());
            }

            return true;
        }catch(Exception e){e.printStackTrace();}
        return false;
    }
}
