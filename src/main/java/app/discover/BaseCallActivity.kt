/*
 * Registers the activity as an event handler on the engine returned by AuthSessionProvider when it
 * is created, and removes it when it is destroyed. Each CallEventListener callback is an empty
 * default, so subclasses override only the events they need. sendPeerMessage forwards text through
 * the current session. When the provider returns no engine or session, the call does nothing: no
 * handler is registered and no message is sent.
 */
package app.discover

import android.os.Bundle

import app.call.CallEventListener

import session.AuthSessionProvider

import com.quaribex.video.livechat.lite.activities.BaseActivity

import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtm.ErrorInfo
import io.agora.rtm.LocalInvitation
import io.agora.rtm.RemoteInvitation
import io.agora.rtm.RtmMessage

open class BaseCallActivity : BaseActivity(), CallEventListener {

    /**
     * The engine is looked up again on every call rather than cached, so registration goes to
     * whatever engine the provider returns at this moment.
     */
    protected fun registerCallListener() {
        AuthSessionProvider.getRtcEngine(application)?.addEventHandler(this)
    }

    protected fun unregisterCallListener() {
        // Uses the same lookup as registration, so the handler is removed from the engine that is
        // current at destroy time.
        AuthSessionProvider.getRtcEngine(application)?.removeEventHandler(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate, so subclasses that call super first are already
        // registered when their own setup runs.
        registerCallListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterCallListener()
    }

    // Listener methods
    override fun onPeerOnlineStatusChanged(peerId: String?, online: Boolean) {}
    override fun onPeerMessageReceived(message: String?) {}
    override fun onRemoteInvitationReceived(invitation: RemoteInvitation?) {}
    override fun onConnectionStateChanged(state: Int, reason: Int) {}
    override fun onLocalInvitationReceivedByPeer(invitation: LocalInvitation?) {}
    /**
     * Left open so subclasses can change delivery; BaseGiftActivity uses it to send a gift as
     * JSON.
     */
    open fun sendPeerMessage(peerId: String?, message: String?) {
        AuthSessionProvider.getSession(application)?.sendMessage(peerId, message)
    }

    override fun onLastmileProbeResult(
        result: IRtcEngineEventHandler.LastmileProbeResult?
    ) {
    }

    override fun onRemoteInvitationAccepted(invitation: RemoteInvitation?) {}
    override fun onTokenExpired(code: Int) {}
    override fun onLocalInvitationFailure(invitation: LocalInvitation?) {}
    override fun onLocalInvitationAccepted(invitation: LocalInvitation?, response: String?) {}
    override fun onLocalInvitationCanceled(invitation: LocalInvitation?) {}
    override fun onLocalInvitationRefused(invitation: LocalInvitation?, response: String?) {}
    override fun onMessageReceived(message: RtmMessage?, peerId: String?) {}
    override fun onRemoteInvitationCanceled(invitation: RemoteInvitation?) {}
    override fun onEvent(event: Int, vararg data: Any?) {}
    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int, delay: Int) {}
    override fun onStreamMessage(userId: String?, streamId: Int, length: Int) {}
    override fun onMessageSendError(peerId: String?, error: ErrorInfo?) {}

    override fun onLastmileQuality(quality: Int, uplink: Int, downlink: Int, delay: Int) {}

}
