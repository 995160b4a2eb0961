package io.agora.rtc;

/** Stand-in for Agora RTC's event handler: the callbacks the channel table of this process sends. */
public abstract class IRtcEngineEventHandler {

    /** Result of a last-mile network probe. */
    public static class LastmileProbeResult {
        public short state;
        public int rtt;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel() {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onLastmileProbeResult(LastmileProbeResult result) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }
}
