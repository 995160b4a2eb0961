/*
 * Runs one video call screen, either placing a call or answering an incoming invitation, from the
 * intent extras until the activity finishes. onCreate and onNewIntent read the peer id, channel
 * name, direction flag and parsed call metadata, then init takes one of two paths: outgoing joins
 * the channel at once with a local preview, while incoming plays a ringtone and shows accept and
 * refuse controls. Base-class callbacks end the call when an invitation for this channel is
 * refused, cancelled or ended, or when a remote user goes offline, and remote video starting
 * switches to the in-call layout. Every path here that finishes the activity goes through endCall,
 * and a companion flag reports whether an instance lives between onCreate and onDestroy.
 */
package com.quaribex.video.livechat.lite.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import audio.AudioController
import audio.AudioSettings
import app.call.CallEngine
import app.discover.BaseGiftActivity
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.model.Call.CallMetaModel
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager
import com.skyfishjy.library.RippleBackground
import de.hdodenhof.circleimageview.CircleImageView
import org.greenrobot.eventbus.EventBus
import session.AuthSessionProvider
import events.CallStateEvent
import app.ui.CallNavigator
import app.ui.Logger
import res.ViewIds
import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import io.agora.rtm.LocalInvitation
import io.agora.rtm.RemoteInvitation
import viewmodel.CallViewModel
import images.ImageLoader

class CallActivity : BaseGiftActivity() {

    /**
     * Read from the PEER_USER_ID extra and returned as the self id; lateinit, so reading it before
     * readIntentExtras throws.
     */
    private lateinit var peerUserId: String
    private lateinit var channelName: String
    /**
     * Parsed from the CALL_META_DATA extra; supplies names, images, the host id and the video call
     * id.
     */
    private lateinit var callMeta: CallMetaModel
    /**
     * Decides which metadata fields belong to this side; for example, outgoing shows callerImage
     * as the local image and calleeImage as the peer.
     */
    private var isOutgoing: Boolean = true

    private val viewModel by viewModels<CallViewModel>()
    /**
     * Null until init runs, so setAudioEnabled does nothing before then; init replaces it on each
     * call.
     */
    private var audioController: AudioController? = null

    override fun getLayoutId(): Int = R.layout.call_activity

    /**
     * The receiver is always the other party: the callee on an outgoing call, the caller on an
     * incoming one.
     */
    override fun getReceiverName(): String = if (isOutgoing) callMeta.calleeName else callMeta.callerName

    override fun getReceiverId(): String = callMeta.hostCometId

    override fun getSelfId(): String = peerUserId

