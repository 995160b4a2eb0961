/*
 * Wraps one RtcEngine made by RtcEngine.create with this object's event handler, and forwards each
 * overridden engine call to that instance. The handler fans every RTC callback out to all
 * registered CallEventListeners, turning some into a second listener call or into a numbered
 * dispatchEvent. Listeners come and go through addEventHandler and removeEventHandler. The wrapper
 * also remembers the channel name of the last join until leaveChannel.
 */
package app.call

import android.content.Context
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's video engine: Agora's RtcEngine, plus the call screens that listen to it. Its RTC
 * events, and the RTM events that the AuthSession hands over, go to every listener added.
 */
class CallEngine(context: Context, appId: String) : RtcEngine() {

    /**
     * Copy-on-write, so each callback loop runs over a snapshot: listeners may add or remove
     * themselves inside a callback, or from another thread, without breaking the loop.
     */
    val listeners = CopyOnWriteArrayList<CallEventListener>()

    private val handler = object : IRtcEngineEventHandler() {
        override fun onUserOffline(uid: Int, reason: Int) {
            listeners.forEach {
                it.onRemoteUserOffline(uid, reason)
                it.onPeerLeft(uid, reason)
            }
        }

        override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            listeners.forEach { it.onRemoteVideoStateChanged(uid, state, reason, elapsed) }
        }

        override fun onUserMuteVideo(uid: Int, muted: Boolean) {
            listeners.forEach { it.dispatchEvent(EVENT_USER_MUTE_VIDEO, uid, muted) }
        }

        override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
            // The engine gives no delay in this callback, so 0 is passed.
            listeners.forEach { it.onNetworkQuality(uid, txQuality, rxQuality, 0) }
        }

        override fun onLastmileQuality(quality: Int) {
            // One overall quality is reported, so it fills the uplink and downlink slots as well,
            // with delay 0.
            listeners.forEach { it.onLastmileQuality(quality, quality, quality, 0) }
        }

        override fun onLastmileProbeResult(result: LastmileProbeResult?) {
            listeners.forEach { it.onLastmileProbeResult(result) }
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            listeners.forEach { it.onConnectionStateChanged(state, reason) }
        }
    }

    /**
     * Declared after handler because properties initialise in order; placed earlier, create would
     * receive a handler that is still null.
     */
    private val engine: RtcEngine = RtcEngine.create(context, appId, handler)

    fun addEventHandler(listener: CallEventListener) {
        // addIfAbsent keeps a listener that is added twice from getting each event twice.
        listeners.addIfAbsent(listener)
    }

    fun removeEventHandler(listener: CallEventListener) {
        listeners.remove(listener)
    }

    override fun enableVideo(): Int = engine.enableVideo()

    override fun setVideoEncoderConfiguration(config: VideoEncoderConfiguration?): Int =
        engine.setVideoEncoderConfiguration(config)

    override fun setupLocalVideo(local: VideoCanvas?): Int = engine.setupLocalVideo(local)

    override fun setupRemoteVideo(remote: VideoCanvas?): Int = engine.setupRemoteVideo(remote)

    /** The channel joined last, until it is left. */
    var channel: String? = null
        private set

    override fun joinChannel(token: String?, channelName: String?, optionalInfo: String?, optionalUid: Int): Int {
        // Recorded before the engine is asked to join, whatever code the join returns.
        channel = channelName
        return engine.joinChannel(token, channelName, optionalInfo, optionalUid)
    }

    override fun leaveChannel(): Int {
        channel = null
        return engine.leaveChannel()
    }

    override fun muteLocalAudioStream(muted: Boolean): Int = engine.muteLocalAudioStream(muted)

    override fun muteLocalVideoStream(muted: Boolean): Int = engine.muteLocalVideoStream(muted)

    override fun switchCamera(): Int = engine.switchCamera()

    override fun setEnableSpeakerphone(enabled: Boolean): Int = engine.setEnableSpeakerphone(enabled)

    override fun isSpeakerphoneEnabled(): Boolean = engine.isSpeakerphoneEnabled

    companion object {
        /** Event id of a remote user's video mute: data (uid: Int, muted: Boolean). */
        const val EVENT_USER_MUTE_VIDEO = 6
    }
}
