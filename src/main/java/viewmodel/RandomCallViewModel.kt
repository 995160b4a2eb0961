package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.network.ApiClientFactory
import com.quaribex.video.livechat.lite.model.Call.InitiateRandomCallModel
import com.quaribex.video.livechat.lite.model.Call.RandomCallDetailModel

/** The random-call search: ask for a partner, then poll the search until it has one. */
class RandomCallViewModel : ViewModel() {

    private val api by lazy { ApiClientFactory.buildApiService() }
    private val detail = MutableLiveData<RandomCallDetailModel>()

    /** [gender] is the partner's gender asked for (0 any); each call is a new search. */
    fun initiateRandomCall(gender: Int): LiveData<InitiateRandomCallModel> {
        val data = MutableLiveData<InitiateRandomCallModel>()
        api.requestRandomCall(gender).into(data)
        return data
    }

    /** Polls the search once; every answer goes into the same LiveData. */
    fun getRandomCallDetail(randomCallId: String): LiveData<RandomCallDetailModel> {
        api.getRandomCallDetail(randomCallId).into(detail)
        return detail
    }
}
