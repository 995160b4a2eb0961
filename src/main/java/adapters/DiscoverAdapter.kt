/*
 * Holds the Discover cards in its own list, filled whole by setItems or extended page by page by
 * addItems, and binds each card's name, decoded image URL and two buttons. Both button clicks
 * report the bound DiscoverInfo to the single DiscoverListener, always with isFree set to false.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.model.DiscoverData.DiscoverInfo
import images.ImageLoader
import java.net.URLDecoder

/** The Discover grid's user cards, each with a message button and a video-chat button. */
class DiscoverAdapter(private val listener: DiscoverListener) : RecyclerView.Adapter<DiscoverAdapter.Holder>() {

    /**
     * The card's two buttons. DiscoverFragment's onVideoCallClick runs the message check (coins or
     * free messages, then the profile status) and onChatClick the 40-coin video call, so the
     * message button calls the first and the video button the second.
     */
    interface DiscoverListener {
        fun onVideoCallClick(discoverInfo: DiscoverInfo, isFree: Boolean)
        fun onChatClick(discoverInfo: DiscoverInfo, isFree: Boolean)
    }

    /**
     * Owned by the adapter: setItems and addItems copy the given lists' elements in, so later
     * changes to a caller's list do not reach the grid.
     */
    private val items = ArrayList<DiscoverInfo>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById<ImageView>(R.id.iv_discover)!!
        val name: TextView = view.findViewById<TextView>(R.id.tv_discover_name)!!
        val message: TextView = view.findViewById<TextView>(R.id.btn_discover_message)!!
        val video: TextView = view.findViewById<TextView>(R.id.btn_discover_video)!!
    }

    /** Replaces the cards with [list]. */
    fun setItems(list: List<DiscoverInfo>) {
        items.clear()
        items.addAll(list)
        // A full replace may change every position, so the whole grid is rebound.
        notifyDataSetChanged()
    }

    /** Adds a further page of cards at the end. */
    fun addItems(list: List<DiscoverInfo>) {
        // Taken before adding, so with 20 cards and a page of 10 the grid is told of 10 new items
        // from position 20, and the existing cards are not rebound.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_discover, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val info = items[position]
        holder.name.text = info.name
        // The stored URL is percent-decoded as UTF-8 before loading; a missing URL passes null to
        // the loader.
        ImageLoader.loadImage(holder.image, info.imageUrl?.let { URLDecoder.decode(it, "UTF-8") })
        holder.message.setOnClickListener { listener.onVideoCallClick(info, false) }
        holder.video.setOnClickListener { listener.onChatClick(info, false) }
    }

    override fun getItemCount() = items.size
}
