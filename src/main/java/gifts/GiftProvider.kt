/*
 * A gift source: a coin check, and a prompt that answers through cb.
 */
package gifts

import android.content.Context
import com.quaribex.gifts.models.Gift

interface GiftProvider {
    fun hasEnoughCoins(): Boolean
    fun showGiftRequest(context: Context, gift: Gift, name: String, cb: (Boolean) -> Unit)
}
