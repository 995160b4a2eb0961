/*
 * Holds one RTM client and one CallEngine for the process and relays what they report to
 * CallEngine's listeners. start() must come first: it creates both and installs callListener, and
 * until then the other methods find null and return without acting. connect() or login() then
 * signs in. Peer messages are parsed as server JSON for EventBus and also forwarded raw. Outgoing
 * invitations go through sendInvitation and are answered or cancelled through setInvitation and
 * setRemoteInvitation, while an incoming one also opens CallActivity. clear() logs out but keeps
 * the client.
 */
package auth

import android.content.Context
import android.content.Intent
import android.view.SurfaceView
import app.call.CallEngine
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.activities.CallActivity
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import io.agora.rtm.ErrorInfo
import io.agora.rtm.LocalInvitation
import io.agora.rtm.RemoteInvitation
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmCallEventListener
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage

/**
 * The app's call-signalling session on Agora RTM: one per process, owned by the Application.
 * start() creates the RTM client; connect() logs it in as the stored user, when there is one.
 */
class AuthSession(private val context: Context) : RtmClientListener {

    var rtmClient: RtmClient? = null
        private set
    /**
     * Reflects the last login result; clear() sets it back to false.
     */
    var isLoggedIn = false
        private set

    fun start() {
        // Repeated start() calls reuse the first client, but startCalls() still runs each time and
        // installs the listener again.
        if (rtmClient == null) {
            rtmClient = RtmClient.createInstance(context, context.getString(R.string.agora_app_id), this)
        }
        startCalls()
    }

    fun connect() {
        val prefs = CHPreferenceManager.getInstance()
        // An empty stored user id means nobody is signed in, so no login is attempted.
        if (prefs.userId.isNotEmpty()) login(prefs.token)
    }

