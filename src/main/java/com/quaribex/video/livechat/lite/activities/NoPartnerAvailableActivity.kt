/*
 * Shows a popup of recommended partners when no partner is available, and from it either opens a
 * partner's profile or starts a video call with that partner. onCreate parses the NO_PARTNER_DATA
 * extra with Gson into a NoPartnerBean. If the extra is absent or the recommended list is null or
 * empty, the activity finishes. Otherwise, after a short delay, showNoPartnerDialog builds the
 * dialog with a two-column grid fed by PartnerAdapter. The dialog field is shared between the
 * activity and the adapter, so back, close and avatar taps can all dismiss it. A tap on a row's
 * layout goes through startVideoCall to observeVideoDetails, which asks CallViewModel for the
 * details, starts the call and finishes.
 */
package com.quaribex.video.livechat.lite.activities

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.model.Call.VideoDetailsModel
import com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerBean
import com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerInfo
import com.google.gson.Gson
import connectivity.NetworkChecker
import images.ImageLoader
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import navigation.NavigationService
import viewmodel.CallViewModel

class NoPartnerAvailableActivity : BaseActivity() {

    private val callViewModel: CallViewModel by viewModels()
    /**
     * Set only by showNoPartnerDialog; it stays null if the activity finishes before the popup is
     * built, which is why every use goes through a safe call.
     */
    private var dialog: Dialog? = null

    private fun startVideoCall(userId: String?) {
        // A partner without a userId makes the tap do nothing.
        userId?.let { observeVideoDetails(it) }
    }

    private fun showNoPartnerDialog(message: String, partners: List<NoPartnerInfo?>?) {

        dialog = Dialog(this@NoPartnerAvailableActivity)

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setContentView(R.layout.no_video_partner_found_popup)

        dialog?.setCanceledOnTouchOutside(false)

        val closePopup: ImageView = dialog?.findViewById(R.id.close_popup) as ImageView
        val noVideoMsg: TextView = dialog?.findViewById(R.id.no_video_msg) as TextView

        noVideoMsg.text = message

        val partnerRecyclerView = dialog?.findViewById<RecyclerView>(R.id.partner_recyclerView) as RecyclerView
        // Two columns, so the recommended partners fill the grid in pairs.
        partnerRecyclerView.layoutManager = GridLayoutManager(this@NoPartnerAvailableActivity, 2)

        // A null list becomes an empty grid rather than a crash in getItemCount.
        partnerRecyclerView.adapter = PartnerAdapter(partners ?: emptyList())

        // The close icon takes the same path as the back key, so it both dismisses the dialog and
        // finishes the activity.
        closePopup.setOnClickListener { v: View? -> onBackPressed() }

        dialog?.show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Dismissing here keeps the dialog window from outliving the activity that owns it.
        dialog?.dismiss()
        finish()
    }

    /**
     * The first value that the LiveData of any tap emits while this activity is started selects
     * the partner, starts the call and finishes the activity; values of other taps that arrive
     * after it, while the activity is finishing, are dropped.
     */
    private fun observeVideoDetails(userId: String) {
        callViewModel.getVideoDetails(userId).observe(this) { details: VideoDetailsModel ->
            if (isFinishing) return@observe
            callViewModel.selectPartner(userId)
            callViewModel.startCall(this, details)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_no_partner)

        // let returns the launched Job, which is never null, so the elvis finish runs only when
        // the extra itself is missing.
        intent.getStringExtra("NO_PARTNER_DATA")?.let { noPartnerData ->

            val noPartnerBean = Gson().fromJson(noPartnerData, NoPartnerBean::class.java)


            // This scope is not the activity's own, so leaving the activity does not cancel the
            // delay; the check after it is what stops the dialog from being shown on a dead
            // activity.
            CoroutineScope(Dispatchers.Main).launch {

                // The elvis binds tighter than ==, so this reads (size ?: 0) == 0; for example,
                // recommended = null gives 0 and the activity finishes without a popup.
                if(noPartnerBean.recommended?.size ?: 0 == 0)
                    return@launch finish()

                // Waits 200 ms before building the dialog, which is left out once the activity
                // is finishing or gone.
                delay(200)
                if (isFinishing || isDestroyed) return@launch
                showNoPartnerDialog(noPartnerBean.message, noPartnerBean.recommended)
            }

        } ?: finish()
    }

    /**
     * Inner, so its click handlers can reach the activity's dialog, startVideoCall and
     * applicationContext.
     */
    inner class PartnerAdapter(private val noPartnerDataList: List<NoPartnerInfo?>) :
        RecyclerView.Adapter<PartnerAdapter.PartnerViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartnerViewHolder {
            val itemView: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.no_video_partner_found_layout, parent, false)
            return PartnerViewHolder(itemView)
        }

        override fun onBindViewHolder(viewHolder: PartnerViewHolder, position: Int) {
            // Entries may be null; a null entry still gets a cell with the default avatar, and its
            // taps do nothing because userId is read through safe calls.
            val partner: NoPartnerInfo? = noPartnerDataList[position]

            if (partner?.imageUrl != null) {
                // The stored URL is percent-encoded; decoding turns "%2F" into "/" and "+" into a
                // space before ImageLoader sees it.
                val decodedUrl = URLDecoder.decode(partner.imageUrl, "UTF-8")

                ImageLoader.loadImage(viewHolder.getAvatar(), decodedUrl)
            } else
                viewHolder.getAvatar().setImageResource(R.drawable.guy_avatars)

            viewHolder.getAvatar().tag = position
            viewHolder.getAvatar().setOnClickListener { view ->
                if (!NetworkChecker(applicationContext).isConnected()) {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.internet),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // The popup is closed before the profile opens, but the activity itself stays
                    // alive behind it.
                    dialog?.dismiss()

                    partner?.userId?.let { userId ->
                        NavigationService.openProfile(
                            applicationContext,
                            null,
                            null,
                            null,
                            null,
                            null,
                            userId
                        )
                    }
                }
            }

            viewHolder.getLayout().tag = position
            viewHolder.getLayout().setOnClickListener { view ->
                if (isNetworkAvailable()) {
                    partner?.userId?.let { partnerUserId ->
                        startVideoCall(
                            partnerUserId
                        )
                    }
                } else {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.internet),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        /**
         * Counts null entries too, so each one takes a cell.
         */
        override fun getItemCount(): Int {
            return noPartnerDataList.size
        }

        /**
         * Looks up both views once per holder so that rebinding reuses them.
         */
        inner class PartnerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private var avatarImg: ImageView = view.findViewById(R.id.chat_partner_img)
            private var chatLayout: LinearLayout = view.findViewById(R.id.video_chat_lyt)
            fun getAvatar(): ImageView {
                return avatarImg
            }

            fun getLayout(): LinearLayout {
                return chatLayout
            }

        }

    }
}
