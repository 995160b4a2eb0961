/*
 * Gathers the app's shared screen steps as static functions callable from Java: starting and
 * answering calls, opening profile, chat, support and payment screens, checking permissions, and
 * small formatting and blurring helpers. The call path runs startCallWithUser's initiate-call
 * request into startCallScreen, which opens the call screen and sends the RTM invitation with the
 * same metadata JSON. Refusals travel back as JSON built by buildResponse and read by
 * parseRefuseMessage. The payment path starts PaymentProcessingActivity before the external link,
 * and the permission helpers share grantedOrAsk, which asks only for what is missing.
 */
package app.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.RatingBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.network.ApiClientFactory
import com.google.gson.Gson
import com.quaribex.common.models.StatusMessageModel
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.activities.CallActivity
import com.quaribex.video.livechat.lite.activities.PaymentProcessingActivity
import com.quaribex.video.livechat.lite.activities.QuariBexApplication
import com.quaribex.video.livechat.lite.model.Call.CallMetaModel
import com.quaribex.video.livechat.lite.model.Call.RefuseMessage
import com.quaribex.video.livechat.lite.model.Call.VideoDetailsModel
import com.quaribex.video.livechat.lite.model.feedback.FeedbackModel
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager
import config.AppConstants
import navigation.NavigationService
import res.ViewIds
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import session.AuthSessionProvider
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quaribex.video.livechat.lite.activities.GoProActivity
import com.quaribex.video.livechat.lite.activities.MyProfileActivity
import im.crisp.client.ChatActivity
import im.crisp.client.Crisp

/** Screen-to-screen steps and small helpers that the app's screens share. */
object CallNavigator {

    // Calls

    private val gson by lazy { Gson() }

