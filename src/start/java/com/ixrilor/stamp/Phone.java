package com.ixrilor.stamp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;

/**
 * The phone's part that Robolectric leaves out: an installed app is signed, the device has an
 * Android id, and Google Play services are installed.
 */
public class Phone {

    public static void prepare(Context context) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature("local build".getBytes(StandardCharsets.UTF_8))};
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(playServices);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c2b7e9a3d4c60");
    }
}
