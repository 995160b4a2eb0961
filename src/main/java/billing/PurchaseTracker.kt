/*
 * Turns a completed purchase into an analytics purchase event, taking its price from cached
 * prices.
 */
package billing

import android.content.Context
import analytics.AnalyticsTracker
import com.android.billingclient.api.Purchase
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager

/** Reports a completed Play purchase to analytics, priced from the plan prices the plans screen cached. */
object PurchaseTracker {

    fun trackPurchase(context: Context, type: String, purchase: Purchase) {
        val prefs = CHPreferenceManager.getInstance()
        // The price is looked up in coinPrices whatever the type; a missing SKU or non-numeric
        // text gives null, while "4.99" gives 4.99.
        val price = prefs.coinPrices[purchase.sku]?.toDoubleOrNull()
        AnalyticsTracker.logPurchase(type, "playstore", purchase.sku, price, prefs.currency)
    }
}
