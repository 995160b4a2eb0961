package app.ui

import android.content.Context

/**
 * Analytics events: an event name, with or without one parameter (where the event came from).
 */
object AnalyticsLogger {

    @JvmStatic
    fun logEvent(context: Context, eventName: String, param: String) {
        Logger.log("event $eventName: $param")
    }

    @JvmStatic
    fun logEvent(eventName: String) {
        Logger.log("event $eventName")
    }
}
