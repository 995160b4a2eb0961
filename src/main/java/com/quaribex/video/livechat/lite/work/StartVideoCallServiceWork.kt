/*
 * A one-off WorkManager job whose doWork runs the application's chat-client start-up and then
 * connects its session on WorkManager's background thread. enqueue schedules it under a fixed
 * unique name.
 */
package com.quaribex.video.livechat.lite.work

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quaribex.video.livechat.lite.activities.QuariBexApplication

/**
 * Background work that keeps the video-call service up: it starts the app's call-signalling session
 * and signs it in as the stored user, so that calls can reach this device.
 */
class StartVideoCallServiceWork(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Any other Application class fails the work instead of crashing it.
        val app = applicationContext as? QuariBexApplication ?: return Result.failure()
        app.startChatClient()
        // A null session skips connect but still reports success, so WorkManager does not retry.
        app.getSession()?.connect()
        return Result.success()
    }

    companion object {
        private const val NAME = "start_video_call_service"

        /** Queues the work once; a request already queued is kept. */
        fun enqueue(context: Context) {
            workManager(context).enqueueUniqueWork(
                NAME, ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(StartVideoCallServiceWork::class.java)
            )
        }

        /** WorkManager, set up with its default configuration when the start-up provider has not run. */
        private fun workManager(context: Context): WorkManager = try {
            // getInstance throws IllegalStateException when WorkManager was never initialized, for
            // instance with its start-up initializer disabled; the catch initializes it once with
            // defaults and then asks again.
            WorkManager.getInstance(context)
        } catch (e: IllegalStateException) {
            WorkManager.initialize(context.applicationContext, androidx.work.Configuration.Builder().build())
            WorkManager.getInstance(context)
        }
    }
}
