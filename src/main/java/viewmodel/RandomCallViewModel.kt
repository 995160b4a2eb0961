/*
 * initiateRandomCall starts a search, and each getRandomCallDetail call sends one poll whose
 * answer lands in the shared detail LiveData. The answers also update two fields: matched, which
 * never turns back to false, and the latest recommended list. onCleared reads both to decide
 * whether to open the no-partner screen.
 */
package viewmodel

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.network.ApiClientFactory
import app.ui.Logger
import com.google.gson.Gson
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.activities.NoPartnerAvailableActivity
import com.quaribex.video.livechat.lite.activities.QuariBexApplication
import com.quaribex.video.livechat.lite.model.Call.InitiateRandomCallModel
import com.quaribex.video.livechat.lite.model.Call.RandomCallDetailModel
import com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerBean
import com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The random-call search: ask for a partner, then poll the search until it has one. A screen that
 * closes without ever having found a partner opens the users the server recommended instead.
 */
class RandomCallViewModel : ViewModel() {

    private val api by lazy { ApiClientFactory.buildApiService() }
    private val detail = MutableLiveData<RandomCallDetailModel>()
    /**
     * Becomes true on the first answer with status 0 and stays true.
     */
    private var matched = false
    /**
     * Keeps the last non-null recommended list; answers without one leave it unchanged.
     */
    private var recommended: List<NoPartnerInfo>? = null

    /** [gender] is the partner's gender asked for (0 any); each call is a new search. */
    fun initiateRandomCall(gender: Int): LiveData<InitiateRandomCallModel> {
        // A new LiveData is made for each search, so an old search's answer cannot reach a new
        // observer.
        val data = MutableLiveData<InitiateRandomCallModel>()
        api.requestRandomCall(gender).into(data)
        return data
    }

    /** Polls the search once; every answer goes into the same LiveData. */
    fun getRandomCallDetail(randomCallId: String): LiveData<RandomCallDetailModel> {
        api.getRandomCallDetail(randomCallId).enqueue(object : Callback<RandomCallDetailModel> {
            override fun onResponse(call: Call<RandomCallDetailModel>, response: Response<RandomCallDetailModel>) {
                // A missing body changes nothing and posts nothing.
                val answer = response.body() ?: return
                if (answer.status == 0) matched = true
                answer.recommended?.let { recommended = it }
                detail.value = answer
            }

            override fun onFailure(call: Call<RandomCallDetailModel>, t: Throwable) {
                Logger.log("random call: $t")
            }
        })
        return detail
    }

    override fun onCleared() {
        val users = recommended
        // Nothing opens after a match, or when there were no recommendations to show.
        if (matched || users.isNullOrEmpty()) return
        val app = QuariBexApplication.instance
        val data = NoPartnerBean()
        data.message = app.getString(R.string.no_partner_message)
        data.recommended = users
        // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added. The
        // data travels as a JSON string extra.
        app.startActivity(
            Intent(app, NoPartnerAvailableActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("NO_PARTNER_DATA", Gson().toJson(data))
        )
    }
}
