package com.ixrilor.stamp.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.ixrilor.stamp.ui.StampPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The app's data: values kept across starts (saveData/loadData), values kept while the process
 * lives (putData/getData), device facts, the bundled web content and the open pages.
 */
public class AppDataManager {

    private static AppDataManager instance = null;

    private Context context = null;
    private String prefix = "";
    private final Map<String, String> memoryData = new HashMap<String, String>();
    private final ArrayList<StampPage> pages = new ArrayList<StampPage>();

    public static synchronized AppDataManager getInstance() {
        if (instance == null) {
            instance = new AppDataManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Put before every stored key, so the app's keys stay apart from others in the same file.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void saveData(String key, String value) {
        preferences().edit().putString(prefix + key, value).commit();
    }

    /**
     * Returns "" for a key never saved.
     */
    public String loadData(String key) {
        return preferences().getString(prefix + key, "");
    }

    public synchronized void putData(String key, String value) {
        memoryData.put(key, value);
    }

    /**
     * Returns "" for a key never put.
     */
    public synchronized String getData(String key) {
        String value = memoryData.get(key);
        return value == null ? "" : value;
    }

    /**
     * The installed versionName, "" when it can't be read.
     */
    public String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The network operator's country code: the first three digits of its MCC+MNC, "" without one.
     */
    public String getMcc(Context ctx) {
        String operator = networkOperator(ctx);
        return operator.length() > 3 ? operator.substring(0, 3) : "";
    }

    /**
     * The network operator's network code: the digits after the MCC, "" without one.
     */
    public String getMnc(Context ctx) {
        String operator = networkOperator(ctx);
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    private String networkOperator(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        return operator == null ? "" : operator;
    }

    public String getDeviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Copies assets/webApp with its folders to files/webApp, replacing what is there.
     * @return true when every file was copied
     */
    public boolean copyAllAssetFiles(Activity activity) {
        try {
            copyAssets(activity.getAssets(), "webApp", new File(activity.getFilesDir(), "webApp"));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            target.getParentFile().mkdirs();
            InputStream in = assets.open(path);
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return;
        }
        for (String child : children) {
            copyAssets(assets, path + "/" + child, new File(target, child));
        }
    }

    /**
     * A page the stamp view opened, on top of the others.
     */
    public synchronized void addPage(StampPage page) {
        pages.add(page);
    }

    public synchronized void removePage(StampPage page) {
        pages.remove(page);
    }

    public synchronized int getPageLength() {
        return pages.size();
    }

    /**
     * The top page, null when none is open.
     */
    public synchronized StampPage getPrevView() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /**
     * Closes every page under the top one.
     */
    public synchronized void cleanView() {
        while (pages.size() > 1) {
            final StampPage page = pages.remove(0);
            page.post(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
            });
        }
    }
}
