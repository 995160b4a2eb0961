package app.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.quaribex.video.livechat.lite.R

/** The app's dialogs. */
object DialogHelper {

    /** A two-button question; the answer (true for the positive button) goes to [cb]. */
    @JvmStatic
    fun showConfirmDialog(
        context: Context, title: String?, message: String?, imageUrl: String?, positive: String?,
        negative: String?, cancelable: Boolean, cb: (Boolean) -> Unit
    ): AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(positive) { _, _ -> cb(true) }
        .setNegativeButton(negative) { _, _ -> cb(false) }
        .show()

    /** An alert with one OK button; a null title or message is the low-coins text. */
    @JvmStatic
    fun showAlertDialog(context: Context, title: String?, message: String?, cancelable: Boolean): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(title ?: context.getString(R.string.low_coins_title))
            .setMessage(message ?: context.getString(R.string.low_coins_message))
            .setCancelable(cancelable)
            .setPositiveButton(R.string.ok, null)
            .show()
}
