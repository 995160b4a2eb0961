package app.ui

import android.widget.Toast
import com.quaribex.video.livechat.lite.activities.QuariBexApplication

class ShowToastTask(private val message: String, private val duration: Int) {
    fun show() {
        // The application context avoids holding an Activity. Call this from the main thread.
        Toast.makeText(QuariBexApplication.appContext, message, duration).show()
    }

    /** The one-argument form its callers use: a short toast. */
    companion object INSTANCE {
        fun show(message: String?) = ShowToastTask(message ?: "", Toast.LENGTH_SHORT).show()
    }
}
