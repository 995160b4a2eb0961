/*
 * Keeps user session data in CHPreferenceManager and pushes user details to the Crisp chat SDK.
 * The advertising id is fetched on an IO thread and cached under "gaid". isGoogleAdIdExists
 * reports only what is already stored and starts a fetch when nothing is there, so it returns
 * false the first time even if that fetch later succeeds. Login data is written under fixed keys,
 * and logout reads one of them back: the "token" entry decides whether logout does anything. If it
 * does, logout clears preferences, the auth session and Google sign-in, then lets the Login screen
 * replace the task.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import session.AuthSessionProvider
import com.quaribex.video.livechat.lite.activities.QuariBexApplication
import com.quaribex.video.livechat.lite.activities.Login
import com.quaribex.video.livechat.lite.model.UserHomeData.UserHomeBean
import com.quaribex.video.livechat.lite.model.loginData.LoginBean
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import images.ImageLoader
import im.crisp.client.Crisp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.HashMap

object UserUtils {

    private suspend fun fetchGoogleAdId(): String? = withContext(Dispatchers.IO) {
        // Wrapped in lazy so the try and finally blocks share one client instance.
        val adClient = lazy {
            AdvertisingIdClient(QuariBexApplication.appContext)
        }
        // Without Google Play services, or with the ad-id service unavailable, start() and info
        // throw; then there is no id this time.
        try {
            adClient.value.start()
            val adInfo: AdvertisingIdClient.Info = adClient.value.info
            // Leaves the IO block with the id, but the finally block still runs first and ends the
            // client.
            return@withContext adInfo.id
        } catch (e: Exception) {
            return@withContext null
        } finally {
            adClient.value.finish()
        }
    }

    /**
     * Returns true only when a non-blank id is already cached; otherwise it starts a background
     * fetch and returns false without waiting, so a later call may return true.
     */
    fun isGoogleAdIdExists(): Boolean {
        val savedGaid = CHPreferenceManager.getSharedInstance().getString("gaid")

        if (savedGaid == null || savedGaid.isBlank()) {
            CoroutineScope(Dispatchers.Main).launch {
                // Awaiting right away is the same as a direct call; the main thread is not blocked
                // because fetchGoogleAdId switches to IO itself.
                val fetchedAdId = async {
                    fetchGoogleAdId()
                }.await()
                // A null id from a missing service or a failure leaves the key unset, so the next
                // call fetches again.
                if (fetchedAdId != null) {
                    CHPreferenceManager.getSharedInstance().putString("gaid", fetchedAdId)
                }
            }
            return false
        } else
            return true
    }

    fun logout(activity: Activity) {
        val token = CHPreferenceManager.getInstance().getString("token")
        // When ImageLoader.isEmpty reports the token empty, the user counts as logged out, and
        // nothing is cleared or started.
        if (ImageLoader.isEmpty(token)) {
            return
        }
        // The token checked above is read from this same store, so the check has to happen before
        // this clear.
        CHPreferenceManager.getInstance().clear()
        AuthSessionProvider.getSession(QuariBexApplication.instance)?.clear()
        val googleSignInOptions: GoogleSignInOptions = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        // signOut returns a Task that is not awaited, so the Login screen can start before
        // sign-out finishes.
        GoogleSignIn.getClient(activity, googleSignInOptions).signOut()
        val intent = Intent(activity, Login::class.java)
        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return to
        // signed-in screens; the "logout" extra marks this entry to Login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("logout", "logout")
        activity.startActivity(intent)
        activity.finish()

    }

    /**
     * The "token" key written here is the one logout checks to decide whether to run.
     */
    fun saveLoginData(loginData: LoginBean) {
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", loginData.getMyId())
        CHPreferenceManager.getInstance().putString("token", loginData.getToken())
        CHPreferenceManager.getInstance().putString("currency", loginData.getCurrency())
        CHPreferenceManager.getInstance().putString("redirect", loginData.getRedirect())
        CHPreferenceManager.getInstance().putString("user_type", loginData.getUserType())
    }

    /**
     * Crisp gets the raw nickname and avatar, which may be null even though the map replaces a
     * null name with "", plus a segment made from the map's toString, rendered as {key=value, ...}
     * in HashMap iteration order.
     */
    private fun setCrispUserData(bean: UserHomeBean) {
        val session = HashMap<String, String?>()
        session["name"] = bean.name ?: ""
        session["user_id"] = bean.userId ?: ""
        // If any of these fields is null, toString yields the text "null" rather than the empty
        // string used for name and user_id; a coin value of 120 becomes "120".
        session["coin_balance"] = bean.coin.toString()
        session["premium_user"] = bean.premium.toString()
        session["vip_user"] = bean.vip.toString()
        session["guest_user"] = bean.isGuest.toString()
        session["total_purchases"] = bean.totalPurchases.toString()
        session["purchases_value"] = bean.purchasesValue.toString()
        session["promo_coins_received"] = bean.promoCoinsReceived.toString()
        session["promo_coins_used"] = bean.promoCoinsUsed.toString()
        Crisp.setUserNickname(bean.name)
        Crisp.setUserAvatar(bean.image)
        Crisp.setSessionSegment(session.toString())
    }

    /**
     * Builds a map of the same ten fields under display labels, then passes the bean to
     * setCrispUserData, which builds its own snake_case map.
     */
    fun sendUserAttributes(userData: UserHomeBean) {
        val userAttributesMap = HashMap<String, String?>()
        userAttributesMap["Name"] = userData.name ?: ""
        userAttributesMap["User Id"] = userData.userId ?: ""
        userAttributesMap["Coin Balance"] = userData.coin.toString()
        userAttributesMap["Premium User"] = userData.premium.toString()
        userAttributesMap["VIP User"] = userData.vip.toString()
        userAttributesMap["Guest User"] = userData.isGuest.toString()
        userAttributesMap["Total Purchases"] = userData.totalPurchases.toString()
        userAttributesMap["Purchases Value"] = userData.purchasesValue.toString()
        userAttributesMap["Promo Coins Received"] = userData.promoCoinsReceived.toString()
        userAttributesMap["Promo Coins Used"] = userData.promoCoinsUsed.toString()
        setCrispUserData(userData)
    }
}
