package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging), whose real client
 * needs a configured Firebase project and Google's push service: the auto-init setting the app sets.
 * Tokens reach the app through its FirebaseMessagingService, as from the push service.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * Starts false here, while the library starts with auto-init on unless the manifest turns it
     * off.
     */
    private boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
