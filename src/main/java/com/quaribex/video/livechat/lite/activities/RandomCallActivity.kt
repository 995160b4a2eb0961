/*
 * Runs a random video call. Once microphone and camera permissions are granted, it asks the view
 * model to start a random-call request for the chosen gender. It then polls for call details about
 * once a second for up to ten seconds. When a detail with status 0 arrives, polling stops, the
 * peer's channel and identity are stored, the local preview is set up, the channel is joined and a
 * five-second auto-retry is armed. A network-quality callback cancels that retry and attaches the
 * remote renderer; if none arrives, the peer leaves or Next is tapped, endCall leaves the channel
 * and starts a new search.
 */
package com.quaribex.video.livechat.lite.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.lifecycle.LiveData
import app.call.CallEngine
import app.discover.BaseGiftActivity
import app.ui.CallNavigator
import app.ui.DialogHelper
import app.ui.Logger
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.model.Call.RandomCallDetailModel
import session.AuthSessionProvider
import events.CallStateEvent
import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import org.greenrobot.eventbus.EventBus
import res.ViewIds
import viewmodel.RandomCallViewModel
import images.ImageLoader

class RandomCallActivity : BaseGiftActivity() {

    companion object {
        const val GENDER = "GENDER"
        /**
         * Total polling window is 10 * 1000 = 10,000 ms, ticked every 1,000 ms, after which the
         * try-again dialog shows.
         */
        private const val POLL_TIMER_TIME = 10 * 1000L
        private const val PERMISSION_REQUEST_RECORD_AUDIO = 22
        private const val PERMISSION_REQUEST_CAMERA = 23
    }

    private var channelId: String? = null
    private var token: String? = null
    private var userName: String? = null
    private var cometUid: String? = null
    private var userId: String? = null
    /**
     * Read from the GENDER extra, where -1 means the extra is missing and finishes the activity;
     * accepting the try-again dialog resets it to 0 before requesting again.
     */
    private var gender: Int = 0
    /**
     * Assigned only when initiateRandomCall returns status 0, and polling starts only after that,
     * so onTick can read it without an uninitialised-property error.
     */
    private lateinit var randomCallId: String

    /**
     * Created with the activity on the main thread, so the auto-retry runs on the UI thread; every
     * removeCallbacksAndMessages(null) here cancels it.
     */
    private val handler = Handler()
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set on the first poll tick and never cleared, so only the first LiveData from
     * getRandomCallDetail is ever observed, across all later timers; later ticks only call the
     * view model again.
     */
    private var detailLiveData: LiveData<RandomCallDetailModel>? = null

    private val callViewModel: RandomCallViewModel by viewModels()

    override fun getLayoutId(): Int {
        return R.layout.activity_random_chat
    }

    /**
     * This getter and the self and name getters throw until applyCallDetail has stored a detail's
     * cometUid, userId and name.
     */
    override fun getReceiverId(): String {
        return cometUid ?: throw RuntimeException("peer user comet id cannot be blank")
    }

    override fun getSelfId(): String {
        return userId ?: throw RuntimeException("peer user id cannot be blank")
    }

    override fun getGiftButton(): View {
        return findViewById<LinearLayout>(ViewIds.ll_gift)
    }

