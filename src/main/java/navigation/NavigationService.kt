/*
 * Both functions are static entry points for Java: openProfile starts a new activity, and
 * showPaymentResult shows a dialog over the given one.
 */
package navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.ui.CallNavigator
import com.quaribex.video.livechat.lite.R

/** Opens the app's screens for the screens that only know a user or a result. */
object NavigationService {

    /** The profile of [userId] (MyProfileActivity), with whatever else is known of the user. */
    @JvmStatic
    fun openProfile(
        context: Context, name: String?, age: String?, gender: String?, status: String?, imageUrl: String?,
        userId: String
    ) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start the
        // screen.
        context.startActivity(
            CallNavigator.profileIntent(context, name, age, gender, imageUrl, userId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * The payment result over [activity]: status "0" paid, "2" failed, "-2" a payment for the plan
     * is still pending, anything else (or none) not confirmed yet. OK closes the screen.
     */
    @JvmStatic
    fun showPaymentResult(activity: Activity, message: String?, status: String?) {
        // A finishing activity gets no dialog, since showing one over it could fail.
        if (activity.isFinishing) return
        // For example, status null or "1" gives the unconfirmed title, and "-2" gives the pending
        // one.
        val title = when (status) {
            "0" -> R.string.payment_success
            "2" -> R.string.payment_failed
            "-2" -> R.string.payment_pending
            else -> R.string.payment_unconfirmed
        }
        // The dialog is not cancelable, so only OK dismisses it, and OK also finishes the
        // activity.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(if (message.isNullOrEmpty()) activity.getString(R.string.payment_no_message) else message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ -> activity.finish() }
            .show()
    }
}