    /**
     * Opens the outgoing call screen for a call the server has set up (the initiate-call answer)
     * and invites [receiverId] to it over RTM; the invitation carries the call's metadata.
     */
    @JvmStatic
    fun startCallScreen(
        receiverUid: String, videoCallId: String, receiverId: String, name: String, image: String,
        channelId: String, myToken: String, otherUserToken: String
    ) {
        // The application object is used as context, so this works without an Activity; that is
        // why the intent below needs FLAG_ACTIVITY_NEW_TASK.
        val context: Context = QuariBexApplication.instance
        val prefs = CHPreferenceManager.getInstance()
        // The caller's name and image come from preferences and the receiver's from the arguments.
        // The same JSON goes into the screen's extras and into the invitation, so the call screen
        // and the invited user get identical metadata.
        val meta = gson.toJson(
            CallMetaModel(prefs.userName, prefs.getString("KEY_MY_IMAGE"), name, image, receiverUid, videoCallId)
        )
        context.startActivity(
            Intent(context, CallActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("PEER_USER_ID", receiverId)
                .putExtra("CHANNEL_NAME", channelId)
                .putExtra("IS_OUTGOING", true)
                .putExtra("CALL_META_DATA", meta)
        )
        // Sent after the screen is started; with no session the screen still opens but no
        // invitation goes out.
        AuthSessionProvider.getSession(QuariBexApplication.instance)?.sendInvitation(receiverId, channelId, meta)
    }

    /**
     * Calls [userId]: the initiate-call request, then the call screen; a status 1 answer shows the
     * server's message, status 2 (the user is busy) shows that they cannot take the call.
     */
    @JvmStatic
    fun startCallWithUser(
        context: Context, name: String?, age: String?, gender: String?, status: String?, imageUrl: String?,
        userId: String?
    ) {
        // A null or empty id sends no request and shows nothing.
        if (userId.isNullOrEmpty()) return
        ApiClientFactory.buildApiService().initiateCall(AppConstants.URL_VIDEOCALL + "/" + userId)
            .enqueue(object : Callback<VideoDetailsModel> {
                override fun onResponse(call: Call<VideoDetailsModel>, response: Response<VideoDetailsModel>) {
                    // No body, as Retrofit gives for an HTTP error answer, ends the flow without
                    // any message.
                    val details = response.body() ?: return
                    when (details.status) {
                        // Status 0 is a call that is set up; missing fields are passed on as empty
                        // strings, and the called user's id is the one requested.
                        0 -> startCallScreen(
                            details.receiverUid ?: "", details.videoCallId ?: "", userId, details.name ?: "",
                            details.img ?: "", details.channelId ?: "", details.myToken ?: "",
                            details.otherUserToken ?: ""
                        )
                        // Status 2 ignores the server's message and shows the app's own busy text.
                        2 -> Logger.showToast(context.getString(R.string.user_busy))
                        else -> Logger.showToast(details.message)
                    }
                }

                override fun onFailure(call: Call<VideoDetailsModel>, t: Throwable) {
                    // Any transport failure, such as no connection or a timeout, shows the
                    // internet message.
                    Logger.showToast(context.getString(R.string.internet))
                }
            })
    }

    /** Whether an incoming call can be taken: the app's rule for a video call (at least 40 coins). */
    @JvmStatic
    fun canShowCallScreen(): Boolean = QuariBexApplication.instance.hasEnoughCoins()

    /** True when [permission] is granted; otherwise asks for it (answer under [requestCode]). */
    @JvmStatic
    fun checkPermission(activity: Activity, permission: String, requestCode: Int): Boolean =
        grantedOrAsk(activity, arrayOf(permission), requestCode)

    /**
     * Sends the rating screen's stars and text (POST /v1/user_reactions) and, with [openStore],
     * opens the app's store page.
     */
    @JvmStatic
    fun rateApp(activity: Activity, openStore: Boolean) {
        // The call id comes from the launching intent, and the stars and text from the screen's
        // views; a missing rating bar sends 0 stars and a missing text field sends null.
        val feedback = FeedbackModel(
            activity.intent?.getStringExtra("VIDEO_CALL_ID"),
            activity.findViewById<RatingBar>(ViewIds.rating_bar)?.rating ?: 0f,
            activity.findViewById<EditText>(ViewIds.et_feedback)?.text?.toString()
        )
        // The feedback is sent whether or not the store opens; the answer is ignored, and a
        // failure is only logged.
        ApiClientFactory.buildApiService().postFeedback(feedback).enqueue(object : Callback<StatusMessageModel> {
            override fun onResponse(call: Call<StatusMessageModel>, response: Response<StatusMessageModel>) {}

            override fun onFailure(call: Call<StatusMessageModel>, t: Throwable) {
                Logger.log("feedback: $t")
            }
        })
        if (!openStore) return
        val page = "details?id=" + activity.packageName
        try {
            // The market scheme opens the store app; when no app handles it,
            // ActivityNotFoundException sends the user to the store's web page instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$page")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$page")))
        }
    }

    /** The refused invitation's answer ([buildResponse]); null when it is not one. */
    @JvmStatic
    fun parseRefuseMessage(response: String?): RefuseMessage? =
        try {
            // Gson returns null for a null string, and malformed JSON throws, which the catch
            // turns into null.
            gson.fromJson(response, RefuseMessage::class.java)
        } catch (e: Exception) {
            null
        }

    /** The answer to a call invitation that is not taken: refused by the user, or busy. */
    @JvmStatic
    fun buildResponse(context: Context, refuse: Boolean): String =
        gson.toJson(
            RefuseMessage(refuse, context.getString(if (refuse) R.string.call_refused else R.string.user_busy))
        )

    /**
     * Unlike parseRefuseMessage this does not catch, so malformed JSON throws to the caller.
     */
    @JvmStatic
    fun parseCallMeta(json: String): CallMetaModel = gson.fromJson(json, CallMetaModel::class.java)

    // Profiles, Discover and Messages

    /** Opens another user's profile; the screen loads the rest by [userId]. */
    @JvmStatic
    fun openProfile(
        context: Context, name: String?, age: String?, sex: String?, location: String?,
        imageUrl: String?, userId: String?
    ) {
        context.startActivity(profileIntent(context, name, age, sex, imageUrl, userId))
    }

    /** MyProfileActivity for [userId], with whatever else is known of the user. */
    internal fun profileIntent(
        context: Context, name: String?, age: String?, sex: String?, imageUrl: String?, userId: String?
    ): Intent = Intent(context, MyProfileActivity::class.java)
        .putExtra("id", userId)
        .putExtra("name", name)
        .putExtra("age", age)
        .putExtra("sex", sex)
        .putExtra("imgurl", imageUrl)

    /** Chatting with locked or exclusive profiles needs VIP: opens the VIP plans. */
    @JvmStatic
    fun openChat(context: Context) {
        context.startActivity(Intent(context, GoProActivity::class.java).putExtra("plan_type", "vip"))
    }

    /**
     * The low-coins dialog: shows the balance [coins] and what [callType] needs, and offers the
     * coin plans.
     */
    @JvmStatic
    fun showInsufficientCoins(context: Context, coins: Int?, callType: String?): AlertDialog =
        DialogHelper.showDialog(
            context, null, context.getString(R.string.low_coins_balance, coins ?: 0, callType ?: "video"), true
        )

    /** Blurs a text view's text (mask filters draw only on a software layer). */
    @JvmStatic
    fun blurText(view: TextView, style: BlurMaskFilter.Blur) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // The blur radius follows the text size: 42 px text gives a 14 px radius.
        view.paint.maskFilter = BlurMaskFilter(view.textSize / 3, style)
        view.invalidate()
    }

