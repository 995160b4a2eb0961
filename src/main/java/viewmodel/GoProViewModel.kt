/*
 * Holds the plan screen's choices across configuration changes. The price and title strings come
 * from selectedPlan alone, and payment links depend on the stored currency.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import app.ui.CallNavigator
import com.quaribex.video.livechat.lite.model.GoProData.GoPlanData
import com.quaribex.video.livechat.lite.model.GoProData.GoProBean
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager

/** The plans screen's state: the plans last fetched and the plan the user picked. */
class GoProViewModel : ViewModel() {

    /** Set from the plan parser's worker thread, so a plain volatile field. */
    @Volatile
    var plans: GoProBean? = null

    /**
     * Changed only through selectPlan; null until a plan is picked.
     */
    var selectedPlan: GoPlanData? = null
        private set

    fun selectPlan(plan: GoPlanData?) {
        selectedPlan = plan
    }

    /** Payment links (UPI, cards, wallets) are offered to users paying in rupees; others pay through Play. */
    fun hasPaymentOptions(): Boolean = CHPreferenceManager.getInstance().currency.equals("INR", ignoreCase = true)

    /** "100 Coins" for a coin pack, "VIP" for a subscription. */
    fun getPlanTitle(): String {
        // With no plan picked, the title is an empty string.
        val plan = selectedPlan ?: return ""
        // skuType "subs" in any case gives VIP; every other type shows the coin count.
        return if (plan.skuType.equals("subs", ignoreCase = true)) "VIP" else "${plan.coins} Coins"
    }

    /**
     * A null plan passes a null price to formatPrice.
     */
    fun getPlanAmount(): String = CallNavigator.formatPrice(selectedPlan?.price)

    fun getPlanId(): Int? = selectedPlan?.id

    fun getFailureMessage(): String = "A payment for this plan is still pending. Please wait until it completes."
}