    override fun getGiftButton(): View = findViewById<LinearLayout>(ViewIds.llGift)

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the event is posted, so anything reacting to the event already sees isActive
        // return true.
        active = true
        // Posts false on entry and true in onDestroy, bracketing the lifetime of the call screen.
        EventBus.getDefault().post(CallStateEvent(false))
        readIntentExtras()
        init()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Window flags are applied once attached, so the call can show over the lock screen and
        // keep the display on.
        configureWindowFlags()
    }

    override fun onDestroy() {
        super.onDestroy()
        active = false
        setAudioEnabled(false)
        EventBus.getDefault().post(CallStateEvent(true))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would still return the first intent and readIntentExtras
        // would reread the old extras.
        setIntent(intent)
        readIntentExtras()
        init()
    }

    /**
     * Back is ignored, so the screen closes only through the call buttons or the invitation and
     * remote-user callbacks.
     */
    override fun onBackPressed() {
        // Do nothing in call.
    }

    /**
     * Refusing answers the stored invitation with a refusal before ending; this is the only caller
     * of respondToInvitation.
     */
    fun onClickRefuseCall(view: View) {
        respondToInvitation(true)
    }

    fun onClickAcceptCall(view: View) {
        acceptCall()
    }

    fun onClickCallCancelled(view: View) {
        cancelCall()
    }

    fun onClickCallEnd(view: View) {
        hangUp()
    }

    /**
     * The first tap selects the view and hides the controls, timer, gift button and end button; a
     * second tap shows them again.
     */
    fun onClickCallView(view: View) {
        view.isSelected = !view.isSelected
        val isVisible = view.isSelected.not()
        ImageLoader.setVisible(findViewById<View>(ViewIds.clVideoControls), isVisible)
        ImageLoader.setVisible(findViewById<View>(ViewIds.tvTimer), isVisible)
        ImageLoader.setVisible(findViewById<View>(ViewIds.llGift), isVisible)
        ImageLoader.setVisible(findViewById<View>(ViewIds.callEnd), isVisible)
    }

    fun onLocalAudioMuteClicked(view: View) {
        view.isSelected = !view.isSelected
        // Selected shows the grey background and unselected the yellow one; the other toggles
        // follow the same pattern.
        view.background = getDrawable(if (view.isSelected) R.drawable.round_bg_grey else R.drawable.round_bg_yellow)
        AuthSessionProvider.getRtcEngine(application)?.muteLocalAudioStream(view.isSelected)
    }

    fun onLocalVideoMuteClicked(view: View) {
        view.isSelected = !view.isSelected
        view.background = getDrawable(if (view.isSelected) R.drawable.round_bg_grey else R.drawable.round_bg_yellow)
        AuthSessionProvider.getRtcEngine(application)?.muteLocalVideoStream(view.isSelected)
        val callLocalVideo = findViewById<FrameLayout>(ViewIds.callLocalVideo)
        // Relies on the preview being the first child, as added by setupLocalVideo or moved there
        // by setupRemoteVideo.
        val surfaceView = callLocalVideo.getChildAt(0) as SurfaceView
        ImageLoader.setVisible(surfaceView, view.isSelected.not())
    }

    fun onSwitchCameraClicked(view: View) {
        view.isSelected = !view.isSelected
        view.background = getDrawable(if (view.isSelected) R.drawable.round_bg_grey else R.drawable.round_bg_yellow)
        AuthSessionProvider.getRtcEngine(application)?.switchCamera()
    }

    fun onToggleSpeakerphone(view: View) {
        view.isSelected = !view.isSelected
        view.background = getDrawable(if (view.isSelected) R.drawable.round_bg_grey else R.drawable.round_bg_yellow)
        // Inverted: the speaker is on while unselected, matching setupRemoteVideo, which turns it
        // on when the call starts.
        AuthSessionProvider.getRtcEngine(application)?.setEnableSpeakerphone(view.isSelected.not())
    }

    override fun onLocalInvitationRefused(localInvitation: LocalInvitation?, response: String?) {
        super.onLocalInvitationRefused(localInvitation, response)
        // The toast runs through runOnUiThread, and audio is re-enabled before the call ends.
        val refuseMessage = CallNavigator.parseRefuseMessage(response)
        refuseMessage?.let {
            runOnUiThread { Logger.showToast(it.message) }
        }
        setAudioEnabled(true)
        endCall()
    }

    override fun onLocalInvitationCanceled(localInvitation: LocalInvitation?) {
        super.onLocalInvitationCanceled(localInvitation)
        endCall()
    }

    override fun onRemoteInvitationCanceled(remoteInvitation: RemoteInvitation?) {
        super.onRemoteInvitationCanceled(remoteInvitation)
        // Only a cancellation for this call's channel ends it; others are ignored.
        if (remoteInvitation?.channelId == channelName) {
            endCall()
        }
    }

    override fun onRemoteInvitationEnded(remoteInvitation: RemoteInvitation?) {
        super.onRemoteInvitationEnded(remoteInvitation)
        if (remoteInvitation?.channelId == channelName) {
            endCall()
        }
    }

    override fun onNewRemoteInvitation(remoteInvitation: RemoteInvitation?) {
        super.onNewRemoteInvitation(remoteInvitation)
        // The invitation for this call is left untouched here.
        if (remoteInvitation?.channelId == channelName) {
            return
        }
        // An invitation for another channel while in this call is declined.
        remoteInvitation?.let {
            it.response = CallNavigator.buildResponse(this, false)
        }
        // The refusal response is stored through setInvitation; a null invitation is passed on as
        // null.
        AuthSessionProvider.getSession(application)?.setInvitation(remoteInvitation)
    }

    override fun onRemoteUserOffline(uid: Int, reason: Int) {
        super.onRemoteUserOffline(uid, reason)
        // Any remote user going offline stops the timer and ends the call; the uid is not checked.
        handleRemoteLeave(uid)
    }

    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        super.onRemoteVideoStateChanged(uid, state, reason, elapsed)
        // Only the starting state triggers setup; other states are ignored here. The view work is
        // posted with runOnUiThread so views are touched only on the UI thread.
        if (state == Constants.REMOTE_VIDEO_STATE_STARTING) {
            runOnUiThread { setupRemoteVideo(uid) }
        }
    }

    override fun dispatchEvent(eventId: Int, vararg args: Any?) {
        super.dispatchEvent(eventId, *args)
        // This event carries a user id and whether the remote video is muted.
        if (eventId == CallEngine.EVENT_USER_MUTE_VIDEO) {
            // args[0] must be an Int and args[1] a Boolean, or the cast throws; true hides the
            // remote surface.
            runOnUiThread { setRemoteVideoVisible(args[0] as Int, args[1] as Boolean) }
        }
    }

    /**
     * Audio is silenced first; if the call screen is allowed, the preview goes straight into the
     * in-call container, the channel is joined and the stored invitation is recorded as the remote
     * invitation, otherwise onCallUnavailable gets the saved call settings.
     */
    private fun acceptCall() {
        setAudioEnabled(false)
        if (CallNavigator.canShowCallScreen()) {
            val localVideo = findViewById<FrameLayout>(ViewIds.callLocalVideo)
            setupLocalVideo(localVideo)
            joinChannel()
            showCallLayout()
            AuthSessionProvider.getSession(application)?.setRemoteInvitation(
                AuthSessionProvider.getInvitationState(application)?.invitation
            )
        } else {
            onCallUnavailable(CHPreferenceManager.getInstance().getCallSettings())
        }
    }

    /**
     * Clears the stored invitation before leaving, so no invitation is left behind once the screen
     * closes.
     */
    private fun cancelCall() {
        setAudioEnabled(false)
        AuthSessionProvider.getSession(application)?.setInvitation(null)
        endCall()
    }

    /**
     * Order is state cleared, channel left, then finish, so the channel is left before the
     * activity goes away.
     */
    private fun endCall() {
        viewModel.clearState()
        AuthSessionProvider.getSession(application)?.leaveChannel(channelName)
        finish()
    }

    /**
     * The timer is stopped before the shared cancel path runs.
     */
    private fun hangUp() {
        viewModel.stopTimer()
        cancelCall()
    }

    /**
     * Each of the three string extras is required; for example, an intent without CALL_META_DATA
     * throws after peerUserId and channelName are set. IS_OUTGOING defaults to true.
     */
    private fun readIntentExtras() {
        peerUserId = intent.getStringExtra("PEER_USER_ID")
            ?: throw RuntimeException("User Id Required")
        channelName = intent.getStringExtra("CHANNEL_NAME")
            ?: throw RuntimeException("Channel Name Required")
        isOutgoing = intent.getBooleanExtra("IS_OUTGOING", true)
        callMeta = CallNavigator.parseCallMeta(
            intent.getStringExtra("CALL_META_DATA")
                ?: throw RuntimeException("Call Metadata Required")
        )
    }

    /**
     * The video call id is handed to the view model before any observer is registered.
     */
    private fun init() {
        viewModel.setVideoCallId(callMeta.videoCallId)
        setAudioEnabled(false)

        // A fresh controller is created and started on every init, including one triggered by
        // onNewIntent.
        audioController = AudioController(this).also { it.start() }
        setupClickListeners()
        configureVideoEncoder()

        if (isOutgoing) {
            // The caller watches for cancellation before joining, so a cancel signal during
            // ringing ends the call through cancelCall.
            audioController?.setMode(AudioSettings.AudioMode.IN_COMMUNICATION)
            observeCancelled()
            showOutgoingCallScreen()
            setupOutgoingLocalVideo()
            joinChannel()
        } else {
            findViewById<RippleBackground>(ViewIds.rippleBackground).startRippleAnimation()
            // The ringtone is built from the raw resource URI and loops, flagged true, until audio
            // is disabled on accept or end.
            audioController?.playRingtone(
                Uri.parse("android.resource://" + packageName + "/" + R.raw.ringtone),
                true,
            )
            showIncomingCallScreen()
        }
    }

    private fun configureVideoEncoder() {
        // Requests the 640x360 preset; the remaining arguments are passed through unchanged.
        AuthSessionProvider.getSession(application)?.setVideoEncoderConfiguration(
            VideoEncoderConfiguration.VD_640x360,
            null,
            null,
            0,
            -1,
        )
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.switchCamera).setOnClickListener { onSwitchCameraClicked(it) }
        findViewById<AppCompatImageView>(ViewIds.localAudioMute).setOnClickListener { onLocalAudioMuteClicked(it) }
        findViewById<AppCompatImageView>(ViewIds.localVideoMute).setOnClickListener { onLocalVideoMuteClicked(it) }
        findViewById<AppCompatImageView>(ViewIds.speakerphone).setOnClickListener { onToggleSpeakerphone(it) }
    }

    private fun joinChannel() {
        AuthSessionProvider.getSession(application)?.joinChannel(null, channelName, 0, 0, -1)
    }

    private fun setupLocalVideo(container: View?) {
        val frameLayout = container as FrameLayout
        // Media-overlay z-ordering places the preview surface above the remote SurfaceView that is
        // added later.
        val surfaceView = RtcEngine.CreateRendererView(baseContext).apply {
            setZOrderMediaOverlay(true)
        }
        frameLayout.addView(surfaceView)
        AuthSessionProvider.getSession(application)?.setupLocalVideo(true, surfaceView, 0, 0, -1)
    }

    private fun setupOutgoingLocalVideo() {
        val container = findViewById<FrameLayout>(ViewIds.outgoingLocalVideo)
        setupLocalVideo(container)
    }

    private fun setupRemoteVideo(uid: Int) {
        // Reached only from the starting-state callback; it silences the controller and turns the
        // speaker on for the live call.
        setAudioEnabled(false)
        AuthSessionProvider.getRtcEngine(application)?.setEnableSpeakerphone(true)

        if (isOutgoing) {
            showCallLayout()
            // Move the preview from the outgoing screen into the call screen.
            val outgoingSurface = findViewById<FrameLayout>(ViewIds.outgoingLocalVideo).getChildAt(0)
            // An outgoing call moves its existing preview surface rather than creating a second
            // one; it is removed from the old container before being added, since a view can have
            // only one parent. Incoming calls skip this because acceptCall already placed the
            // preview.
            if (outgoingSurface != null) {
                findViewById<FrameLayout>(ViewIds.outgoingLocalVideo).removeAllViews()
                val surfaceView = outgoingSurface as SurfaceView
                surfaceView.setZOrderMediaOverlay(true)
                surfaceView.setZOrderOnTop(true)
                findViewById<FrameLayout>(ViewIds.callLocalVideo).addView(outgoingSurface)
            } else {
                setupLocalVideo(findViewById(ViewIds.callLocalVideo))
            }
        }

        val remoteSurface = RtcEngine.CreateRendererView(baseContext)
        findViewById<FrameLayout>(ViewIds.remoteVideo).addView(remoteSurface)
        // Hidden render mode fills the container and crops the video instead of letterboxing it.
        AuthSessionProvider.getRtcEngine(application)?.setupRemoteVideo(
            VideoCanvas(remoteSurface, VideoCanvas.RENDER_MODE_HIDDEN, uid),
        )
        // The timer and hang-up observers are registered only once remote video has started, so
        // the timer text is bound only during a live call.
        observeTimerText()
        viewModel.getHangUpEvent().observe(this) { hangUp() }
    }

    private fun showCallLayout() {
        ImageLoader.hide(findViewById<View>(ViewIds.outgoingCallView))
        ImageLoader.hide(findViewById<View>(ViewIds.incomingCallView))
        ImageLoader.show(findViewById<View>(ViewIds.rlCallView))

        // Swaps images by direction; on an incoming call the local image is calleeImage and the
        // peer image is callerImage.
        val localImage = if (isOutgoing) callMeta.callerImage else callMeta.calleeImage
        val remoteImage = if (isOutgoing) callMeta.calleeImage else callMeta.callerImage

        ImageLoader.loadImage(findViewById<CircleImageView>(ViewIds.ivMyImage), localImage)
        ImageLoader.loadImage(findViewById<CircleImageView>(ViewIds.ivPeerImage), remoteImage)
    }

    private fun showIncomingCallScreen() {
        ImageLoader.hide(findViewById<View>(ViewIds.outgoingCallView))
        ImageLoader.show(findViewById<View>(ViewIds.incomingCallView))
        ImageLoader.hide(findViewById<View>(ViewIds.rlCallView))

        ImageLoader.loadImage(findViewById<ImageView>(ViewIds.ivCallerFullImg), callMeta.callerImage)
        ImageLoader.loadImage(findViewById<CircleImageView>(ViewIds.ivCaller), callMeta.callerImage)
        findViewById<TextView>(ViewIds.tvCallerName).text = callMeta.callerName
    }

    private fun showOutgoingCallScreen() {
        ImageLoader.show(findViewById<View>(ViewIds.outgoingCallView))
        ImageLoader.hide(findViewById<View>(ViewIds.incomingCallView))
        ImageLoader.hide(findViewById<View>(ViewIds.rlCallView))

        ImageLoader.loadImage(findViewById<ImageView>(ViewIds.ivCalleeFullImg), callMeta.calleeImage)
        ImageLoader.loadImage(findViewById<CircleImageView>(ViewIds.ivCallee), callMeta.calleeImage)
        findViewById<TextView>(ViewIds.tvCalleeName).text = callMeta.calleeName
    }

    private fun observeCancelled() {
        viewModel.getCancelled().observe(this) { cancelCall() }
    }

    private fun observeTimerText() {
        viewModel.getTimerText().observe(this) { findViewById<TextView>(ViewIds.tvTimer).text = it }
    }

    private fun respondToInvitation(refuse: Boolean) {
        // Audio is re-enabled before the response is stored; the same invitation object is updated
        // and then passed to setInvitation.
        setAudioEnabled(true)
        val invitation = AuthSessionProvider.getInvitationState(application)?.invitation
        invitation?.response = CallNavigator.buildResponse(this, refuse)
        AuthSessionProvider.getSession(application)?.setInvitation(AuthSessionProvider.getInvitationState(application)?.invitation)
        endCall()
    }

    private fun handleRemoteLeave(uid: Int) {
        viewModel.stopTimer()
        endCall()
    }

    private fun setRemoteVideoVisible(uid: Int, hidden: Boolean) {
        val remoteVideoContainer = findViewById<FrameLayout>(ViewIds.remoteVideo)
        // Does nothing when the remote container has no child yet, for example before remote video
        // has started.
        remoteVideoContainer.getChildAt(0)?.let { child ->
            ImageLoader.setVisible(child, hidden.not())
        }
    }

    private fun setAudioEnabled(enabled: Boolean) {
        audioController?.setEnabled(enabled)
    }

    private fun configureWindowFlags() {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
        // API 27 and above use the activity methods; older releases fall back to the window flags.
        // Dismiss-keyguard and keep-screen-on are added in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    companion object {
        /**
         * Process-wide flag, set true in onCreate and false in onDestroy, read through isActive.
         */
        private var active = false

        fun isActive(): Boolean = active
    }
}
