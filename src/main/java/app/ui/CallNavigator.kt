package app.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.quaribex.video.livechat.lite.activities.PaymentProcessingActivity
import navigation.NavigationService

/** Screen-to-screen steps and small helpers that the app's screens share. */
object CallNavigator {

    /** How long PaymentProcessingActivity waits for a payment-link payment, in seconds. */
    const val PAYMENT_WAIT_SECONDS = 30

    /** A price for display: 49.0 gives "49", 49.5 gives "49.50"; null gives "". */
    @JvmStatic
    fun formatPrice(price: Float?): String {
        if (price == null) return ""
        return if (price % 1f == 0f) price.toLong().toString() else String.format(java.util.Locale.US, "%.2f", price)
    }

    /**
     * Starts PaymentProcessingActivity with [args] (the "receiptId") and the wait, then opens the
     * payment [link] over it, so the status check is on screen when the user comes back.
     */
    @JvmStatic
    fun openPaymentLink(activity: Activity, link: String?, args: Bundle) {
        val processing = Intent(activity, PaymentProcessingActivity::class.java)
        args.putInt("waitDuration", PAYMENT_WAIT_SECONDS)
        processing.putExtras(args)
        activity.startActivity(processing)
        if (link.isNullOrEmpty()) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            Logger.log("no app opens $link")
        }
    }

    /** The payment result; see NavigationService.showPaymentResult. */
    @JvmStatic
    fun showPaymentStatus(activity: Activity, message: String?, status: String?) {
        NavigationService.showPaymentResult(activity, message, status)
    }
}
