/*
 * Every request goes through loadPage, which records the page number and whether the end is
 * reached. It posts the result to discoverData and resets the indicators in finish. The screen
 * then passes each result back to onDiscoverData, which needs the adapter from getAdapter. The
 * scroll listener asks for page + 1 using the loading, lastPage and page fields, so the pages are
 * fetched in order and one at a time. setFilter and setCountry only take effect on the next
 * request, usually through refresh.
 */
package viewmodel

import adapters.DiscoverAdapter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.ApiClientFactory
import app.ui.Logger
import com.quaribex.video.livechat.lite.model.DiscoverData.Country
import com.quaribex.video.livechat.lite.model.DiscoverData.CountryData
import com.quaribex.video.livechat.lite.model.DiscoverData.DiscoverBean
import paging.PagingData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The Discover tab's data: pages of users from `/v1/discovers` for the chosen filter (`sort_by`)
 * and country, the country list, and the states the screen shows (first load, further page,
 * refresh, empty). A page with no users is the end.
 */
class DiscoverViewModel : ViewModel() {

    /**
     * The key is the page number that the result belongs to.
     */
    private val discoverData = MutableLiveData<PagingData<Int, DiscoverBean>>()
    private val countries = MutableLiveData<List<Country>>()
    private val emptyState = MutableLiveData<Boolean>()
    private val refreshState = MutableLiveData<Boolean>()
    private val loadingState = MutableLiveData<Boolean>()
    private val progressState = MutableLiveData<Boolean>()

    /**
     * Set by getAdapter; onDiscoverData drops pages until this exists.
     */
    private var adapter: DiscoverAdapter? = null
    private var filter: String? = null
    private var country: String? = null
    /**
     * Stays 0 until a first page arrives, and the scroll listener waits for that.
     */
    private var page = 0
    private var lastPage = false
    /**
     * True while a request is in flight, which keeps scrolling from asking for the same page
     * twice.
     */
    private var loading = false
    private var countriesLoaded = false

    /** Loads the first page; the pages arrive through the returned data. */
    fun getDiscoverData(): LiveData<PagingData<Int, DiscoverBean>> {
        // Every call reloads page 1.
        loadPage(1)
        return discoverData
    }

    /** Puts a loaded page into the grid: page 1 replaces the cards, later pages add to them. */
    fun onDiscoverData(pagingData: PagingData<Int, DiscoverBean>) {
        val users = pagingData.data.data ?: emptyList()
        // With no adapter yet, the page is dropped.
        val adapter = adapter ?: return
        if (pagingData.key == 1) {
            adapter.setItems(users)
            // Emptiness is judged only on page 1. An empty later page just marks the end.
            emptyState.value = users.isEmpty()
        } else {
            adapter.addItems(users)
        }
    }

    fun getCountries(): LiveData<List<Country>> {
        if (!countriesLoaded) {
            // Set before the request, so calls made while it is in flight send no second one.
            countriesLoaded = true
            ApiClientFactory.buildApiService().fetchCountries().enqueue(object : Callback<CountryData> {
                override fun onResponse(call: Call<CountryData>, response: Response<CountryData>) {
                    // A missing body, e.g. an HTTP error, still posts an empty list and is not
                    // retried.
                    countries.value = response.body()?.data ?: emptyList()
                }

                override fun onFailure(call: Call<CountryData>, t: Throwable) {
                    // Cleared so that the next getCountries call tries again.
                    countriesLoaded = false
                    Logger.log("countries: ${t.message}")
                }
            })
        }
        return countries
    }

    fun getAdapter(listener: DiscoverAdapter.DiscoverListener): DiscoverAdapter {
        val adapter = DiscoverAdapter(listener)
        this.adapter = adapter
        return adapter
    }

    /** Loads the next page when the grid shows its last two cards. */
    fun getScrollListener(manager: GridLayoutManager): RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // For example, with 20 cards, reaching position 18 asks for page + 1. page > 0
                // holds off until a first page has landed.
                if (!loading && !lastPage && page > 0 &&
                    manager.findLastVisibleItemPosition() >= manager.itemCount - 2
                ) {
                    loadPage(page + 1)
                }
            }
        }

    fun setFilter(code: String?) {
        // Does not reload; refresh does.
        filter = code
    }

    fun setCountry(code: String?) {
        country = code
    }

    /** Loads the first page again with the current filter and country. */
    fun refresh() {
        loadPage(1)
    }

    fun isLoading() = loading

    fun getEmptyState(): LiveData<Boolean> = emptyState

    fun getRefreshState(): LiveData<Boolean> = refreshState

    fun getLoadingState(): LiveData<Boolean> = loadingState

    fun getProgressState(): LiveData<Boolean> = progressState

    private fun loadPage(number: Int) {
        loading = true
        // Only pages after the first raise the loading footer state.
        if (number > 1) loadingState.value = true
        // A service is built for each request.
        ApiClientFactory.buildApiService().getDiscovers(number, filter, country)
            .enqueue(object : Callback<DiscoverBean> {
                override fun onResponse(call: Call<DiscoverBean>, response: Response<DiscoverBean>) {
                    val bean = response.body()
                    if (bean != null) {
                        // The page advances only when a body arrives. A failure or missing body
                        // keeps it, so the next scroll asks for the same page again.
                        page = number
                        // A null or empty user list ends paging, e.g. a page 4 with no users stops
                        // any request for page 5.
                        lastPage = bean.data.isNullOrEmpty()
                        discoverData.value = PagingData(number, bean)
                    }
                    finish()
                }

                override fun onFailure(call: Call<DiscoverBean>, t: Throwable) {
                    Logger.log("discovers: ${t.message}")
                    finish()
                }
            })
    }

    /**
     * Clears every indicator, whichever page was asked for and whether it failed.
     */
    private fun finish() {
        loading = false
        loadingState.value = false
        refreshState.value = false
        progressState.value = false
    }
}