    /** A blurred copy of [source]: scaled down to an eighth and back up; null for null. */
    @JvmStatic
    fun blurBitmap(context: Context?, source: Bitmap?): Bitmap? {
        if (source == null) return null
        // Shrinking with filtering averages neighbouring pixels: a 1000 by 600 source becomes 125
        // by 75 and is scaled back to 1000 by 600. maxOf keeps each side at least 1, so a 5 by 5
        // source becomes 1 by 1 instead of failing on a zero size.
        val small = Bitmap.createScaledBitmap(
            source, maxOf(1, source.width / 8), maxOf(1, source.height / 8), true
        )
        return Bitmap.createScaledBitmap(small, source.width, source.height, true)
    }

    /** The support chat, on the payment-issues topic. */
    @JvmStatic
    fun openPaymentIssues(context: Context) = openSupportChat(context, "payment_issues")

    /** The support chat. */
    @JvmStatic
    fun openSupport(context: Context) = openSupportChat(context, "support")

    private fun openSupportChat(context: Context, segment: String) {
        // The segment is set before the chat screen starts, so the conversation opens under it.
        Crisp.setSessionSegment(segment)
        context.startActivity(Intent(context, ChatActivity::class.java))
    }

    // Payments

    /** How long PaymentProcessingActivity waits for a payment-link payment, in seconds. */
    const val PAYMENT_WAIT_SECONDS = 30

    /** A price for display: 49.0 gives "49", 49.5 gives "49.50"; null gives "". */
    @JvmStatic
    fun formatPrice(price: Float?): String {
        if (price == null) return ""
        // A whole value leaves price % 1 at 0, and toLong drops the ".0". Otherwise the value is
        // rounded to two decimals, so 49.456 gives "49.46", and Locale.US keeps a dot as the
        // decimal separator on every device.
        return if (price % 1f == 0f) price.toLong().toString() else String.format(java.util.Locale.US, "%.2f", price)
    }

