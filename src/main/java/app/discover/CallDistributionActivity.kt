/*
 * Shows a contact's name, image and message from intent extras and offers three actions. The call
 * card hands the user id to CallNavigator.startCallWithUser. The redial text sends a Volley GET to
 * the video-call endpoint. The back button closes the screen. In the GET response, status 1 shows
 * the server message, 2 closes the screen, and any other status reads call details and opens the
 * call screen. The request queue belongs to this activity: it is created in onCreate, and in
 * onDestroy its requests tagged with this activity are cancelled and the queue is stopped.
 */
package app.discover

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import config.AppConstants
import res.ViewIds
import app.ui.CallNavigator
import images.ImageLoader

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.activities.BaseActivity
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.hdodenhof.circleimageview.CircleImageView

import java.net.URLDecoder
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class CallDistributionActivity : BaseActivity() {

    private var requestQueue: RequestQueue? = null
    /**
     * These four fields come from intent extras and are null when an extra is missing; each view
     * bind below is skipped for a null value.
     */
    private var name: String? = null
    private var imageUrl: String? = null
    private var message: String? = null
    private var userId: String? = null

    override fun finish() {
        super.finish()
        // Closing uses no enter animation for the screen behind and a fade-out for this one.
        overridePendingTransition(0, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_call_distribution)

        requestQueue = Volley.newRequestQueue(this)

        // The extras must be read before bindCallViews, which reads these fields straight away.
        // The click listeners read userId only when tapped.
        readIntentExtras()
        bindCallViews()
        setupCallButton()
        setupRedialButton()
        setupBackButton()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The queue is made in onCreate, so its request and threads end with the screen.
        requestQueue?.cancelAll(this)
        requestQueue?.stop()
    }

    private fun initiateCall(url: String, receiverId: String) {
        // The receiver id is appended as a path segment, so an id of "42" gives the endpoint URL
        // followed by "/42".
        val callUrl = "$url/$receiverId"
        // Ids that ImageLoader.isEmptyId rejects are recorded to Crashlytics as a non-fatal
        // exception, and no request is queued.
        if (ImageLoader.isEmptyId(receiverId)) {
            FirebaseCrashlytics.getInstance().recordException(Exception("call Initiate"))
            return
        }
        val request: JsonObjectRequest = object : JsonObjectRequest(
                Request.Method.GET,
                callUrl,
                null,
                Response.Listener<JSONObject> { response ->
                    this@CallDistributionActivity.response = response

                    try {
                        val jsonObject = JSONObject(response.toString())
                        // status is read as an int and then compared as text; a missing or
                        // non-numeric status throws JSONException, which the catch below handles.
                        // For example, 1 shows a toast, 2 finishes, and 0 or 3 go to the call
                        // screen.
                        if (jsonObject.getInt("status").toString().equals("1", ignoreCase = true)) {
                            val message = jsonObject.getString("message")
                            Toast.makeText(this@CallDistributionActivity, message, Toast.LENGTH_SHORT).show()
                        } else if (jsonObject.getInt("status").toString().equals("2", ignoreCase = true)) {
                            finish()
                        } else {
                            // All eight keys are required. Any missing key throws before
                            // navigation, so the screen stays open and only a stack trace is
                            // printed.
                            val receiverUid = jsonObject.getString("receiverUid")
                            val videoCallId = jsonObject.getString("video_call_id")
                            val name = jsonObject.getString("name")
                            val image = jsonObject.getString("img")
                            val channelId = jsonObject.getString("channelId")
                            val myToken = jsonObject.getString("myToken")
                            val otherUserToken = jsonObject.getString("otherUserToken")
                            val userStatus = jsonObject.getString("userStatus")

                            // Both the server's receiverUid and the locally requested receiverId
                            // are passed on.
                            CallNavigator.startCallScreen(
                                receiverUid,
                                videoCallId,
                                receiverId,
                                name,
                                image,
                                channelId,
                                myToken,
                                otherUserToken
                            )

                            finish()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    try {
                        // Errors are matched by their toString text. Timeout and server errors
                        // show the server message, no-connection errors show the internet message,
                        // and any other error shows nothing.
                        if (error != null && (error.toString() == "com.android.volley.TimeoutError" || error.toString() == "com.android.volley.ServerError"))
                            Toast.makeText(this@CallDistributionActivity, getString(R.string.server), Toast.LENGTH_LONG).show()
                        else if (error.toString().contains("com.android.volley.NoConnectionError"))
                            Toast.makeText(this@CallDistributionActivity, getString(R.string.internet), Toast.LENGTH_LONG).show()


                    } catch (e: Exception) {
                    }
                }
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                // Every request carries the stored user id and fixed appversion and platform
                // values alongside the JSON content type.
                val map = HashMap<String, String>()
                map["Content-Type"] = "application/json; charset=utf-8"
                map["userid"] = CHPreferenceManager.getInstance().userId
                map["appversion"] = "-1"
                map["platform"] = "8"
                return map
            }


        }
        // DefaultRetryPolicy allows another attempt only while the retry count does not exceed the
        // maximum, so a maximum of -1 means a failed attempt is never retried.
        request.retryPolicy = DefaultRetryPolicy(
            AppConstants.DEFAULT_RETRY_TIMEOUT,
            -1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The tag lets cancelAll(this) in onDestroy find this request.
        request.tag = this
        requestQueue?.add(request)
    }

    private fun setupBackButton() {
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { finish() }
    }

    private fun startCall(userId: String?) {
        // With no user id, redial does nothing and the screen stays open.
        if (userId == null) return
        // The request is queued and finish is called straight away, without waiting for the
        // response.
        initiateCall(AppConstants.URL_VIDEOCALL, userId)
        finish()
    }

    /**
     * Holds the most recent JSON response received in initiateCall.
     */
    private var response: JSONObject? = null

    private fun readIntentExtras() {
        name = intent.getStringExtra("NAME")
        imageUrl = intent.getStringExtra("IMAGE")
        message = intent.getStringExtra("MESSAGE")
        userId = intent.getStringExtra("USERID")
    }

    private fun setupCallButton() {
        findViewById<CardView>(ViewIds.callCard).setOnClickListener {
            // Only the user id is passed; every other argument to startCallWithUser is null.
            CallNavigator.startCallWithUser(
                this,
                null,
                null,
                null,
                null,
                null,
                userId
            )
            finish()
        }
    }

    private fun setupRedialButton() {
        findViewById<TextView>(ViewIds.redialText).setOnClickListener { startCall(userId) }
    }

    private fun bindCallViews() {
        name?.let {
            findViewById<TextView>(ViewIds.nameText).text = it
        }

        imageUrl?.let { url ->
            val decoded = URLDecoder.decode(url, "UTF-8")
            val imageView = findViewById<CircleImageView>(ViewIds.msgImg)

            ImageLoader.loadImage(imageView, decoded)
        }

        message?.let {
            findViewById<TextView>(ViewIds.messageText).text = it
        }
    }

    companion object {

    }

}