    /** Logs the RTM client in as the stored user, with the given access token. */
    fun login(accessToken: String?) {
        // The user id is read from preferences at call time; without a client nothing happens and
        // no callback runs.
        rtmClient?.login(accessToken, CHPreferenceManager.getInstance().userId, object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {
                isLoggedIn = true
                // Other components learn that signalling is ready only through this event; a
                // failed login posts nothing.
                org.greenrobot.eventbus.EventBus.getDefault().post(events.RtmRegisteredEvent(true))
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                isLoggedIn = false
            }
        })
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        // Before a CallEngine exists, RTM events are dropped.
        callEngine?.listeners?.forEach { it.onConnectionStateChanged(state, reason) }
    }

    override fun onMessageReceived(message: RtmMessage?, peerId: String?) {
        // Each peer message is first offered to postServerEvent; then every listener gets it
        // twice, once as the RtmMessage with its sender and once as plain text.
        postServerEvent(message?.text)
        callEngine?.listeners?.forEach {
            it.onMessageReceived(message, peerId)
            it.onPeerMessageReceived(message?.text)
        }
    }

    override fun onTokenExpired() {
        // Listeners are notified through onTokenExpired with the argument 0.
        callEngine?.listeners?.forEach { it.onTokenExpired(0) }
    }

    override fun onPeersOnlineStatusChanged(status: MutableMap<String, Int>?) {
        // For each peer, a status of 0 is reported as online (true) and any other value as false.
        status?.forEach { (peerId, state) ->
            callEngine?.listeners?.forEach { it.onPeerOnlineStatusChanged(peerId, state == 0) }
        }
    }

    // Calls: the video engine, the call invitations and the call screens that listen to both.

    /** The video engine; its listeners also hear this session's RTM events. */
    var callEngine: CallEngine? = null
        private set

    /** The incoming invitation that the call screen answers. */
    val invitationState = InvitationState()

    /** The outgoing invitation, until it is answered or cancelled. */
    private var localInvitation: LocalInvitation? = null

    private fun startCalls() {
        if (callEngine == null) {
            callEngine = CallEngine(context, context.getString(R.string.agora_app_id))
        }
        // callListener is declared further down but is initialized during construction, so it is
        // already set when start() reaches this line.
        rtmClient?.rtmCallManager?.setEventListener(callListener)
    }

    /** Sends an RTM peer message; a failure goes to the listeners as onMessageSendError. */
    fun sendMessage(peerId: String?, message: String?) {
        // Without a client the message is dropped and no error reaches the listeners.
        val client = rtmClient ?: return
        client.sendMessageToPeer(peerId, client.createMessage(message), null, object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {}

            override fun onFailure(errorInfo: ErrorInfo?) {
                callEngine?.listeners?.forEach { it.onMessageSendError(peerId, errorInfo) }
            }
        })
    }

    /** Invites [calleeId] to a call on [channelId]; [content] is the call's metadata JSON. */
    fun sendInvitation(calleeId: String, channelId: String, content: String) {
        val manager = rtmClient?.rtmCallManager ?: return
        // A new invitation replaces the stored one without cancelling it, so a later
        // setInvitation(null) can cancel only the newest.
        localInvitation = manager.createLocalInvitation(calleeId).apply {
            this.channelId = channelId
            this.content = content
        }
        manager.sendLocalInvitation(localInvitation, null)
    }

    /**
     * Hands an invitation back: a remote one is refused with the response it carries; null
     * cancels the outgoing invitation while it is still unanswered.
     */
    fun setInvitation(invitation: RemoteInvitation?) {
        val manager = rtmClient?.rtmCallManager ?: return
        if (invitation != null) {
            manager.refuseRemoteInvitation(invitation, null)
        } else {
            val outgoing = localInvitation ?: return
            // The stored invitation is forgotten before the state check; only one in
            // STATE_RECEIVED_BY_REMOTE is cancelled, and one in any other state is just forgotten.
            localInvitation = null
            if (outgoing.state == LocalInvitation.STATE_RECEIVED_BY_REMOTE) manager.cancelLocalInvitation(outgoing, null)
        }
    }

    /** Accepts the incoming invitation. */
    fun setRemoteInvitation(invitation: RemoteInvitation?) {
        invitation ?: return
        rtmClient?.rtmCallManager?.acceptRemoteInvitation(invitation, null)
    }

    /** Turns the video on with the given size; the trailing numbers are not used. */
    fun setVideoEncoderConfiguration(
        dimensions: VideoEncoderConfiguration.VideoDimensions,
        frameRate: VideoEncoderConfiguration.FRAME_RATE?,
        orientation: VideoEncoderConfiguration.ORIENTATION_MODE?,
        vararg unused: Int
    ) {
        // Video is enabled before the configuration is applied; a null frame rate becomes 15 fps,
        // a null orientation becomes fixed portrait, and the bitrate is always the standard one.
        callEngine?.enableVideo()
        callEngine?.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                dimensions,
                frameRate ?: VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                orientation ?: VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
            )
        )
    }

    /** Shows the local camera in [view] ([show] true) or stops showing it. */
    fun setupLocalVideo(show: Boolean, view: SurfaceView?, uid: Int, vararg unused: Int) {
        // RENDER_MODE_HIDDEN fills the view and crops whatever does not fit; when show is false, a
        // null canvas is passed instead.
        callEngine?.setupLocalVideo(if (show) VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid) else null)
    }

    /** Joins the video channel; the trailing numbers are not used. */
    fun joinChannel(token: String?, channelName: String?, uid: Int, vararg unused: Int) {
        callEngine?.joinChannel(token, channelName, null, uid)
    }

    /** Leaves the video channel [channelName], when that is the channel the engine is in. */
    fun leaveChannel(channelName: String?) {
        // Leaves only when the names match: with the engine in "a", leaveChannel("b") does
        // nothing, and two nulls also count as a match.
        if (callEngine?.channel == channelName) callEngine?.leaveChannel()
    }

    /**
     * An incoming invitation opens the call screen, which rings; while a call screen is open the
     * listeners get it instead (the screen declines it as busy).
     */
    private val callListener = object : RtmCallEventListener {
        override fun onLocalInvitationReceivedByPeer(invitation: LocalInvitation?) {
            callEngine?.listeners?.forEach { it.onLocalInvitationReceivedByPeer(invitation) }
        }

        override fun onLocalInvitationAccepted(invitation: LocalInvitation?, response: String?) {
            callEngine?.listeners?.forEach { it.onLocalInvitationAccepted(invitation, response) }
        }

        override fun onLocalInvitationRefused(invitation: LocalInvitation?, response: String?) {
            // Clearing the stored invitation here keeps setInvitation(null) from cancelling one
            // that was already refused.
            if (localInvitation === invitation) localInvitation = null
            callEngine?.listeners?.forEach { it.onLocalInvitationRefused(invitation, response) }
        }

        override fun onLocalInvitationCanceled(invitation: LocalInvitation?) {
            callEngine?.listeners?.forEach { it.onLocalInvitationCanceled(invitation) }
        }

        override fun onLocalInvitationFailure(invitation: LocalInvitation?, errorCode: Int) {
            // Any error code posts PartnerNotAvailableEvent before the listeners hear of the
            // failure.
            org.greenrobot.eventbus.EventBus.getDefault().post(events.PartnerNotAvailableEvent())
            callEngine?.listeners?.forEach { it.onLocalInvitationFailure(invitation) }
        }

        override fun onRemoteInvitationReceived(invitation: RemoteInvitation?) {
            // Only when no call screen is open is the invitation stored for CallActivity and the
            // screen started; FLAG_ACTIVITY_NEW_TASK is required because this context need not be
            // an Activity.
            if (invitation != null && !CallActivity.isActive()) {
                invitationState.invitation = invitation
                context.startActivity(
                    Intent(context, CallActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("PEER_USER_ID", invitation.callerId)
                        .putExtra("CHANNEL_NAME", invitation.channelId)
                        .putExtra("IS_OUTGOING", false)
                        .putExtra("CALL_META_DATA", invitation.content)
                )
            }
            // Listeners hear every invitation, including one that just opened the screen, through
            // both callbacks.
            callEngine?.listeners?.forEach {
                it.onRemoteInvitationReceived(invitation)
                it.onNewRemoteInvitation(invitation)
            }
        }

        override fun onRemoteInvitationAccepted(invitation: RemoteInvitation?) {
            callEngine?.listeners?.forEach { it.onRemoteInvitationAccepted(invitation) }
        }

        override fun onRemoteInvitationRefused(invitation: RemoteInvitation?) {}

        override fun onRemoteInvitationCanceled(invitation: RemoteInvitation?) {
            callEngine?.listeners?.forEach { it.onRemoteInvitationCanceled(invitation) }
        }

        override fun onRemoteInvitationFailure(invitation: RemoteInvitation?, errorCode: Int) {
            // A failed incoming invitation reaches listeners as onRemoteInvitationEnded.
            callEngine?.listeners?.forEach { it.onRemoteInvitationEnded(invitation) }
        }
    }


    /** Ends the signed-in session (logout): the RTM client logs out. */
    fun clear() {
        // The client survives logout, so connect() can sign in again without calling start().
        rtmClient?.logout(null)
        isLoggedIn = false
    }

    /**
     * The server's peer messages about calls, JSON with a "type": "call_distribution" (a user to
     * call: name, image, message, userId) and "call_duration" (a finished call: name, duration in
     * seconds, message) go to the home screen as CallDistributionEvent and CallDurationEvent.
     */
    private fun postServerEvent(text: String?) {
        // A null text, or one that is not a JSON object, ends here without posting anything.
        val json = try {
            org.json.JSONObject(text ?: return)
        } catch (e: org.json.JSONException) {
            return
        }
        val extras = android.os.Bundle()
        // NAME and MESSAGE are filled for every message, with missing keys giving empty strings,
        // but only the two known types post an event.
        extras.putString("NAME", json.optString("name"))
        extras.putString("MESSAGE", json.optString("message"))
        when (json.optString("type")) {
            "call_distribution" -> {
                extras.putString("IMAGE", json.optString("image"))
                extras.putString("USERID", json.optString("userId"))
                org.greenrobot.eventbus.EventBus.getDefault().post(network.CallDistributionEvent(extras))
            }
            "call_duration" -> {
                // A missing or non-numeric duration gives 0.
                extras.putLong("DURATION", json.optLong("duration"))
                org.greenrobot.eventbus.EventBus.getDefault().post(events.CallDurationEvent(extras))
            }
        }
    }
}
