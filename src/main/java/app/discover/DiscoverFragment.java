/*
 * Drives a discovery screen that shows a two-column grid of users with filter chips, an optional
 * country list and pull-to-refresh, all fed by LiveData from a DiscoverViewModel. Tapping a user's
 * video or chat action starts a chain of GET requests on a per-view request queue. A video tap
 * first checks the user's status, then initiates the call. A chat tap initiates the call directly.
 * An initiate reply can open a VIP/coin dialog, launch the call screen, or parse the same reply in
 * the background into recommended partners shown in a dialog, from which a partner can be called
 * again. Click targets, the last reply and the parsed partners live in fields shared by these
 * steps.
 */
package app.discover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.CallNavigator;
import adapters.CountryAdapter;
import adapters.DiscoverAdapter;
import adapters.FilterAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.activities.BaseActivity;
import com.quaribex.video.livechat.lite.activities.GoProActivity;
import com.quaribex.video.livechat.lite.activities.MyProfileActivity;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;
import com.quaribex.video.livechat.lite.model.DiscoverData.Country;
import com.quaribex.video.livechat.lite.model.DiscoverData.DiscoverBean;
import com.quaribex.video.livechat.lite.model.DiscoverData.DiscoverInfo;
import com.quaribex.video.livechat.lite.model.DiscoverData.DiscoveryFiltersUtil;
import com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerBean;
import com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerInfo;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import images.ImageLoader;
import viewmodel.DiscoverViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import paging.PagingData;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConstants;

/**
 * The view model is created in onCreate, the views and request queue in onCreateView, and the
 * LiveData observers are registered in onActivityCreated, so each step relies on the fields filled
 * by the one before it.
 */
public class DiscoverFragment extends BaseFragment {

    public LinearLayout countriesLayout;
    /**
     * Made in onCreateView and stopped in onDestroyView. Every request added to it is tagged with
     * this fragment so cancelAll(this) can drop the ones still pending.
     */
    private RequestQueue requestQueue;
    /**
     * Holds the last initiate-call reply, so that loadRecommendations can parse it after a status
     * of 2.
     */
    private JSONObject responseJson;
    private Dialog noPartnerDialog;
    private String responseMessage;
    /**
     * Passed to the grid adapter. Both callbacks ignore the isFree flag and route only the clicked
     * item to the matching handler.
     */
    private DiscoverAdapter.DiscoverListener discoverListener = new DiscoverAdapter.DiscoverListener() {
        @Override
        public void onVideoCallClick(DiscoverInfo discoverInfo, boolean isFree) {
            handleVideoCallClick(discoverInfo);
        }

        @Override
        public void onChatClick(DiscoverInfo discoverInfo, boolean isFree) {
            handleChatClick(discoverInfo);
        }
    };


