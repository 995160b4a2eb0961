/*
 * Logs named analytics events to Firebase Analytics, either with one source parameter through the
 * caller's context or with no parameters through the application context.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.quaribex.video.livechat.lite.activities.QuariBexApplication

/** Analytics events: a name, with or without one parameter (where the event came from). */
object AnalyticsLogger {

    @JvmStatic
    fun logEvent(context: Context, eventName: String, param: String) {
        FirebaseAnalytics.getInstance(context).logEvent(eventName, Bundle().apply { putString("source", param) })
    }

    @JvmStatic
    fun logEvent(eventName: String) {
        // Null parameters send the bare event.
        FirebaseAnalytics.getInstance(QuariBexApplication.appContext).logEvent(eventName, null)
    }
}
