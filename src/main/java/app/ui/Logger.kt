/*
 * Sends log lines and short toasts through static entry points for Java callers.
 */
package app.ui

import android.util.Log
import android.widget.Toast

/**
 * The app's log and toasts: toast.show and showToast each show a short toast through
 * ShowToastTask.
 */
object Logger {

    class Toaster {
        fun show(message: String?) {
            // A null message becomes an empty string instead of being passed on.
            ShowToastTask(message ?: "", Toast.LENGTH_SHORT).show()
        }
    }

    @JvmField
    val toast = Toaster()

    @JvmStatic
    fun showToast(message: String?) = toast.show(message)

    @JvmStatic
    fun log(message: String?) {
        Log.d("QuariBex", message ?: "")
    }
}
