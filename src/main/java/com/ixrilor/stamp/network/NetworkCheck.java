/*
 * Reports whether the device has a connected Wi-Fi or mobile network by asking the system
 * connectivity service about each transport type. isAvailable checks Wi-Fi first and queries
 * mobile only when Wi-Fi is not up.
 */
package com.ixrilor.stamp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkCheck {

    public static boolean isAvailable(Context context) {
        return isWifiAvailable(context) || isMobileAvailable(context);
    }

    private static boolean isWifiAvailable(Context context) {
        ConnectivityManager mCM = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mCM == null) {
            return false;
        }
        try {
            NetworkInfo activeNetwork = mCM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A transport counts only if it is both available and connected. If getNetworkInfo
            // returns null for a transport the device lacks, the resulting exception reaches the
            // catch and yields false.
            return activeNetwork.isAvailable() && activeNetwork.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isMobileAvailable(Context context) {
        ConnectivityManager mCM = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mCM == null) {
            return false;
        }
        try {
            NetworkInfo activeNetwork = mCM.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return activeNetwork.isAvailable() && activeNetwork.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
