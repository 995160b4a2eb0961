package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (facebook-login), which needs Facebook's servers and app: the
 * set-up calls the app makes. A test or a run chooses the account the login answers with through
 * {@link com.facebook.login.LoginManager#setAccountToChoose}.
 */
public final class FacebookSdk {
    private static Context applicationContext;
    private static boolean initialized;

    private FacebookSdk() {
    }

    /**
     * Does not mark the SDK initialized, unlike the SDK; here only fullyInitialize does.
     */
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
    }

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void fullyInitialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
