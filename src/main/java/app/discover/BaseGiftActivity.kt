/*
 * Runs the gift flow on top of a call screen: it loads the gift list, lets the user pick and buy a
 * gift, and handles gift requests that arrive as peer messages. onCreate sets the subclass layout,
 * then observes the view model's gift list, caching it and clearing the button's progress once a
 * non-empty list arrives. A click opens the picker dialog. A selection is checked against the
 * stored coin balance before purchaseGift runs. A successful purchase serializes the gift and
 * sends it with sendPeerMessage. Incoming messages parse back into a Gift, and the user confirms
 * each one in a dialog before it goes through the same purchase path.
 */
package app.discover

import app.effects.GiftImageLoader

import android.os.Bundle
import android.view.View

import androidx.activity.viewModels

import app.ui.DialogHelper
import app.ui.Logger

import com.quaribex.gifts.models.Gift
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager
import com.google.gson.Gson

import images.ImageLoader
import app.viewmodel.GiftViewModel

import io.agora.rtm.RtmMessage

import app.gifts.GiftPicker

import app.dialogs.GiftDialogFragment

import app.storage.GiftStorage

/**
 * Base class to manage the gift flow
 */
abstract class BaseGiftActivity : BaseCallActivity(), GiftPicker.GiftSelectionListener {

    private val viewModel by viewModels<GiftViewModel>()

    abstract fun getGiftButton() : View

    /**
     * Stays null until the first non-empty list arrives; a dialog opened before then gets null.
     */
    private var gifts: List<Gift>? = null
    /**
     * Kept so a selection or onDestroy can dismiss the dialog that is showing.
     */
    private var giftDialog: GiftDialogFragment? = null
    abstract fun getLayoutId(): Int
    abstract fun getReceiverName() : String
    abstract fun getSelfId() : String
    abstract fun getReceiverId() : String

    private val gson by lazy { Gson() }


    /**
     * setContentView must come before anything that calls getGiftButton, because the button is
     * looked up in the subclass layout. super.onCreate has already registered the call event
     * handler by this point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(getLayoutId())

        observeGifts()

        getGiftButton().setOnClickListener {
            openGiftDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissGiftDialog()
    }

    override fun onGiftSelected(gift: Gift) {

        // A gift with null coins is compared against Int.MAX_VALUE, so it counts as too costly.
        // For example, a balance of 50 and a price of 80 shows the buy-coins dialog, while a price
        // of 30 closes the picker and starts the purchase.
        if (CHPreferenceManager.getInstance().availableCoins < (gift.coins ?: Int.MAX_VALUE)) {
            showBuyCoinsDialog()
        } else {
            dismissGiftDialog()
            sendGiftRequest(gift)
        }

    }

    override fun onMessageReceived(message: RtmMessage?, peerId: String?) {
        super.onMessageReceived(message, peerId)
        // Only messages whose peer id equals getSelfId are handled, which matches the peer id that
        // sendGiftRequest sends to.
        if (peerId == getSelfId()) {
            try {
                val gift =
                    gson.fromJson(message?.text, Gift::class.java)
                // The dialog is posted to the main thread. The surrounding try only covers parsing
                // and posting, so exceptions raised later inside this block are not caught by it.
                runOnUiThread {
                    DialogHelper.showGiftRequestDialog(
                        this,
                        String.format(
                            getString(R.string.requesting_gift),
                            getReceiverName()
                        ),
                        String.format(
                            getString(R.string.gift_cost),
                            gift.coins
                        ),
                        gift.img,
                        getString(R.string.send_gift),
                        getString(R.string.not_now),
                        false
                    ) { confirmed ->
                        if (confirmed){
                            // A confirmed request goes straight to purchase and skips the local
                            // coin check that onGiftSelected makes.
                            sendGiftRequest(gift)

                        }
                    }


                }
            } catch (e: Exception) {
                // fail silently
            }
        }
    }

    /**
     * Show Gifts Dialog to make selection
     */
    private fun openGiftDialog() {
        // Each open replaces the stored reference. The dialog gets the current balance text, the
        // cached gift list and this activity as its selection listener.
        giftDialog = GiftDialogFragment.create(
            CHPreferenceManager.getInstance().availableCoinsString,
            gifts, this
        )
        giftDialog?.show(supportFragmentManager, "Gifts Dialog")
    }

    /**
     * Show Buy Coins Dialog to self user
     */
    private fun showBuyCoinsDialog() {
        runOnUiThread {
            DialogHelper.showDialog(this, null, null, false)
        }
    }

    /**
     * Fetch Gifts, Cache and show in Dialog
     */
    private fun observeGifts() {
        // The progress indicator stays until a non-empty list arrives; null or empty emissions
        // leave it showing and leave gifts unchanged.
        ImageLoader.showProgress(getGiftButton())
        viewModel.giftList().observe(this@BaseGiftActivity, {
            if (!it.isNullOrEmpty()){
                ImageLoader.hideProgress(getGiftButton())
                gifts = it
                GiftStorage.save(applicationContext, it)
            }
        })
    }

    /**
     * @param gift : Selected gift by self user
     */
    private fun sendGiftRequest(gift: Gift) {
        // A gift with no id is ignored without any feedback.
        gift.id?.let {
            // Each purchase adds a new observer tied to this activity's lifecycle.
            viewModel.purchaseGift(it, getSelfId()).observe(this@BaseGiftActivity, { response ->
                when(response.status) {
                    // Status 0 means success, 2 shows the buy-coins dialog, and any other status
                    // shows the response message as a toast when one is present.
                    0 -> {
                        // Buy Successful, Send Gift Over Socket
                        gift.senderName = CHPreferenceManager.getInstance().userName
                        sendPeerMessage(getSelfId(), gson.toJson(gift))
                        GiftImageLoader.load(this,getReceiverId(), gift.img)
                        DialogHelper.showConfirmDialog(
                            this,
                            getString(R.string.gift_sent),
                            String.format(
                                getString(R.string.gift_sent_acknowledgement),
                                gift.name,
                                getReceiverName(),
                                gift.coins
                            ),
                            getString(R.string.ok),
                            null,
                            false
                        ) {

                        }
                    }
                    2 -> showBuyCoinsDialog()
                    else -> response.message?.let{ toast ->
                        Logger.showToast(toast)
                    }
                }
            })
        }
    }

    /**
     * Any exception thrown while dismissing is swallowed, so a call when no dialog is showing, or
     * a failed dismissal, has no effect.
     */
    protected fun dismissGiftDialog() {
        try {
            giftDialog?.dismiss()
        } catch (ex: Exception) {
            // do nothing
        }
    }

}
