package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for play-services-location's LocationServices, whose fused provider needs Google's
 * on-device service: the fused client here answers from android.location.LocationManager.
 */
public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
