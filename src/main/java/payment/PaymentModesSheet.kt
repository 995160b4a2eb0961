/*
 * newInstance sets the plan's title, amount, id and listener as fields. onCreateView shows the
 * title and amount and adds one row per MODES entry; a tap on a row passes that entry's type and
 * name to the listener. The sheet only reports the choice and starts no payment itself.
 */
package payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.quaribex.video.livechat.lite.R

/**
 * The bottom sheet of payment modes for one plan. Type "1" is Play billing; the others are paid
 * through a payment link, with the type as the link's mode and the name as its pay type.
 */
class PaymentModesSheet : BottomSheetDialogFragment() {

    interface PaymentModeListener {
        fun onPaymentModeSelected(paymentType: String?, paymentName: String?)
    }

    private var title: String? = null
    private var amount: String? = null
    private var planId: Int? = null
    private var listener: PaymentModeListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_payment_modes, container, false)
        // The !! calls throw if the layout lacks one of these ids.
        view.findViewById<TextView>(R.id.payment_plan_title)!!.text = title
        view.findViewById<TextView>(R.id.payment_plan_amount)!!.text = amount
        val list = view.findViewById<LinearLayout>(R.id.payment_modes)!!
        // Each Pair destructures into type and name; the five link modes all share type "2" and
        // differ only by name.
        for ((type, name) in MODES) {
            val row = inflater.inflate(R.layout.item_payment_mode, list, false) as TextView
            row.text = name
            // With a null listener a tap has no effect.
            row.setOnClickListener { listener?.onPaymentModeSelected(type, name) }
            list.addView(row)
        }
        return view
    }

    companion object {
        /** Type and name of each mode, as the payment server knows them. */
        val MODES = listOf(
            "2" to "Google Pay", "2" to "PhonePe", "2" to "PayTm", "2" to "Net Banking", "2" to "Wallet",
            "1" to "Playstore"
        )

        fun newInstance(title: String?, amount: String?, planId: Int?, listener: PaymentModeListener): PaymentModesSheet {
            val sheet = PaymentModesSheet()
            sheet.title = title
            sheet.amount = amount
            sheet.planId = planId
            sheet.listener = listener
            return sheet
        }
    }
}
