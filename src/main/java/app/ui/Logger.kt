package app.ui

import android.util.Log
import android.widget.Toast

/**
 * The app's log and toasts. Callers reach the one toast under several names (toast, toastTask,
 * showToast, Companion); each shows a short toast through ShowToastTask.
 */
object Logger {

    class Toaster {
        fun show(message: String?) {
            ShowToastTask(message ?: "", Toast.LENGTH_SHORT).show()
        }
    }

    @JvmField
    val toast = Toaster()

    @JvmField
    val toastTask = toast

    @JvmField
    val Companion = toast

    @JvmStatic
    fun showToast(message: String?) = toast.show(message)

    @JvmStatic
    fun log(message: String?) {
        Log.d("QuariBex", message ?: "")
    }
}
