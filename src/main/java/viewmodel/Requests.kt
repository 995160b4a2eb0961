/*
 * A Retrofit extension that the ViewModels use for one-shot requests whose answer is a single
 * value.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import app.ui.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Sends the request; its answer (main thread) goes into [data]. A failure is logged. */
internal fun <T> Call<T>.into(data: MutableLiveData<T>) {
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // A missing body, e.g. a non-2xx reply, logs the URL and HTTP code and leaves data
            // unset.
            response.body()?.let { data.value = it } ?: Logger.log("${call.request().url}: ${response.code()}")
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // A network or parsing failure also leaves data unset, so observers see nothing.
            Logger.log("${call.request().url}: $t")
        }
    })
}
