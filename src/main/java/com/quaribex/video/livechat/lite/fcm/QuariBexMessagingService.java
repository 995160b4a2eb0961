/*
 * Saves each new FCM registration token to the device-wide store under "FCM_TOKEN". Each new token
 * replaces the earlier one.
 */
package com.quaribex.video.livechat.lite.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

/** The app's push service: keeps the FCM token it is given, which the home screen sends. */
public class QuariBexMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        CHPreferenceManager.getSharedInstance().putString("FCM_TOKEN", token);
    }
}
