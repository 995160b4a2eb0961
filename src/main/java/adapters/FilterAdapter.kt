/*
 * Shows a fixed row of filters and highlights the one at index selected through the view's
 * selected state. A tap moves the highlight and reports the tapped filter's code.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.model.DiscoverData.DiscoveryFilter

/** The Discover tab's row of filter chips; one is selected (the first at the start). */
class FilterAdapter(private val filters: List<DiscoveryFilter>, private val listener: OnFilterSelected) :
    RecyclerView.Adapter<FilterAdapter.Holder>() {

    fun interface OnFilterSelected {
        fun onFilterSelected(code: String)
    }

    /**
     * Index into filters of the highlighted chip.
     */
    private var selected = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.tv_filter)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val filter = filters[position]
        holder.name.text = filter.name
        holder.name.isSelected = position == selected
        holder.itemView.setOnClickListener {
            val previous = selected
            // The holder's current position is read at tap time. Tapping index 3 while 0 is
            // selected rebinds 0 (now plain) and 3 (now highlighted), then reports filter 3's
            // code, or an empty string for a null code.
            selected = holder.bindingAdapterPosition
            notifyItemChanged(previous)
            notifyItemChanged(selected)
            listener.onFilterSelected(filter.code ?: "")
        }
    }

    override fun getItemCount() = filters.size
}