    override fun getReceiverName(): String {
        return userName ?: throw RuntimeException("User name cannot be blank")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().post(CallStateEvent(false))
        hideControls()
        // A missing extra and a null intent both give -1, which ends the activity before any call
        // set-up.
        gender = intent?.getIntExtra(GENDER, -1) ?: -1

        if (gender == -1) {
            finish()
            return
        }

        bindClickListeners()

        // Audio is checked before camera; if either must still be asked for,
        // onRequestPermissionsResult resumes the chain so requestRandomCall runs once both are
        // held.
        if (!CallNavigator.checkPermission(this, Manifest.permission.RECORD_AUDIO, PERMISSION_REQUEST_RECORD_AUDIO)) {
            return
        }

        if (!CallNavigator.checkPermission(this, Manifest.permission.CAMERA, PERMISSION_REQUEST_CAMERA)) {
            return
        }

        requestRandomCall()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CAMERA -> {
                // A denied or cancelled request, which gives an empty grantResults, finishes the
                // activity.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestRandomCall()
                } else {
                    Logger.log("No permission for ${Manifest.permission.CAMERA}")
                    finish()
                }
            }
            PERMISSION_REQUEST_RECORD_AUDIO -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After audio is granted the camera is checked next; if it still has to be
                    // asked for, this handler runs again with PERMISSION_REQUEST_CAMERA.
                    if (CallNavigator.checkPermission(this, Manifest.permission.CAMERA, PERMISSION_REQUEST_CAMERA)) requestRandomCall()
                } else {
                    Logger.log("No permission for ${Manifest.permission.RECORD_AUDIO}")
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        endCall(false)
        cancelAutoRetry()
        // Stops polling so no later tick or try-again dialog runs after the activity is destroyed.
        countDownTimer?.cancel()
        EventBus.getDefault().post(CallStateEvent(true))
    }

    override fun onPeerLeft(uid: Int, reason: Int) {
        runOnUiThread {
            endCallAndSearchAgain()
        }
    }

    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int, delay: Int) {
        runOnUiThread {
            // Any network-quality report, for whatever uid, cancels the pending auto-retry and,
            // while the remote container is empty, builds a remote view for that uid.
            setupRemoteVideo(uid)
        }
    }

    /**
     * Only the video mute event is handled, with data read as a uid Int followed by a muted Boolean.
     */
    override fun onEvent(event: Int, vararg data: Any?) {
        super.onEvent(event, *data)
        if (event == CallEngine.EVENT_USER_MUTE_VIDEO) {
            runOnUiThread {
                val uid: Int = data[0] as Int
                val muted = data[1] as Boolean
                setRemoteViewVisibility(uid, muted)
            }
        }
    }

    private fun onNextClick(view: View?) {
        endCall(true)
    }

    private fun onFriendRequestClick(view: View?) {
        showFriendRequestSent()
    }

    private fun bindClickListeners() {
        findViewById<LinearLayout>(ViewIds.ll_next).setOnClickListener(::onNextClick)
        findViewById<LinearLayout>(ViewIds.ll_add_friend).setOnClickListener(::onFriendRequestClick)
    }

    /**
     * The encoder and speakerphone are configured and the local renderer attached before the
     * channel is joined with the channelId stored by applyCallDetail.
     */
    private fun initCallSession() {
        setupEngine()
        setupLocalVideo()
        joinChannel()
    }

    private fun requestRandomCall()
    {
        callViewModel.initiateRandomCall(gender).observe(this) {
            // Status 0 gives the request id and starts polling, and status 2 shows the unavailable
            // dialog; any other status is ignored, leaving the screen waiting with no timer.
            if (it.status == 0) {
                randomCallId = it.randomCallId ?: throw RuntimeException("RandomCallId can't be blank")
                startPollingTimer()
            } else if (it.status == 2) {
                DialogHelper.showCallUnavailableDialog(this@RandomCallActivity, null, null, false)
            }
        }
    }

    private fun setupEngine()
    {
        AuthSessionProvider.getSession(application)?.setVideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x360, null, null, 0, -1)
        AuthSessionProvider.getRtcEngine(application)?.setEnableSpeakerphone(true)
    }

    private fun setupLocalVideo() {
        val container = findViewById<FrameLayout>(ViewIds.local_video_view_container)
        val surfaceView = RtcEngine.CreateRendererView(baseContext)
        surfaceView.setZOrderMediaOverlay(true)
        // Clearing first keeps a single local renderer when endCall(true) rebuilds the preview for
        // the next search.
        container.removeAllViews()
        container.addView(surfaceView)
        AuthSessionProvider.getSession(application)?.setupLocalVideo(true, surfaceView, 0, 0, -1)
        ImageLoader.applyPreviewLayout(findViewById(ViewIds.local_video_view_container))
    }

    private fun joinChannel() {
        AuthSessionProvider.getSession(application)?.joinChannel(null, channelId, 0, 0, -1)
        ImageLoader.applyCallLayout(findViewById(ViewIds.local_video_view_container))
    }

    /**
     * onDestroy passes false so that tearing down neither rebuilds the local preview nor starts a
     * new search.
     */
    private fun endCall(startRequest: Boolean) {
        // Leaves the channel stored from the last detail; before any detail has arrived, channelId
        // is still null.
        AuthSessionProvider.getSession(application)?.leaveChannel(channelId)
        findViewById<FrameLayout>(ViewIds.remote_video_view_container).removeAllViews()
        hideControls()
        if (startRequest) setupLocalVideo()
        cancelAutoRetry()

        if (startRequest) {
           requestRandomCall()
        }
    }

    private fun endCallAndSearchAgain() {
        endCall(true)
    }

    private fun setupRemoteVideo(uid: Int) {

        // Cancels the auto-retry armed by applyCallDetail, so a call that reports network quality
        // within five seconds is kept.
        handler.removeCallbacksAndMessages(null)

        val container = findViewById<FrameLayout>(ViewIds.remote_video_view_container)

        // Only one remote view is allowed; later callbacks for any uid return here until endCall
        // empties the container.
        if (container.childCount >= 1) {
            return
        }

        val surfaceView = RtcEngine.CreateRendererView(baseContext)
        container.addView(surfaceView)
        AuthSessionProvider.getRtcEngine(application)?.setupRemoteVideo(VideoCanvas(surfaceView, Constants.RENDER_MODE_FIT, uid))
        // The uid tag lets setRemoteViewVisibility match mute events to this view; for example, a
        // mute for uid 7 hides it only if the tag is 7.
        surfaceView.tag = uid

        showControls()
    }

    private fun setRemoteViewVisibility(uid: Int, muteVideo: Boolean) {
        val container = findViewById<FrameLayout>(ViewIds.remote_video_view_container)

        if (container.childCount == 0) {
            return
        }

        val surfaceView = container.getChildAt(0) as SurfaceView

        if (surfaceView.tag == null) {
            return
        }

        val tag = surfaceView.tag as Int
        if (tag == uid) {
            surfaceView.visibility = if (muteVideo) View.GONE else View.VISIBLE
        }
    }

    private fun hideControls() {
        ImageLoader.setVisible(findViewById(ViewIds.cl_video_controls), false)
    }

    private fun showControls() {
        ImageLoader.setVisible(findViewById(ViewIds.cl_video_controls), true)
    }

    private fun startPollingTimer() {
        // Cancelling first keeps at most one polling timer running when requestRandomCall succeeds
        // again.
        countDownTimer?.cancel()

        countDownTimer = object : CountDownTimer(POLL_TIMER_TIME, 1000) {
            override fun onFinish() {
                // After 10 s with no status-0 detail, the user chooses between searching again and
                // leaving.
                showTryAgainDialog()
            }

            override fun onTick(millisUntilFinished: Long) {
                if (detailLiveData == null) {
                    detailLiveData = callViewModel.getRandomCallDetail(randomCallId)

                    detailLiveData?.observe(this@RandomCallActivity) {
                        if (it != null) {
                            // Only status 0 applies a detail; other statuses let polling continue
                            // until the timer ends.
                            if (it.status == 0) {
                                applyCallDetail(it)
                            }
                        }
                    }
                } else {
                    callViewModel.getRandomCallDetail(randomCallId)
                }
            }
        }.start()
    }

    private fun applyCallDetail(detail: RandomCallDetailModel) {
        // Stops polling first so onFinish cannot show the try-again dialog after a peer has been
        // found.
        countDownTimer?.cancel()
        channelId = detail.channelId
        token = detail.token
        userName = detail.name
        userId = detail.userId
        cometUid = detail.cometUid

        initCallSession()
        // Armed after joining; if setupRemoteVideo does not cancel it within 5,000 ms,
        // retryAfterDelay ends this call and searches again.
        scheduleAutoRetry()
    }

    private fun scheduleAutoRetry() {
        handler.postDelayed({ retryAfterDelay() }, 5000)
    }

    private fun retryAfterDelay() {
        endCall(true)
    }

    private fun showTryAgainDialog() {
        DialogHelper.showConfirmDialog(this, true, null, getString(R.string.try_again_any)) { isTryAgain ->
            if (isTryAgain) {
                // The retry uses gender 0 rather than the gender taken from the intent.
                gender = 0
                retryRandomCall()
            } else {
                finish()
            }
        }
    }

    private fun retryRandomCall() {
        requestRandomCall()
    }

    private fun showFriendRequestSent() {
        DialogHelper.showMessageDialog(
            this,
            getString(R.string.voila),
            getString(R.string.friend_request_sent),
            getString(R.string.ok),
            null,
            false
        ) { }
    }

    /** Cancels the pending auto-retry (the handler holds only that). */
    private fun cancelAutoRetry() {
        handler.removeCallbacksAndMessages(null)
    }
}
