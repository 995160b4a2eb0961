/*
 * Adapts a fixed list of gifts to grid cells, binding each cell's picture, name and coin price,
 * and passes the tapped Gift to the GiftSelectionListener given at construction.
 */
package app.gifts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaribex.gifts.models.Gift
import com.quaribex.video.livechat.lite.R
import images.ImageLoader

/** The grid of gifts: picture, name and price; a tap hands the gift to the listener. */
class GiftPicker(
    private val gifts: List<Gift>,
    private val listener: GiftSelectionListener
) : RecyclerView.Adapter<GiftPicker.GiftHolder>() {

    interface GiftSelectionListener {
        fun onGiftSelected(gift: Gift)
    }

    class GiftHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.iv_gift)
        val name: TextView = view.findViewById(R.id.tv_gift_name)
        val coins: TextView = view.findViewById(R.id.tv_gift_coins)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftHolder =
        GiftHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_gift, parent, false))

    override fun onBindViewHolder(holder: GiftHolder, position: Int) {
        val gift = gifts[position]
        ImageLoader.loadImage(holder.image, gift.img)
        holder.name.text = gift.name
        // A gift with no coin price shows 0 in the gift_coins format.
        holder.coins.text = holder.itemView.context.getString(R.string.gift_coins, gift.coins ?: 0)
        // The listener gets the Gift bound here, not one looked up by position at click time.
        holder.itemView.setOnClickListener { listener.onGiftSelected(gift) }
    }

    /**
     * The list is never changed, so the count stays fixed.
     */
    override fun getItemCount(): Int = gifts.size
}
