/*
 * Plays the other user in a call or chat during tests. The constructor logs an RTM client in under
 * a user id, with this object as both its client and call listener, and creates an RTC engine with
 * video on. The callbacks write what arrives into public fields (message texts, joined uids, the
 * last invitation, the answer to this peer's own invitation), and tests read those fields, usually
 * inside UiWait.waitFor. The static helpers prepare the app side: signIn stores the user and coins
 * and connects the session, openHome runs the token service and home screen until a user name is
 * stored, and get sends a GET to the stub server as some other user.
 */
package com.quaribex.video.livechat.lite;

import android.content.Context;

import com.quaribex.video.livechat.lite.activities.QuariBexApplication;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtm.LocalInvitation;
import io.agora.rtm.RemoteInvitation;
import io.agora.rtm.RtmCallEventListener;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

/** The other side of a call in tests: an RTM client and an RTC engine of its own, logged in as a user. */
public class Peer implements RtmClientListener, RtmCallEventListener {
    public final RtmClient rtm;
    public final RtcEngine rtc;
    /**
     * Texts of peer messages, in arrival order, added by onMessageReceived.
     */
    public final List<String> messages = new ArrayList<>();
    /**
     * Uids that onUserJoined reported for this peer's own engine, one entry per join event, so a
     * uid that joins twice appears twice.
     */
    public final List<Integer> remoteUsers = new ArrayList<>();
    /**
     * The latest remote invitation; each one replaces the one before, and it stays null until one
     * arrives.
     */
    public RemoteInvitation invitation;
    /**
     * Outcome of this peer's own invitation: "accepted" on acceptance, otherwise the response text
     * sent with the refusal. It stays null until either callback fires.
     */
    public String answer;

    public Peer(String userId) {
        Context app = QuariBexApplication.instance;
        // The listener is passed before the constructor finishes, but the list fields are already
        // initialised by then, so callbacks fired during setup still have somewhere to write.
        rtm = RtmClient.createInstance(app, "test", this);
        // Without this, invitation callbacks would not reach this object, and invitation and
        // answer would stay null.
        rtm.getRtmCallManager().setEventListener(this);
        // Logs in with no token, by user id alone; no callback is passed.
        rtm.login(null, userId, null);
        // The handler overrides only onUserJoined, which is the one RTC event the tests look at.
        rtc = RtcEngine.create(app, "test", new IRtcEngineEventHandler() {
            @Override
            public void onUserJoined(int uid, int elapsed) {
                remoteUsers.add(uid);
            }
        });
        // Turns video on so that joining a channel behaves like joining a video call.
        rtc.enableVideo();
    }

    /** Signs the app in as [userId] with [coins] coins and logs its call session in. */
    public static void signIn(String userId, int coins) {
        // Both values are written before connect(), so they are in place when the session starts.
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", userId);
        CHPreferenceManager.getInstance().putString("coin", String.valueOf(coins));
        QuariBexApplication.instance.getSession().connect();
    }

    /** Opens and closes the home screen, which stores the user's name and picture from the server. */
    public static void openHome() {
        // Delivers a new-token intent (token extra "fcm-p") to the messaging service, created and
        // started with flags 0 and startId 1.
        org.robolectric.Robolectric.buildService(com.quaribex.video.livechat.lite.fcm.QuariBexMessagingService.class, new android.content.Intent(
                com.google.firebase.messaging.FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-p")).create().startCommand(0, 1);
        // setup() takes the home screen through create, start and resume.
        org.robolectric.android.controller.ActivityController<?> home = org.robolectric.Robolectric.buildActivity(
                com.quaribex.video.livechat.lite.activities.MainActivityTabs.class).setup();
        // Blocks, for up to about 10 s, until a non-empty user name has been stored.
        UiWait.waitFor(() -> !CHPreferenceManager.getInstance().getUserName().isEmpty());
        // Destroys the screen so it does not stay alive into the test's next steps.
        home.destroy();
    }

    /** A GET to the stub server as [userId] (another user of the service); the answer's body. */
    public static String get(String path, String userId) {
        try {
            // Assumes BASE_URL ends with "/" and path starts with "/". For example,
            // "/v1/random_calls?call_type=0" becomes BASE_URL + "v1/random_calls?call_type=0",
            // with no double slash.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    config.AppConstants.BASE_URL + path.substring(1)).openConnection();
            // The stub server reads the caller's identity from this header.
            c.setRequestProperty("userid", userId);
            // getInputStream throws IOException for an error status, so only a successful response
            // body is returned.
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Wrapped as unchecked so tests need no throws clause; a failed request fails the
            // test.
            throw new IllegalStateException(e);
        }
    }

    public void sendMessage(String peerId, String text) {
        // Sent with no options and no result callback; delivery is never checked here.
        rtm.sendMessageToPeer(peerId, rtm.createMessage(text), null, null);
    }

    /**
     * Stores only the text of the message; the sender id is dropped.
     */
    @Override public void onMessageReceived(RtmMessage message, String peerId) { messages.add(message.getText()); }
    @Override public void onRemoteInvitationReceived(RemoteInvitation inv) { invitation = inv; }
    @Override public void onLocalInvitationAccepted(LocalInvitation inv, String response) { answer = "accepted"; }
    @Override public void onLocalInvitationRefused(LocalInvitation inv, String response) { answer = response; }
    @Override public void onConnectionStateChanged(int state, int reason) {}
    @Override public void onTokenExpired() {}
    @Override public void onPeersOnlineStatusChanged(Map<String, Integer> status) {}
    @Override public void onLocalInvitationReceivedByPeer(LocalInvitation inv) {}
    @Override public void onLocalInvitationCanceled(LocalInvitation inv) {}
    @Override public void onLocalInvitationFailure(LocalInvitation inv, int errorCode) {}
    @Override public void onRemoteInvitationAccepted(RemoteInvitation inv) {}
    @Override public void onRemoteInvitationRefused(RemoteInvitation inv) {}
    @Override public void onRemoteInvitationCanceled(RemoteInvitation inv) {}
    @Override public void onRemoteInvitationFailure(RemoteInvitation inv, int errorCode) {}
}
