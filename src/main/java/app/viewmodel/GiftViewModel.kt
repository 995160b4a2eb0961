/*
 * Exposes the API service's gift data as LiveData; each call enqueues its request and returns
 * LiveData that the response fills in later.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.network.ApiClientFactory
import app.ui.Logger
import com.quaribex.common.models.StatusMessageModel
import com.quaribex.gifts.models.Gift
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The server's gifts, and buying one for another user. */
class GiftViewModel : ViewModel() {

    /**
     * Built on first use, so a ViewModel that never calls the API never builds the service.
     */
    private val api by lazy { ApiClientFactory.buildApiService() }
    private val gifts = MutableLiveData<List<Gift>?>()

    /**
     * Every call starts a new fetch but returns the same LiveData, so existing observers simply
     * see the newer list.
     */
    fun giftList(): LiveData<List<Gift>?> {
        api.getGifts().enqueue(object : Callback<List<Gift>> {
            override fun onResponse(call: Call<List<Gift>>, response: Response<List<Gift>>) {
                // An unsuccessful HTTP response has no body, so observers receive null.
                gifts.value = response.body()
            }

            override fun onFailure(call: Call<List<Gift>>, t: Throwable) {
                // A network failure is only logged; the last posted list stays.
                Logger.log("gifts: $t")
            }
        })
        return gifts
    }

    /** Status 0 bought, 2 not enough coins; a failed request answers status 1 with its error. */
    fun purchaseGift(giftId: Int, receiverUserId: String): LiveData<StatusMessageModel> {
        val data = MutableLiveData<StatusMessageModel>()
        api.purchaseGift(giftId, receiverUserId).enqueue(object : Callback<StatusMessageModel> {
            override fun onResponse(call: Call<StatusMessageModel>, response: Response<StatusMessageModel>) {
                // A non-2xx response has no body, so it becomes status 1 with the HTTP reason
                // phrase as its message.
                data.value = response.body() ?: StatusMessageModel(1, response.message())
            }

            override fun onFailure(call: Call<StatusMessageModel>, t: Throwable) {
                data.value = StatusMessageModel(1, t.message)
            }
        })
        return data
    }
}
