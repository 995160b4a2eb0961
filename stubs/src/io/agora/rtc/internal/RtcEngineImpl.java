package io.agora.rtc.internal;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Stand-in for Agora RTC's engine: a process-wide table of channels. An engine that joins a channel
 * where other engines are is their peer: each side hears user-joined, network quality and (when
 * the other's video is on) remote-video-state STARTING; leaving gives the others user-offline, and
 * muting the local video gives them user-mute-video and a remote-video-state change. Events arrive
 * on the calling thread.
 */
public class RtcEngineImpl extends RtcEngine {

    /** Channel name to the engines in it, by uid. */
    private static final Map<String, Map<Integer, RtcEngineImpl>> CHANNELS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_UID = new AtomicInteger(1001);

    private final IRtcEngineEventHandler handler;
    private String channel;
    private int uid;
    private boolean videoEnabled;
    private boolean videoMuted;
    private boolean audioMuted;
    private boolean speakerphone;
    private VideoEncoderConfiguration encoderConfiguration;
    private View localView;
    private final Map<Integer, View> remoteViews = new ConcurrentHashMap<>();

    public RtcEngineImpl(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /** The uids in a channel, in joining order. */
    public static synchronized List<Integer> usersIn(String channel) {
        Map<Integer, RtcEngineImpl> members = CHANNELS.get(channel);
        return members == null ? new ArrayList<>() : new ArrayList<>(members.keySet());
    }

    private synchronized List<RtcEngineImpl> others() {
        List<RtcEngineImpl> list = new ArrayList<>();
        Map<Integer, RtcEngineImpl> members = channel == null ? null : CHANNELS.get(channel);
        if (members != null) {
            for (RtcEngineImpl e : members.values()) if (e != this) list.add(e);
        }
        return list;
    }

    public String getChannel() {
        return channel;
    }

    public int getUid() {
        return uid;
    }

    public boolean isLocalAudioMuted() {
        return audioMuted;
    }

    public boolean isLocalVideoMuted() {
        return videoMuted;
    }

    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return encoderConfiguration;
    }

    public View getLocalView() {
        return localView;
    }

    public View getRemoteView(int uid) {
        return remoteViews.get(uid);
    }

    @Override
    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    @Override
    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        encoderConfiguration = config;
        return 0;
    }

    @Override
    public int setupLocalVideo(VideoCanvas local) {
        localView = local == null ? null : local.view;
        return 0;
    }

    @Override
    public int setupRemoteVideo(VideoCanvas remote) {
        if (remote.view == null) remoteViews.remove(remote.uid);
        else remoteViews.put(remote.uid, remote.view);
        return 0;
    }

    @Override
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        // The token and optionalInfo are never checked here, so any token joins, unlike the real
        // engine.
        if (channelName == null || channelName.isEmpty()) return -2;
        List<RtcEngineImpl> others;
        synchronized (RtcEngineImpl.class) {
            if (channel != null) return -17;
            // A uid of 0 takes the next number of a process-wide counter starting at 1001, where
            // the real service picks one.
            uid = optionalUid != 0 ? optionalUid : NEXT_UID.getAndIncrement();
            channel = channelName;
            others = others();
            CHANNELS.computeIfAbsent(channelName, k -> new LinkedHashMap<>()).put(uid, this);
        }
        handler.onJoinChannelSuccess(channelName, uid, 0);
        for (RtcEngineImpl other : others) {
            handler.onUserJoined(other.uid, 0);
            other.handler.onUserJoined(uid, 0);
            if (other.videoEnabled && !other.videoMuted) {
                handler.onRemoteVideoStateChanged(other.uid, Constants.REMOTE_VIDEO_STATE_STARTING, 0, 0);
            }
            if (videoEnabled && !videoMuted) {
                other.handler.onRemoteVideoStateChanged(uid, Constants.REMOTE_VIDEO_STATE_STARTING, 0, 0);
            }
            // Sent once per pair at join with a fixed excellent score; the real engine keeps
            // reporting quality every two seconds.
            handler.onNetworkQuality(other.uid, Constants.QUALITY_EXCELLENT, Constants.QUALITY_EXCELLENT);
            other.handler.onNetworkQuality(uid, Constants.QUALITY_EXCELLENT, Constants.QUALITY_EXCELLENT);
        }
        return 0;
    }

    @Override
    public int leaveChannel() {
        List<RtcEngineImpl> others;
        synchronized (RtcEngineImpl.class) {
            if (channel == null) return 0;
            others = others();
            Map<Integer, RtcEngineImpl> members = CHANNELS.get(channel);
            members.remove(uid);
            if (members.isEmpty()) CHANNELS.remove(channel);
            channel = null;
        }
        remoteViews.clear();
        for (RtcEngineImpl other : others) other.handler.onUserOffline(uid, Constants.USER_OFFLINE_QUIT);
        handler.onLeaveChannel();
        return 0;
    }

    @Override
    public int muteLocalAudioStream(boolean muted) {
        // Peers get no event here, while the real engine tells them that the remote audio state
        // changed.
        audioMuted = muted;
        return 0;
    }

    @Override
    public int muteLocalVideoStream(boolean muted) {
        videoMuted = muted;
        for (RtcEngineImpl other : others()) {
            other.handler.onUserMuteVideo(uid, muted);
            other.handler.onRemoteVideoStateChanged(uid,
                    muted ? Constants.REMOTE_VIDEO_STATE_STOPPED : Constants.REMOTE_VIDEO_STATE_DECODING,
                    muted ? Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED
                            : Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED, 0);
        }
        return 0;
    }

    @Override
    public int switchCamera() {
        // Does nothing but report success.
        return 0;
    }

    @Override
    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }
}
