/*
 * Builds and shows the app's AlertDialogs from one object, so Java callers reach them as static
 * methods. Every confirm-style variant goes through confirmBuilder, which sets the texts, wires
 * the positive button to cb(true) and adds a negative button wired to cb(false) only when its text
 * is given. The image variant adds a height-capped picture to that same builder. One-button alerts
 * go through okDialog, with null titles or messages falling back to string resources. LoginConsent
 * passes the age answer to both the caller's callback and a per-activity observer.
 */
package app.ui

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.quaribex.video.livechat.lite.R
import images.ImageLoader

/** The app's dialogs. */
object DialogHelper {

    /**
     * A two-button question that shows the picture at [imageUrl], when one is given; the answer
     * (true for the positive button) goes to [cb].
     */
    @JvmStatic
    fun showConfirmDialog(
        context: Context, title: String?, message: String?, imageUrl: String?, positive: String?,
        negative: String?, cancelable: Boolean, cb: (Boolean) -> Unit
    ): AlertDialog {
        // The builder gets its texts and buttons first; the picture, when there is one, is then
        // set as the dialog's custom view.
        val builder = confirmBuilder(context, title, message, positive, negative, cancelable, cb)
        if (!imageUrl.isNullOrEmpty()) {
            val picture = android.widget.ImageView(context)
            picture.adjustViewBounds = true
            // maxHeight only takes effect with adjustViewBounds on; 96 dp becomes pixels through
            // the density, e.g. 96 × 2.0 = 192 px, and toInt() drops any fraction (96 × 1.33 =
            // 127.68 → 127).
            picture.maxHeight = (96 * context.resources.displayMetrics.density).toInt()
            // isNullOrEmpty above treats an empty string like null, so ImageLoader only ever
            // receives a non-empty URL.
            ImageLoader.loadImage(picture, imageUrl)
            builder.setView(picture)
        }
        // The returned dialog lets the caller dismiss it later.
        return builder.show()
    }

    /** An alert with one OK button; a null title or message is the low-coins text. */
    @JvmStatic
    fun showAlertDialog(context: Context, title: String?, message: String?, cancelable: Boolean): AlertDialog =
        okDialog(
            context, title ?: context.getString(R.string.low_coins_title),
            message ?: context.getString(R.string.low_coins_message), cancelable
        )

    /**
     * The OK button has no listener, so pressing it only dismisses the dialog and nothing is
     * reported back.
     */
    private fun okDialog(context: Context, title: String, message: String, cancelable: Boolean): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.ok, null)
            .show()

    // Call dialogs

    /** The random call is not available; null texts are the default ones. */
    @JvmStatic
    fun showCallUnavailableDialog(context: Activity, title: String?, message: String?, cancelable: Boolean): AlertDialog =
        okDialog(
            context, title ?: context.getString(R.string.call_unavailable_title),
            message ?: context.getString(R.string.call_unavailable_message), cancelable
        )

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
        context: Context, title: String?, message: String?, positive: String?, negative: String?,
        cancelable: Boolean, cb: (Boolean) -> Unit
    ): AlertDialog = confirmBuilder(context, title, message, positive, negative, cancelable, cb).show()

    /**
     * Only the two buttons call cb; when the dialog is cancelable, closing it with back or a touch
     * outside reports nothing, so cb may never run.
     */
    private fun confirmBuilder(
        context: Context, title: String?, message: String?, positive: String?, negative: String?,
        cancelable: Boolean, cb: (Boolean) -> Unit
    ): AlertDialog.Builder {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(positive) { _, _ -> cb(true) }
        // A null negative text leaves out the second button, which is how showConfirmDialog with
        // withNo false gets a yes-only dialog.
        if (negative != null) builder.setNegativeButton(negative) { _, _ -> cb(false) }
        return builder
    }

    /**
     * Same as the seven-argument showConfirmDialog, except that title, message and positive text
     * must not be null.
     */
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

    /** The buy-coins dialog (the low-coins text for null title and message): it leads to the coin plans. */
    @JvmStatic
    fun showDialog(context: Context, title: String?, message: String?, cancelable: Boolean): AlertDialog =
        showConfirmDialog(
            context, title ?: context.getString(R.string.low_coins_title),
            message ?: context.getString(R.string.low_coins_message), context.getString(R.string.get_coins),
            context.getString(R.string.later), cancelable
        ) { buy ->
            if (buy) context.startActivity(
                android.content.Intent(context, com.quaribex.video.livechat.lite.activities.GoProActivity::class.java)
                    .putExtra("plan_type", "coin")
            )
        }

    /**
     * The question asked before every sign-in (the user confirms being 18 or older). showDialog
     * hands the answer to its callback and to the observers of the screen that asked it;
     * observeResult registers such an observer for as long as the screen lives.
     */
    class LoginConsent {
        /**
         * Holds one observer per activity, so a second observeResult for the same activity
         * replaces the first; the map keeps the activity referenced until its entry is removed.
         */
        private val observers = mutableMapOf<android.app.Activity, (Boolean) -> Unit>()

        /**
         * Not cancelable, so the dialog closes only through its two buttons and an answer is
         * always delivered.
         */
        fun showDialog(activity: android.app.Activity, cb: (Boolean) -> Unit): AlertDialog =
            AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_yes) { _, _ -> answer(activity, true, cb) }
                .setNegativeButton(R.string.consent_no) { _, _ -> answer(activity, false, cb) }
                .show()

        private fun answer(activity: android.app.Activity, result: Boolean, cb: (Boolean) -> Unit) {
            // The direct callback runs before the registered observer; an activity without an
            // observer gets only cb.
            cb(result)
            observers[activity]?.invoke(result)
        }

        fun observeResult(activity: android.app.Activity, cb: (Boolean) -> Unit) {
            observers[activity] = cb
            // Only a LifecycleOwner gets automatic removal; any other activity keeps its entry
            // until a later observeResult for it overwrites it.
            if (activity is androidx.lifecycle.LifecycleOwner) {
                activity.lifecycle.addObserver(object : androidx.lifecycle.LifecycleEventObserver {
                    override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: androidx.lifecycle.Lifecycle.Event) {
                        // After ON_DESTROY, answers reach only the direct callback.
                        if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) observers.remove(activity)
                    }
                })
            }
        }
    }

    @JvmField
    val helper = LoginConsent()

    /** Explains why the app needs its permissions; true when the user goes on to grant them. */
    fun showPermissionRationale(activity: android.app.Activity, onResult: (Boolean) -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.alert)
            .setMessage(R.string.permission_msg)
            .setCancelable(false)
            .setPositiveButton(R.string.permission_yes) { _, _ -> onResult(true) }
            .setNegativeButton(R.string.permission_no) { _, _ -> onResult(false) }
            .show()

    /** Offers to share the app's link; [withImage] adds the app's name as the subject line too. */
    fun showShareDialog(activity: android.app.Activity, withImage: Boolean) {
        // Built from the running package name, so the link follows the installed application id.
        val link = "https://play.google.com/store/apps/details?id=" + activity.packageName
        val send = android.content.Intent(android.content.Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.share_text, link))
        if (withImage) send.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
        // createChooser makes the system ask for the target app each time instead of reusing a
        // default.
        activity.startActivity(android.content.Intent.createChooser(send, activity.getString(R.string.share_via)))
    }
}
