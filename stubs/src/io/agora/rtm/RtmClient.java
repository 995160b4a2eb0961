package io.agora.rtm;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Agora RTM's client (the call-signalling service, not served here). Clients that are
 * logged in within this process reach each other by user id: a peer message goes to the listener
 * of the client logged in under the peer's id, and a call invitation to its call manager's. A run
 * or a test plays the other side through a second client.
 */
public class RtmClient {
    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_CHANGE_REASON_LOGIN_SUCCESS = 2;
    public static final int CONNECTION_CHANGE_REASON_LOGOUT = 4;
    public static final int PEER_NOT_ONLINE = 1;

    /** Logged-in clients of this process, by user id. */
    static final Map<String, RtmClient> ONLINE = new ConcurrentHashMap<>();

    final RtmClientListener listener;
    String userId;
    RtmCallManager callManager;

    private RtmClient(RtmClientListener listener) {
        this.listener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("RTM needs an app id");
        }
        return new RtmClient(listener);
    }

    public static boolean isOnline(String userId) {
        return ONLINE.containsKey(userId);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The token is never checked here, so any value logs in; only a null or empty user id fails.
     */
    public void login(String token, String userId, ResultCallback<Void> callback) {
        if (userId == null || userId.isEmpty()) {
            if (callback != null) callback.onFailure(new ErrorInfo(3, "invalid user id"));
            return;
        }
        this.userId = userId;
        ONLINE.put(userId, this);
        listener.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGE_REASON_LOGIN_SUCCESS);
        if (callback != null) callback.onSuccess(null);
    }

    public void logout(ResultCallback<Void> callback) {
        if (userId != null) ONLINE.remove(userId, this);
        userId = null;
        listener.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGE_REASON_LOGOUT);
        if (callback != null) callback.onSuccess(null);
    }

    public RtmMessage createMessage(String text) {
        return new RtmMessage(text);
    }

    /**
     * The options argument is ignored, so Agora's offline-messaging setting has no effect here: a
     * message fails whenever the peer is not logged in within this process.
     */
    public void sendMessageToPeer(String peerId, RtmMessage message, Object options, ResultCallback<Void> callback) {
        RtmClient peer = peerId == null ? null : ONLINE.get(peerId);
        if (userId == null || peer == null) {
            if (callback != null) callback.onFailure(new ErrorInfo(PEER_NOT_ONLINE, "peer not online"));
            return;
        }
        peer.listener.onMessageReceived(new RtmMessage(message.getText()), userId);
        if (callback != null) callback.onSuccess(null);
    }

    public RtmCallManager getRtmCallManager() {
        if (callManager == null) callManager = new RtmCallManager(this);
        return callManager;
    }
}
