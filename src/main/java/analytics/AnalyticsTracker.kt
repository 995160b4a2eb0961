/*
 * Builds one analytics Bundle per purchase or payment-status event and sends it to Firebase
 * Analytics through the application context, so callers need no Activity.
 */
package analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.quaribex.video.livechat.lite.activities.QuariBexApplication

/** Purchase and payment events for analytics. */
object AnalyticsTracker {

    @JvmStatic
    fun logPurchase(type: String, source: String?, sku: String?, amount: Double?, currency: String?) {
        log("purchase", Bundle().apply {
            putString("type", type)
            putString("source", source)
            putString("sku", sku)
            // A missing amount is logged as 0.0, since a Bundle double cannot hold null.
            putDouble("value", amount ?: 0.0)
            putString("currency", currency)
        })
    }

    @JvmStatic
    fun logPaymentStatus(source: String?, sku: String?, currency: String?, amount: Double?, status: Int?) {
        log("payment_status", Bundle().apply {
            putString("source", source)
            putString("sku", sku)
            putString("currency", currency)
            putDouble("value", amount ?: 0.0)
            // The status number is sent as text; a null status is put as a null string.
            putString("status", status?.toString())
        })
    }

    private fun log(event: String, params: Bundle) {
        FirebaseAnalytics.getInstance(QuariBexApplication.appContext).logEvent(event, params)
    }
}
