package com.ixrilor.stamp.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.ixrilor.stamp.util.CommonUtil;
import com.norletro.echoss.service.sdk.EchossManager;

/**
 * The device's location, handed to the stamp SDK so that stamp requests carry it.
 */
public class CustomLocationManager {

    private static CustomLocationManager instance = null;

    private Context context;

    private CustomLocationManager(Context context) {
        this.context = context;
    }

    /**
     * The context of the latest call is used, so the manager follows the running activity.
     */
    public static CustomLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CustomLocationManager(context);
        }
        instance.context = context;
        return instance;
    }

    /**
     * True when location is permitted and a provider (GPS or network) is on.
     */
    public boolean canGetLocation() {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && CommonUtil.isLocationEnabled(context);
    }

    /**
     * Hands the last known location, GPS first, to the stamp SDK; nothing when none is known.
     */
    @SuppressWarnings("MissingPermission")
    public void setLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            EchossManager.setLoc(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        }
    }
}