    /**
     * Starts PaymentProcessingActivity with [args] (the "receiptId") and the wait, then opens the
     * payment [link] over it, so the status check is on screen when the user comes back.
     */
    @JvmStatic
    fun openPaymentLink(activity: Activity, link: String?, args: Bundle) {
        val processing = Intent(activity, PaymentProcessingActivity::class.java)
        // The caller's Bundle is changed: waitDuration is added to it before it is copied into the
        // intent.
        args.putInt("waitDuration", PAYMENT_WAIT_SECONDS)
        processing.putExtras(args)
        activity.startActivity(processing)
        // With no link, only the processing screen opens.
        if (link.isNullOrEmpty()) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            // When no app can open the link, it is only logged and the processing screen stays.
            Logger.log("no app opens $link")
        }
    }

    /** The payment result; see NavigationService.showPaymentResult. */
    @JvmStatic
    fun showPaymentStatus(activity: Activity, message: String?, status: String?) {
        NavigationService.showPaymentResult(activity, message, status)
    }

    /** The app's id as the referrer report names it: its package name. */
    @JvmStatic
    fun getAppId(): String = QuariBexApplication.appContext.packageName

    /** This device's IPv4 address on its network ("" when it has none). */
    @JvmStatic
    fun getIpAddress(activity: Activity?): String {
        try {
            // The first non-loopback IPv4 address found is returned, in the order the interfaces
            // and their addresses are listed; IPv6 addresses are skipped.
            for (intf in java.net.NetworkInterface.getNetworkInterfaces()) {
                for (address in intf.inetAddresses) {
                    if (!address.isLoopbackAddress && address is java.net.Inet4Address) return address.hostAddress ?: ""
                }
            }
        } catch (e: Exception) {
            // A failure while listing interfaces is printed, and the result falls through to
            // empty.
            e.printStackTrace()
        }
        return ""
    }

    /** A query parameter value encoded as UTF-8; null is sent as the text "null". */
    @JvmStatic
    fun encodeQueryValue(value: Any?): String = java.net.URLEncoder.encode(value.toString(), "UTF-8")

    /**
     * Computed on each use: from API 33 only the media-images permission applies; below it, read
     * and write external storage are both asked for.
     */
    private val storagePermissions: Array<String>
        get() = if (android.os.Build.VERSION.SDK_INT >= 33) arrayOf("android.permission.READ_MEDIA_IMAGES")
        else arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** True when all are granted; otherwise asks for the missing ones under [requestCode]. */
    private fun grantedOrAsk(activity: Activity, permissions: Array<String>, requestCode: Int = 10): Boolean {
        // Only permissions not yet granted are collected, so a request never repeats one already
        // held; with all granted it returns true without asking.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return true
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        // false means the request is pending; the answer arrives in the Activity's
        // onRequestPermissionsResult under requestCode.
        return false
    }

    /** Storage (photos) permission; asks for it with request code 10 when missing. */
    @JvmStatic
    fun hasStoragePermission(activity: Activity): Boolean = grantedOrAsk(activity, storagePermissions)

    /** Camera and storage permissions; asks for them with request code 10 when missing. */
    @JvmStatic
    fun hasPermissions(activity: Activity): Boolean =
        grantedOrAsk(activity, arrayOf(android.Manifest.permission.CAMERA) + storagePermissions)

    /**
     * Asks for every permission given, granted or not, with no check first, unlike grantedOrAsk.
     */
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /** The caution under the coins asks the user to buy: opens the plans. */
    @JvmStatic
    fun openFromCaution(activity: Activity) {
        // Opens the plans screen with no plan_type extra, unlike openChat.
        activity.startActivity(Intent(activity, com.quaribex.video.livechat.lite.activities.GoProActivity::class.java))
    }

    /** The drawer's call item: starts a random call with anyone. */
    @JvmStatic
    fun openFromDrawer(activity: Activity) {
        activity.startActivity(Intent(activity, com.quaribex.video.livechat.lite.activities.RandomCallActivity::class.java).putExtra(com.quaribex.video.livechat.lite.activities.RandomCallActivity.GENDER, 0))
    }
}
