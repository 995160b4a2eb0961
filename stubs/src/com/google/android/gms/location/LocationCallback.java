package com.google.android.gms.location;

/** Stand-in for play-services-location's LocationCallback (see LocationServices). */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
