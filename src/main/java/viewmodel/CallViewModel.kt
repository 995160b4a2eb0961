/*
 * One main-thread Handler drives both the no-answer Runnable and the one-second tick. The network
 * callbacks also land on that thread, so LiveData values are set directly. setVideoCallId must
 * come first, because reportFailed and sendDuration send nothing without an id. getCancelled arms
 * the timeout, getTimerText disarms it and starts counting, and stopTimer or clearState ends the
 * call.
 */
package viewmodel

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.network.ApiClientFactory
import app.ui.CallNavigator
import app.ui.Logger
import com.quaribex.common.models.StatusMessageModel
import com.quaribex.video.livechat.lite.activities.QuariBexApplication
import com.quaribex.video.livechat.lite.activities.RatingActivity
import com.quaribex.video.livechat.lite.model.Call.VideoDetailsModel
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager
import config.AppConstants
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A video call's state: starting a call with a user, the no-answer timeout of an outgoing call
 * (a call that ends before it connects is reported failed), and the call timer. The timer starts when the call screen first asks for its text; each minute
 * the duration goes to the server, and a status 2 answer (the caller's coins are used up) hangs
 * up. Stopping the timer sends the final duration and opens the rating.
 */
class CallViewModel : ViewModel() {

    /**
     * Lazy, so the API service is built on the first network use.
     */
    private val api by lazy { ApiClientFactory.buildApiService() }
    /**
     * Uses the main looper so both Runnables may set LiveData.value directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var videoCallId: String? = null
    private var selectedPartnerId: String? = null
    private var seconds = 0L
    private var running = false

    private val cancelled = MutableLiveData<Boolean>()
    private val timerText = MutableLiveData<String>()
    private val hangUpEvent = MutableLiveData<Boolean>()

    /**
     * True from arming the timeout until the call connects or is reported failed. clearState reads
     * it to tell a call that never connected.
     */
    private var awaitingAnswer = false

    private val noAnswer = Runnable {
        reportFailed()
        cancelled.value = true
    }

    private val tick = object : Runnable {
        override fun run() {
            seconds++
            timerText.value = String.format("%02d:%02d", seconds / 60, seconds % 60)
            // Sends at 60, 120, 180 s and so on, flagged as not the end.
            if (seconds % 60 == 0L) sendDuration(false)
            // Reposts itself, so it runs until stopTimer, clearState or onCleared removes it.
            handler.postDelayed(this, 1000)
        }
    }

    fun setVideoCallId(id: String) {
        videoCallId = id
    }

    /** Emits once an outgoing call has gone unanswered for [NO_ANSWER_MS]; the server hears of it. */
    fun getCancelled(): LiveData<Boolean> {
        awaitingAnswer = true
        // Removing first means a repeated call restarts the 30 s window rather than arming a
        // second timeout.
        handler.removeCallbacks(noAnswer)
        handler.postDelayed(noAnswer, NO_ANSWER_MS)
        return cancelled
    }

    /** The call is on: the no-answer timeout ends and the timer runs. */
    fun getTimerText(): LiveData<String> {
        awaitingAnswer = false
        handler.removeCallbacks(noAnswer)
        // The guard keeps a second observer from resetting the text to 00:00 or starting a second
        // tick chain.
        if (!running) {
            running = true
            timerText.value = "00:00"
            handler.postDelayed(tick, 1000)
        }
        return timerText
    }

    fun getHangUpEvent(): LiveData<Boolean> = hangUpEvent

    /** Ends a running timer: the final duration goes to the server and the rating opens. */
    fun stopTimer() {
        // Stopping twice sends the final duration only once.
        if (!running) return
        running = false
        handler.removeCallbacks(tick)
        // The final report carries any partial minute; its reply is not checked for status 2.
        sendDuration(true)
        // The rating opens unless this preference is set. FLAG_ACTIVITY_NEW_TASK is required
        // because the start comes from the application context, not an Activity.
        if (!CHPreferenceManager.getInstance().getBoolean("KEY_RATING_SHOWN")) {
            val app = QuariBexApplication.instance
            app.startActivity(
                Intent(app, RatingActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("VIDEO_CALL_ID", videoCallId)
            )
        }
    }

    /** A call that ends before it connects (declined, cancelled) is reported failed, as no answer is. */
    fun clearState() {
        if (awaitingAnswer) reportFailed()
        // Drops the tick, the timeout and any other post, without sending a duration.
        handler.removeCallbacksAndMessages(null)
        running = false
        seconds = 0
    }

    private fun reportFailed() {
        awaitingAnswer = false
        // Without an id nothing is sent, and the reply body is only closed.
        videoCallId?.let { api.reportVideoCallFailed(it).enqueue(ignore()) }
    }

    private fun sendDuration(end: Boolean) {
        val id = videoCallId ?: return
        // The second and third arguments both carry the seconds count. The last one is 1 for the
        // final report and 0 for a minute update.
        api.updateVideoCall(id, seconds, seconds, if (end) 1 else 0).enqueue(object : Callback<StatusMessageModel> {
            override fun onResponse(call: Call<StatusMessageModel>, response: Response<StatusMessageModel>) {
                // Status 2 counts only for minute updates. A missing body leaves the call running.
                if (!end && response.body()?.status == 2) hangUpEvent.value = true
            }

            override fun onFailure(call: Call<StatusMessageModel>, t: Throwable) {
                Logger.log("call duration: $t")
            }
        })
    }

    /** Asks the server to start a call with [userId]; the answer holds the call or a status. */
    fun getVideoDetails(userId: String): LiveData<VideoDetailsModel> {
        val data = MutableLiveData<VideoDetailsModel>()
        // The user id is appended to the path after a slash.
        api.initiateCall(AppConstants.URL_VIDEOCALL + "/" + userId).into(data)
        return data
    }

    fun selectPartner(userId: String) {
        selectedPartnerId = userId
    }

    /** Status 0 opens the call with the selected partner; otherwise the server's message shows. */
    fun startCall(activity: Activity, details: VideoDetailsModel) {
        // Any status other than 0 stops here, and the server's message shows as a toast if there
        // is one.
        if (details.status != 0) {
            details.message?.let { Logger.showToast(it) }
            return
        }
        // Null fields are passed on as empty strings, as is a partner that was never selected.
        CallNavigator.startCallScreen(
            details.receiverUid ?: "", details.videoCallId ?: "", selectedPartnerId ?: "",
            details.name ?: "", details.img ?: "", details.channelId ?: "",
            details.myToken ?: "", details.otherUserToken ?: ""
        )
    }

    override fun onCleared() {
        // Stops pending posts so neither Runnable runs after the ViewModel is gone. No duration or
        // failure is sent here.
        handler.removeCallbacksAndMessages(null)
    }

    private fun ignore() = object : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            response.body()?.close()
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
    }

    companion object {
        const val NO_ANSWER_MS = 30_000L
    }
}
