/*
 * Binds each Country's name to a row and, on tap, passes that country's code to the listener given
 * at construction; the list is fixed, so the count is its size.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.model.DiscoverData.Country

/** The Discover tab's country chips; a tap hands back the country's code. */
class CountryAdapter(private val countries: List<Country>, private val listener: OnCountrySelected) :
    RecyclerView.Adapter<CountryAdapter.Holder>() {

    fun interface OnCountrySelected {
        fun onCountrySelected(countryCode: String)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a layout without tv_country fail as soon as a holder is created, rather
         * than later at bind time.
         */
        val name: TextView = view.findViewById<TextView>(R.id.tv_country)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_country, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val country = countries[position]
        holder.name.text = country.name
        // A country with no code reports an empty string, so the listener never receives null.
        holder.itemView.setOnClickListener { listener.onCountrySelected(country.code ?: "") }
    }

    override fun getItemCount() = countries.size
}
