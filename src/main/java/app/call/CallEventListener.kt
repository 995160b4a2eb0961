/*
 * Declares the callbacks that call screens implement to hear RTM signalling and RTC events. The
 * first group must be implemented, while the later members have empty defaults, so a screen
 * overrides only what it uses. CallEngine drives the RTC side: it calls onRemoteUserOffline and
 * onPeerLeft together and reports video mutes through dispatchEvent, which forwards to onEvent.
 */
package app.call

import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtm.ErrorInfo
import io.agora.rtm.LocalInvitation
import io.agora.rtm.RemoteInvitation
import io.agora.rtm.RtmMessage

/**
 * What a call screen hears from the call session: RTM signalling (peer messages, call invitations,
 * connection) and RTC events (users, video, network). Callbacks may come off the main thread.
 * Some RTC events reach the listener under two names, one for each screen that uses them.
 */
interface CallEventListener {
    fun onPeerOnlineStatusChanged(peerId: String?, online: Boolean)
    fun onPeerMessageReceived(message: String?)
    fun onRemoteInvitationReceived(invitation: RemoteInvitation?)
    fun onConnectionStateChanged(state: Int, reason: Int)
    fun onLocalInvitationReceivedByPeer(invitation: LocalInvitation?)
    fun onLastmileProbeResult(result: IRtcEngineEventHandler.LastmileProbeResult?)
    fun onRemoteInvitationAccepted(invitation: RemoteInvitation?)
    fun onTokenExpired(code: Int)
    fun onLocalInvitationFailure(invitation: LocalInvitation?)
    fun onLocalInvitationAccepted(invitation: LocalInvitation?, response: String?)
    fun onLocalInvitationCanceled(invitation: LocalInvitation?)
    fun onLocalInvitationRefused(invitation: LocalInvitation?, response: String?)
    fun onMessageReceived(message: RtmMessage?, peerId: String?)
    fun onRemoteInvitationCanceled(invitation: RemoteInvitation?)
    fun onEvent(event: Int, vararg data: Any?)
    /**
     * From CallEngine, delay is 0.
     */
    fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int, delay: Int)
    fun onStreamMessage(userId: String?, streamId: Int, length: Int)
    fun onMessageSendError(peerId: String?, error: ErrorInfo?)
    /**
     * From CallEngine, uplink and downlink carry the same value as quality, and delay is 0.
     */
    fun onLastmileQuality(quality: Int, uplink: Int, downlink: Int, delay: Int)

    /** The remote invitation ended without an answer (it failed or timed out). */
    fun onRemoteInvitationEnded(remoteInvitation: RemoteInvitation?) {}

    /** The same moment as [onRemoteInvitationReceived]. */
    fun onNewRemoteInvitation(remoteInvitation: RemoteInvitation?) {}

    fun onRemoteUserOffline(uid: Int, reason: Int) {}

    fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {}

    /** The same events as [onEvent]; [CallEngine.EVENT_USER_MUTE_VIDEO] is (uid: Int, videoMuted: Boolean). */
    fun dispatchEvent(eventId: Int, vararg args: Any?) {
        // The spread operator passes args on as separate values; without it onEvent would get a
        // single element holding the whole array.
        onEvent(eventId, *args)
    }

    /** The same moment as [onRemoteUserOffline]. */
    fun onPeerLeft(uid: Int, reason: Int) {}
}