    /**
     * Stores the clicked item in discoverInfo for the later request chain. Only when the network
     * is up and the user has coins or remaining messages does it start the status check rather
     * than the low-coins dialog.
     */
    private void handleVideoCallClick(DiscoverInfo info) {
        discoverInfo = info;
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
        } else {
            // For non-VIP users the remaining message allowance is read from preferences. For VIP
            // users messageCount keeps whatever it held before, which starts at 0.
            if (!CHPreferenceManager.getInstance().getString("vip").equalsIgnoreCase("vip")) {
                messageCount = Integer.parseInt(CHPreferenceManager.getInstance().getString("message"));
            }
            String free = CHPreferenceManager.getInstance().getString("1");
            String coin = CHPreferenceManager.getInstance().getString("coin");
            // An empty stored coin value counts as 0. For example, a coin value of "" and a
            // messageCount of 0 give coinLeft 0, and the low-coins dialog is shown.
            int coinLeft = Integer.parseInt(coin.isEmpty() ? "0" : coin);
            if (coinLeft <= 0 && messageCount <= 0) {
                ((BaseActivity)requireActivity()).showLowCoinsDialog(coinLeft);

            } else {
                // The status check's reply later decides between the VIP dialog and requestCall,
                // so the call itself is not started here.
                requestStatusCheck(AppConstants.PROFILE_STATUS_URL, String.valueOf(discoverInfo.getUserId()));
            }
        }
    }

    /**
     * The chat path skips the status check and the message allowance. It compares only the stored
     * coin balance against the app-wide minimum before initiating the call directly.
     */
    private void handleChatClick(DiscoverInfo info) {
        discoverInfo = info;
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
        } else {
            String coin = CHPreferenceManager.getInstance().getString("coin");
            Integer coinLeft = Integer.parseInt(coin.isEmpty() ? "0" : coin);
            String vipStatus = CHPreferenceManager.getInstance().getString("vip");
            if (coinLeft < QuariBexApplication.VIDEO_CALL_MIN_COINS) {
                ((BaseActivity) getActivity()).showLowCoinsDialog(coinLeft);
                return;
            } else {
                requestCall(AppConstants.INITIATE_CALL_URL, String.valueOf(discoverInfo.getUserId()), discoverInfo.getImageUrl());
            }
        }
    }

    /**
     * Sends the initiate-call GET for one user. The reply goes to handleCallResponse, which may
     * show the VIP dialog, load recommendations or open the call screen. The imgUrl parameter is
     * not used in the request.
     */
    private void requestCall(String url, final String userId, final String imgUrl) {
        // Stops on an empty id or the literal text "null", which String.valueOf gives for a null
        // id. The case is logged to Crashlytics instead of sending a request.
        if (TextUtils.isEmpty(userId) || userId.equals("null")) {
            FirebaseCrashlytics.getInstance().recordException(new Exception( "Discovery Initiate"));
            return;
        }

        // The user id becomes the last path segment. For example, a url of ".../initiate" and an
        // id of "42" give ".../initiate/42".
        String initiateUrl = url + "/" + userId;

        // Volley delivers both the success and error callbacks on the main thread, so the handlers
        // can touch views and show dialogs directly.
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.GET, initiateUrl, null, response -> {
            handleCallResponse(userId, response);

        }, this::handleCallError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The same fixed header set is sent by all three request builders. Only the userid
                // value is read from preferences at send time.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", CHPreferenceManager.getInstance().getUserId());
                params.put("appversion", "5");
                params.put("platform", "8");
                return params;
            }
        };
        // With a retry count of -1, Volley's DefaultRetryPolicy has no attempt left after the
        // first timeout, so a failed request is not retried.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjReq.setTag(this);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Same request as requestCall, but its reply goes to handleInitiateResponse. That handler
     * never opens the recommendations dialog, so calling a recommended partner cannot lead back to
     * another recommendation list.
     */
    private void requestReInitiate(String url, final String userId, final String imgUrl) {
        if (TextUtils.isEmpty(userId) || userId.equals("null")) {
            FirebaseCrashlytics.getInstance().recordException(new Exception( "Discovery Re-Initiate"));
            return;
        }
        String initiateUrl = url + "/" + userId;
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.GET, initiateUrl, null, response -> {
            handleInitiateResponse(userId, response);
        }, this::handleReInitiateError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", CHPreferenceManager.getInstance().getUserId());
                params.put("appversion", "5");
                params.put("platform", "8");
                return params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjReq.setTag(this);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Unlike requestCall, userId is appended without an empty or "null" check.
     */
    private void requestStatusCheck(String url, String userId) {
        // The reply goes to handleProfileResponse, which itself calls requestCall unless the
        // status is "1".
        String profileUrl = url + "/" + userId;
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.GET, profileUrl, null, response -> {
            handleProfileResponse(response);
        }, this::handleStatusCheckError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", CHPreferenceManager.getInstance().getUserId());
                params.put("appversion", "5");
                params.put("platform", "8");
                return params;
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjReq.setTag(this);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Set by the click handlers before any request is sent, and read right after to take the
     * target's user id and image URL.
     */
    private DiscoverInfo discoverInfo;
    private String responseStatus;
    private int messageCount;

    private View rootView;
    private CircleImageView countryImage;
    private RecyclerView countriesList;
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton discoverFab;
    private RecyclerView discoverList;
    private NoPartnerBean recommendedBean;
    private ArrayList<NoPartnerInfo> recommendedList;
    private RecyclerView partnerRecycler;
    private NoPartnerInfo selectedPartner;
    private ArrayList<NoPartnerInfo> partners;
    private FilterAdapter filterAdapter;
    private RecyclerView filtersList;
    private ProgressBar progressBar;
    private TextView emptyText;
    private PartnerAdapter partnerAdapter;

    /**
     * Stays null until the first loadDiscoverData call. After that it is non-null, which is what
     * keeps the observer from being added twice.
     */
    private LiveData<PagingData<Integer, DiscoverBean>> pagingData = null;
    private DiscoverViewModel viewModel;
    private RelativeLayout loadingLayout;

    private void hideCountries(String selectedCountry) {
        TextUtils.isEmpty(selectedCountry);
        countriesLayout.setVisibility(View.GONE);
    }

    private void observeFilters() {
        viewModel.getCountries().observe(getViewLifecycleOwner(), this::showCountryList);
    }


    private void loadDiscoverData() {
        progressBar.setVisibility(View.VISIBLE);
        // Observe only once; later calls just trigger the view model
        if (pagingData == null) {
            pagingData = viewModel.getDiscoverData();
            pagingData.observe(getViewLifecycleOwner(), this::onPagingDataChanged);
        } else {
            viewModel.getDiscoverData();
        }
    }


    /**
     * Lays the countries out as wrapping rows. Each selection goes to onCountrySelected.
     */
    private void showCountries(List<Country> countries) {
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(requireContext(), FlexDirection.ROW, FlexWrap.WRAP);
        countriesList.setLayoutManager(flexboxLayoutManager);
        CountryAdapter countryAdapter = new CountryAdapter(countries, this::onCountrySelected);
        countriesList.setAdapter(countryAdapter);
    }

    /**
     * Builds the horizontal filter chips from the same list whose first code onActivityCreated
     * sets as the default filter.
     */
    private void setupFilters() {
        LinearLayoutManager manager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
        filtersList.setLayoutManager(manager);
        filterAdapter = new FilterAdapter(DiscoveryFiltersUtil.INSTANCE.getDiscoveryFilters(getResources()), this::onFilterSelected);
        filtersList.setAdapter(filterAdapter);
    }

    /**
     * The adapter and the scroll listener both come from the view model, which loads further pages
     * as the two-column grid scrolls.
     */
    private void setupDiscoverGrid() {
        final GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        discoverList.setLayoutManager(manager);
        discoverList.setAdapter(viewModel.getAdapter(discoverListener));
        discoverList.addOnScrollListener(viewModel.getScrollListener(manager));
    }

    /**
     * Must run before every setup method in onCreateView, because they all dereference these
     * fields.
     */
    private void bindViews() {
        countryImage = rootView.findViewById(R.id.iv_country);
        countriesLayout = rootView.findViewById(R.id.ll_countries);
        countriesList = rootView.findViewById(R.id.rv_countries);
        discoverFab = rootView.findViewById(R.id.fab_discovery);
        progressBar = rootView.findViewById(R.id.progress);
        emptyText = rootView.findViewById(R.id.empty);
        discoverList = rootView.findViewById(R.id.rv_discover);
        filtersList = rootView.findViewById(R.id.rv_filters);
        refreshLayout = rootView.findViewById(R.id.discover_refresh);
        loadingLayout = rootView.findViewById(R.id.mLoadingProgress);
    }

    /**
     * Branches on the numeric status of the initiate reply. 1 shows the VIP dialog with the server
     * message, 2 shows recommended partners, and any other value opens the call screen with ids
     * and tokens from the reply. A missing key throws JSONException, which is printed, and no
     * screen opens.
     */
    private void handleCallResponse(String userId, JSONObject response) {
        // Saved before parsing because loadRecommendations reads this field rather than taking the
        // reply as an argument.
        responseJson = response;
        try {
            JSONObject jsonObj = new JSONObject(String.valueOf(response));
            // getInt then String.valueOf turns a numeric status such as 2 into "2", so the null
            // checks below always pass.
            String status = String.valueOf(jsonObj.getInt("status"));
            if (status != null && status.equalsIgnoreCase("1")) {
                showVipDialog(jsonObj.getString("message"));
            } else if (status != null && status.equalsIgnoreCase("2")) {
                // No partner available: offer recommended partners instead
                loadRecommendations();
            } else {
                // The caller's userId is passed along with the reply fields, so the call screen
                // gets the id the request was made for.
                CallNavigator.startCallScreen(
                        jsonObj.getString("receiverUid"),
                        jsonObj.getString("video_call_id"),
                        userId,
                        jsonObj.getString("name"),
                        jsonObj.getString("img"),
                        jsonObj.getString("channelId"),
                        jsonObj.getString("myToken"),
                        jsonObj.getString("otherUserToken")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only timeout, server and no-connection errors produce a toast. Other errors are silent, and
     * any exception raised here is swallowed by the empty catch.
     */
    private void handleCallError(VolleyError error) {
        try {
            // Throwable.toString gives just the class name when the error has no message, so these
            // equality checks match only message-less timeout and server errors. The no-connection
            // check uses contains and so also matches when a message is appended.
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") ||
                    error.toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(getActivity(), getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }

    }


    /**
     * Handles the reply to a call started from the recommendations dialog. Statuses 1 and 2 both
     * show the VIP dialog with the server message. Any other status opens the call screen exactly
     * as handleCallResponse does.
     */
    private void handleInitiateResponse(String userId, JSONObject response) {
        try {
            JSONObject jsonObj = new JSONObject(String.valueOf(response));
            String status = String.valueOf(jsonObj.getInt("status"));
            if (status != null && status.equalsIgnoreCase("1")) {
                showVipDialog(jsonObj.getString("message"));
            } else if (status != null && status.equalsIgnoreCase("2")) {
                showVipDialog(jsonObj.getString("message"));
            } else {
                CallNavigator.startCallScreen(
                        jsonObj.getString("receiverUid"),
                        jsonObj.getString("video_call_id"),
                        userId,
                        jsonObj.getString("name"),
                        jsonObj.getString("img"),
                        jsonObj.getString("channelId"),
                        jsonObj.getString("myToken"),
                        jsonObj.getString("otherUserToken")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleReInitiateError(VolleyError error) {
        try {
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") ||
                    error.toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(getActivity(), getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Hides the progress bar, then either shows the VIP dialog for status "1" or starts the
     * initiate-call request. The status is read as a string here, unlike the integer read in the
     * initiate handlers.
     */
    private void handleProfileResponse(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject jsonObj = new JSONObject(String.valueOf(response));
            responseMessage = jsonObj.getString("message");
            responseStatus = jsonObj.getString("status");
            if (responseStatus != null && responseStatus.equalsIgnoreCase("1")) {
                showVipDialog(responseMessage);
            } else {
                // Every field is read with getString or getInt, so a reply missing any of them,
                // even unused ones, ends in the catch and no call is started.
                String uid = jsonObj.getString("uid");
                String id = String.valueOf(jsonObj.getInt("userId"));
                String imgUrl = jsonObj.getString("imageUrl");
                String name = jsonObj.getString("name");
                String cometUid = jsonObj.getString("cometUid");
                // The id from the status reply, not discoverInfo, is the one sent to the initiate
                // request.
                requestCall(AppConstants.INITIATE_CALL_URL, id, imgUrl);
            }
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Same error-to-toast mapping as handleCallError, but it also hides the progress bar shown
     * while data loads.
     */
    private void handleStatusCheckError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") ||
                    error.toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(getActivity(), getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }


    }

    /**
     * Observer for the country list. A non-empty list builds the country chips, and an empty or
     * null list hides the whole country section.
     */
    private void showCountryList(List<Country> countries) {
        if (countries != null && !countries.isEmpty()) {
            countryImage.setVisibility(View.GONE);
            if (CHPreferenceManager.getInstance().getBoolean("KEY_COUNTRY_FILTER_SHOWN")) {
                discoverFab.setVisibility(View.GONE);
            } else {
                discoverFab.setVisibility(View.GONE);
            }
            showCountries(countries);
        } else {
            countryImage.setVisibility(View.GONE);
            countriesLayout.setVisibility(View.GONE);
            discoverFab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observeLoadingState();
        observeRefreshing();
        observeProgress();
        observeEmptyState();
        observeFilters();
        // Index 0 assumes the filter list is non-empty. It matches the first chip shown by
        // setupFilters.
        viewModel.setFilter(DiscoveryFiltersUtil.INSTANCE.getDiscoveryFilters(getResources()).get(0).getCode());
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
        } else {
            loadDiscoverData();
        }
    }

    /**
     * Hands each emitted paging snapshot back to the view model, which feeds the grid adapter it
     * created.
     */
    private void onPagingDataChanged(PagingData<Integer, DiscoverBean> pagingData) {
        viewModel.onDiscoverData(pagingData);
    }

    /**
     * Sets the country, reloads from the first page, and then collapses the country list.
     */
    private void onCountrySelected(final String countryCode) {
        viewModel.setCountry(countryCode);
        viewModel.refresh();
        hideCountries(countryCode);
    }

    /**
     * A new filter triggers a full refresh, so the grid restarts from its first page.
     */
    private void onFilterSelected(final String filter) {
        viewModel.setFilter(filter);
        viewModel.refresh();
    }

    private void setEmptyVisibility(Boolean isEmpty) {
        if (isEmpty) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    private void setRefreshing(Boolean isRefreshing) {
        refreshLayout.setRefreshing(false);
    }

    private void setLoadingVisibility(Boolean isLoading) {
        if (isLoading) {
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void hideProgress(Boolean isLoading) {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Flips the icon's selected state and toggles the country list. The first use records in
     * preferences that the filter has been shown, and later calls leave that flag alone.
     */
    private void toggleCountryFilter(View view) {
        view.setSelected(!view.isSelected());
        if (!CHPreferenceManager.getInstance().getBoolean("KEY_COUNTRY_FILTER_SHOWN")) {
            CHPreferenceManager.getInstance().putBoolean("KEY_COUNTRY_FILTER_SHOWN", true);
        }
        discoverFab.setVisibility(View.GONE);
        if (countriesLayout.getVisibility() == View.VISIBLE) {
            countriesLayout.setVisibility(View.GONE);
        } else {
            countriesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The refresh spinner is shown only when a refresh actually starts. With no network, or with a
     * load already running, it is cleared at once so it does not keep spinning.
     */
    private void onRefresh() {
        if (!isNetworkAvailable()) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
        } else {
            // Skipping the refresh while a load is in progress keeps two page loads from running
            // at the same time.
            if (viewModel.isLoading()) {
                refreshLayout.setRefreshing(false);
            } else {
                refreshLayout.setRefreshing(true);
                viewModel.refresh();
            }
        }
    }

    private void observeEmptyState() {
        viewModel.getEmptyState().observe(getViewLifecycleOwner(), this::setEmptyVisibility);
    }

    private void observeRefreshing() {
        viewModel.getRefreshState().observe(getViewLifecycleOwner(), this::setRefreshing);
    }

    private void observeLoadingState() {
        viewModel.getLoadingState().observe(getViewLifecycleOwner(), this::setLoadingVisibility);
    }

    private void observeProgress() {
        viewModel.getProgressState().observe(getViewLifecycleOwner(), this::hideProgress);
    }

    private void setupCountryClick() {
        countryImage.setOnClickListener(this::toggleCountryFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the fragment rather than its view, so the view model and its paging state
        // survive view recreation.
        viewModel = new ViewModelProvider(this).get(DiscoverViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.discover_fragment, container, false);
        // A new queue is created for each view. onDestroyView stops it, so requests cannot outlive
        // the view they update.
        requestQueue = Volley.newRequestQueue(getActivity());
        bindViews();
        setupCountryClick();
        setupRefresh();
        setupDiscoverGrid();
        setupFilters();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue is made with the view, so its requests and threads end with it.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    /**
     * Parses the stored reply off the main thread and shows the recommendations dialog when the
     * parse yields recommended partners. Any exception during setup is printed and nothing is
     * shown.
     */
    private void loadRecommendations() {
        try {
            RecommendationLoader recommendationLoader = new RecommendationLoader();
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting in the serial queue. The reply is passed as its JSON text.
            recommendationLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(responseJson));

        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class RecommendationLoader extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String jsonStr = params[0];
            final ObjectMapper mapper = new ObjectMapper();
            final JsonFactory jsonFactory = new JsonFactory();

            try {
                // JSON arrays become Java arrays, and unknown properties are ignored, so extra
                // server fields do not fail the mapping.
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                final JsonParser jsonParser = jsonFactory.createJsonParser(jsonStr);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // On a parse failure the exception is printed and recommendedBean keeps its
                // earlier value, which is null the first time.
                recommendedBean = mapper.readValue(jsonParser, NoPartnerBean.class);

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns the input text unchanged. The parsed result travels through the
            // recommendedBean field, not the return value.
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // recommendedList is filled before showNoPartnerDialog runs because that method
                // reads its size and hands it to the adapter.
                if (recommendedBean != null && recommendedBean.getRecommended() != null) {
                    recommendedList = new ArrayList<>(recommendedBean.getRecommended());
                    showNoPartnerDialog(recommendedBean.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Builds a new untitled dialog with a transparent background and a two-column partner grid. It
     * is stored in noPartnerDialog so the grid's call button can dismiss it before re-initiating.
     */
    public void showNoPartnerDialog(String msg) {
        noPartnerDialog = new Dialog(getActivity());
        noPartnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noPartnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        noPartnerDialog.setContentView(R.layout.no_video_partner_found_popup);
        // The dialog can only be closed by its close icon or by starting a call from the grid.
        noPartnerDialog.setCanceledOnTouchOutside(false);
        ImageView closePopup = (ImageView) noPartnerDialog.findViewById(R.id.close_popup);

        TextView noPartnerMsg = (TextView) noPartnerDialog.findViewById(R.id.no_video_msg);
        noPartnerMsg.setText(msg);
        partnerRecycler = (RecyclerView) noPartnerDialog.findViewById(R.id.partner_recyclerView);

        System.out.println("DiscoverFragment.NoVIdeoPartnerPopup         " + recommendedList + "     " + recommendedList.size());
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        partnerRecycler.setLayoutManager(layoutManager);
        partnerAdapter = new PartnerAdapter(getActivity(), R.layout.no_video_partner_found_layout, recommendedList);
        partnerRecycler.setAdapter(partnerAdapter);

        closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noPartnerDialog.dismiss();
            }
        });

        if (noPartnerDialog != null) {
            noPartnerDialog.show();
        }
    }

    /**
     * Shows recommended partners in the dialog grid. The avatar opens a profile screen, and the
     * call area dismisses the dialog and re-initiates a call to that partner.
     */
    private class PartnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int layoutRes;
        private Context context;

        /**
         * Stores the list in the fragment's partners field, which the click handlers and
         * getItemCount read. The latest adapter built therefore defines the list for all of them.
         */
        PartnerAdapter(Activity context, int layoutRes, ArrayList<NoPartnerInfo> partnerList) {
            partners = partnerList;
            this.layoutRes = layoutRes;
            this.context = context;
        }

        /**
         * Opens the profile screen for the tapped partner, or shows a no-internet toast. The view
         * argument is not used.
         */
        private void onItemClicked(int position, View view) {
            selectedPartner = partners.get(position);
            if (!isNetworkAvailable()) {
                Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                Intent i = new Intent(getActivity(), MyProfileActivity.class);
                i.putExtra("id", selectedPartner.getUserId());
                startActivity(i);
            }
        }

        @Override
        public int getItemCount() {
            return partners.size();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ChatPartnerViewHolder) {
                ChatPartnerViewHolder chatPartnerViewHolder = (ChatPartnerViewHolder) holder;
                // Binding also overwrites selectedPartner with each item bound. The click handlers
                // reassign it from their own position before they use it.
                NoPartnerInfo chatPartnersInfo = selectedPartner = partners.get(position);
                String url = "";
                String userId = "";
                try {
                    url = chatPartnersInfo.getImageUrl();
                    userId = chatPartnersInfo.getUserId();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (chatPartnersInfo.getImageUrl() != null) {
                        // The stored image URL is URL-decoded as UTF-8 before loading. For
                        // example, "%2F" becomes "/". A decoding failure is printed, and the
                        // avatar is left as it was.
                        url = URLDecoder.decode(selectedPartner.getImageUrl(), "UTF-8");
                        ImageLoader.loadImage(chatPartnerViewHolder.avatarImage, url);

                    } else {
                        chatPartnerViewHolder.avatarImage.setImageResource(R.drawable.guy_avatars);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                chatPartnerViewHolder.avatarImage.setTag(position);
                // position is captured when the row is bound, so a tap acts on the item that was
                // at that index at bind time.
                chatPartnerViewHolder.avatarImage.setOnClickListener(v -> onItemClicked(position, v));
                chatPartnerViewHolder.videoChatLayout.setTag(position);
                chatPartnerViewHolder.videoChatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedPartner = partners.get(position);

                        if (!isNetworkAvailable()) {
                            Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
                        } else {
                            if (noPartnerDialog != null) {
                                noPartnerDialog.dismiss();
                            }
                            // The dialog is dismissed first, so the reply can open the call screen
                            // or the VIP dialog without it underneath.
                            requestReInitiate(AppConstants.INITIATE_CALL_URL, selectedPartner.getUserId(), selectedPartner.getImageUrl());
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the partner row layout for every view type, because getItemViewType keeps
            // the default single type.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_video_partner_found_layout, parent, false);
            return new ChatPartnerViewHolder(v);
        }
    }

    /**
     * Caches the avatar and call-area views of one partner row, so onBindViewHolder does not look
     * them up again.
     */
    private class ChatPartnerViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatarImage;
        public LinearLayout videoChatLayout;

        ChatPartnerViewHolder(View v) {
            super(v);
            avatarImage = (ImageView) v.findViewById(R.id.chat_partner_img);
            videoChatLayout = (LinearLayout) v.findViewById(R.id.video_chat_lyt);

        }
    }

    /**
     * Shows the server message with options to buy VIP or coins. Both open GoProActivity with
     * plan_type "vip" or "coin" and then close the dialog. Touches outside the dialog do not
     * dismiss it.
     */
    public void showVipDialog(String msg) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.subscribe_pro_vip_popup);
        dialog.setCanceledOnTouchOutside(false);

        ImageView closePopup = (ImageView) dialog.findViewById(R.id.close_popup);
        TextView getCoinsText = (TextView) dialog.findViewById(R.id.get_coins);
        TextView sadText = (TextView) dialog.findViewById(R.id.sad_txt);
        LinearLayout becomeVipLayout = (LinearLayout) dialog.findViewById(R.id.become_vip);

        closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        becomeVipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), GoProActivity.class);
                i.putExtra("plan_type", "vip");
                startActivity(i);
                dialog.dismiss();
            }
        });

        getCoinsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), GoProActivity.class);
                i.putExtra("plan_type", "coin");
                startActivity(i);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
