package auth

import android.content.Context
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage

/**
 * The app's call-signalling session on Agora RTM: one per process, owned by the Application.
 * start() creates the RTM client; connect() logs it in as the stored user, when there is one.
 */
class AuthSession(private val context: Context) : RtmClientListener {

    var rtmClient: RtmClient? = null
        private set
    var isLoggedIn = false
        private set

    fun start() {
        if (rtmClient == null) {
            rtmClient = RtmClient.createInstance(context, context.getString(R.string.agora_app_id), this)
        }
    }

    fun connect() {
        val prefs = CHPreferenceManager.getInstance()
        if (prefs.userId.isNotEmpty()) login(prefs.token)
    }

    /** Logs the RTM client in as the stored user, with the given access token. */
    fun login(accessToken: String?) {
        rtmClient?.login(accessToken, CHPreferenceManager.getInstance().userId, object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {
                isLoggedIn = true
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                isLoggedIn = false
            }
        })
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {}

    override fun onMessageReceived(message: RtmMessage?, peerId: String?) {}

    override fun onTokenExpired() {}

    override fun onPeersOnlineStatusChanged(status: MutableMap<String, Int>?) {}
}
