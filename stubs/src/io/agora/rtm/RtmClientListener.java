package io.agora.rtm;

import java.util.Map;

/** Stand-in for Agora RTM's client listener. */
public interface RtmClientListener {
    /**
     * The SDK's listener declares more callbacks than these four.
     */
    void onConnectionStateChanged(int state, int reason);

    void onMessageReceived(RtmMessage message, String peerId);

    void onTokenExpired();

    void onPeersOnlineStatusChanged(Map<String, Integer> status);
}
