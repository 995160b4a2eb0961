package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for play-services-ads-identifier's AdvertisingIdClient. The served client compiles, but it
 * asks Google Play services on the device (a Google-signed com.google.android.gms and its bound
 * ad-id service) for the id, so here its start() throws GooglePlayServicesNotAvailableException.
 * This one plays that service: the device has one advertising id (a random one per process), which
 * a run or a test may set, and a run or a test may make the service missing (unavailableStarts).
 */
public class AdvertisingIdClient {

    public static volatile String deviceAdvertisingId = UUID.randomUUID().toString();

    /** start() throws this many times more, as on a device without Google Play services. */
    public static int unavailableStarts;

    private boolean started;

    public AdvertisingIdClient(Context context) {
    }

    public void start() throws GooglePlayServicesNotAvailableException {
        synchronized (AdvertisingIdClient.class) {
            if (unavailableStarts > 0) {
                unavailableStarts--;
                throw new GooglePlayServicesNotAvailableException(1);
            }
        }
        started = true;
    }

    /** Releases the connection start() made. */
    public void finish() {
        started = false;
    }

    public Info getInfo() throws IOException {
        if (!started) {
            throw new IOException("AdvertisingIdClient is not connected.");
        }
        // Limit-ad-tracking is always reported off here, while the real service reports the user's
        // setting.
        return new Info(deviceAdvertisingId, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
