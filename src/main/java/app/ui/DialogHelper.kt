package app.ui

import android.app.Activity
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

    // Call dialogs (issue 4)

    /** The random call is not available; null texts are the default ones. */
    @JvmStatic
    fun showCallUnavailableDialog(context: Activity, title: String?, message: String?, cancelable: Boolean): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(title ?: context.getString(R.string.call_unavailable_title))
            .setMessage(message ?: context.getString(R.string.call_unavailable_message))
            .setCancelable(cancelable)
            .setPositiveButton(R.string.ok, null)
            .show()

    /** A yes/no question ([withNo] false: only yes); the answer goes to [cb]. */
    @JvmStatic
    fun showConfirmDialog(context: Context, withNo: Boolean, title: String?, message: String, cb: (Boolean) -> Unit): AlertDialog =
        showConfirmDialog(
            context, title ?: "", message, context.getString(R.string.dialog_yes),
            if (withNo) context.getString(R.string.dialog_no) else null, false, cb
        )

    /** A message with a positive button and, unless [negative] is null, a negative one. */
    @JvmStatic
    fun showConfirmDialog(
        context: Context, title: String, message: String, positive: String, negative: String?,
        cancelable: Boolean, cb: (Boolean) -> Unit
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(positive) { _, _ -> cb(true) }
        if (negative != null) builder.setNegativeButton(negative) { _, _ -> cb(false) }
        return builder.show()
    }

    @JvmStatic
    fun showMessageDialog(
        context: Context, title: String, message: String, positive: String, negative: String?,
        cancelable: Boolean, cb: (Boolean) -> Unit
    ): AlertDialog = showConfirmDialog(context, title, message, positive, negative, cancelable, cb)

    /** The peer asks for a gift: send it or not. */
    @JvmStatic
    fun showGiftRequestDialog(
        context: Context, title: String?, message: String?, imageUrl: String?, positive: String?,
        negative: String?, cancelable: Boolean, cb: (Boolean) -> Unit
    ): AlertDialog = showConfirmDialog(context, title, message, imageUrl, positive, negative, cancelable, cb)

    /** The buy-coins alert (the low-coins text for null title and message). */
    @JvmStatic
    fun showDialog(context: Context, title: String?, message: String?, cancelable: Boolean): AlertDialog =
        showAlertDialog(context, title, message, cancelable)
}
