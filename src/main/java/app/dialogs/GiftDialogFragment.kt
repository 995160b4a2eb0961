/*
 * Shows a balance line and a three-column gift grid. create sets the coins text, the gift list and
 * the listener on a new instance, and onCreateView reads them when the view is built.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gifts.GiftPicker
import com.quaribex.gifts.models.Gift
import com.quaribex.video.livechat.lite.R

/** The gift dialog of a call: the user's coins and the gifts to pick from. */
class GiftDialogFragment : DialogFragment() {

    private var coins: String = ""
    private var gifts: List<Gift> = emptyList()
    private var listener: GiftPicker.GiftSelectionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_gifts, container, false)
        // The coins text goes into the your_coins format string exactly as given, with no number
        // formatting.
        view.findViewById<TextView>(R.id.tv_coins).text = getString(R.string.your_coins, coins)
        val grid = view.findViewById<RecyclerView>(R.id.rv_gifts)
        grid.layoutManager = GridLayoutManager(context, 3)
        // The grid gets an adapter only when a listener is set; create always sets one.
        listener?.let { grid.adapter = GiftPicker(gifts, it) }
        return view
    }

    companion object {
        fun create(coins: String, gifts: List<Gift>?, listener: GiftPicker.GiftSelectionListener): GiftDialogFragment =
            GiftDialogFragment().also {
                it.coins = coins
                // A null list becomes an empty grid.
                it.gifts = gifts ?: emptyList()
                it.listener = listener
            }
    }
}
