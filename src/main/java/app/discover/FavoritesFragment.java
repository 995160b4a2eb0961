/*
 * Shows the signed-in user's favorites in a ListView that is fetched page by page with Volley GET
 * requests and parsed off the main thread by a Jackson-based AsyncTask. onCreateView binds the
 * views, builds the request queue and asks for page 1. A scroll listener asks for the next page
 * when the last row is visible and the loading flag is clear, and swipe-to-refresh starts again
 * from page 1. The page, loading, favorites and favoritesBean fields are shared by the request
 * callbacks, the parse task and the listener, so each fetch path sets page and loading before it
 * sends. A tap on a row opens a detail activity, a long press offers deletion, and a successful
 * DELETE reloads from page 1.
 */
package app.discover;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.CallNavigator;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.activities.MessageTypeActivity;
import com.quaribex.video.livechat.lite.model.FavoritesData.FavoritesBean;
import com.quaribex.video.livechat.lite.model.FavoritesData.FavoritesDatum;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.quaribex.video.livechat.lite.service.NotificationsServices;

import images.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConstants;

/**
 * Lists the user's favorites, loaded page by page from the server.
 */
public class FavoritesFragment extends BaseFragment {

    /**
     * Inflated in onCreateView; bindViews looks up every child view through it, so it must be set
     * before bindViews runs.
     */
    private View rootView;
    public String baseUrl = AppConstants.BASE_URL;
    /**
     * Reset to 5 together with page in every reload path; the request URL carries only the page
     * number.
     */
    private int pageSize = 5;
    private RequestQueue requestQueue;
    /**
     * The scroll listener fetches only while this is false. onPostExecute clears it only after a
     * page that has items, so it stays true while a request is in flight, and an empty page keeps
     * it true, which stops paging until the next reload.
     */
    private boolean loading = true;
    /**
     * 1-based page number sent as the page query parameter. Page 1 replaces the list and any
     * higher page is appended to it.
     */
    private int page = 1;
    private TextView emptyView;
    private ListView listView;
    private ProgressDialog progressDialog;
    private RelativeLayout loadingLayout;

    private ProgressBar progressBar;
    private FavoritesAdapter favoritesAdapter;
    /**
     * The FavoritesAdapter constructor points this at the list it is given. getCount, getItem,
     * getView and the row listeners read it, so it always follows the most recently built adapter.
     */
    private ArrayList<FavoritesDatum> adapterItems;
    /**
     * The list built up across pages. onPostExecute replaces it on page 1 and appends to it on
     * later pages.
     */
    ArrayList<FavoritesDatum> favorites;
    /**
     * doInBackground writes this on a worker thread and onPostExecute reads it on the main thread.
     * It is null after a parse failure.
     */
    private FavoritesBean favoritesBean;
    private FavoritesDatum selectedFavorite;
    private String selectedNotificationId;
    private String selectedFavoriteId;
    /**
     * Scratch fields for the row being bound or clicked. getView overwrites most of them for each
     * row it binds. The click handler copies them again from the clicked item before it builds its
     * Intent, so the last bound row's values do not leak into the Intent.
     */
    private String currentUserId, imageUrl, favoriteName, text, messageText, timeAt, userId, action, incomingId, favouriteId, messageType, unreadCount, agoraToken,
     channelId, videoCallId, duration, coins, balance;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Reset to 0 alongside page in every reload path.
     */
    private int offset = 0;
    /**
     * Built on the first call to addSupportHeader and reused afterwards, so its click wiring is
     * done only once.
     */
    private View headerView;

    /**
     * When the device is online, starts NotificationsServices with the notification id and the
     * notification URL as extras. When offline, it shows a toast instead. It runs after a row
     * opens its detail screen.
     */
    private void startNotificationService(String notificationId) {
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getActivity(), NotificationsServices.class);
            intent.putExtra("notificationid", notificationId);
            intent.putExtra("url", AppConstants.NOTIFICATION_URL);
            getActivity().startService(intent);
        }
    }

    /**
     * Called after each page that has items. The icon and the label of each header entry share one
     * listener, so a tap on either one opens the same screen.
     */
    private void addSupportHeader() {
        if (headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.layout_support_header, listView, false);
            ImageView ivPaymentIssues = headerView.findViewById(R.id.iv_payment_issues);
            ImageView ivSupport = headerView.findViewById(R.id.iv_support);
            TextView tvPaymentIssues = headerView.findViewById(R.id.tv_payment_issues);
            TextView tvSupport = headerView.findViewById(R.id.tv_support);

            View.OnClickListener paymentListener = v -> onPaymentIssuesClick(v);
            View.OnClickListener supportListener = v -> onSupportClick(v);

            ivPaymentIssues.setOnClickListener(paymentListener);
            tvPaymentIssues.setOnClickListener(paymentListener);
            ivSupport.setOnClickListener(supportListener);
            tvSupport.setOnClickListener(supportListener);
        }
        // Removing first is harmless while the header is not yet attached, and it stops repeated
        // calls from stacking duplicate headers.
        listView.removeHeaderView(headerView);
        listView.addHeaderView(headerView);
    }

    /**
     * Appends the current page number to the URL; for example, page 3 requests url + "?page=3". On
     * success, the raw JSON goes to the parse task. On failure, the indicators are hidden and a
     * toast may explain the error.
     */
    private void fetchFavorites(String url) {
        String requestUrl = url + "?page=" + page;
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(
                Request.Method.GET,
                requestUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response is turned back into text and parsed on a pool thread, so
                        // Jackson's mapping stays off the main thread. The list changes later in
                        // onPostExecute, which means the indicators below are hidden before the
                        // new rows appear.
                        FetchFavoritesTask fetchFavoritesTask = new FetchFavoritesTask();
                        fetchFavoritesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
                        // Any exception while hiding the indicators is swallowed, so the parse
                        // that has already started still runs.
                        try {
                            refreshLayout.setRefreshing(false);
                            loadingLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            loadingLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                        try {
                            // The error is classified by its toString text. Throwable.toString
                            // appends ": " and the message when there is one, so equals matches
                            // the timeout and server cases only when the error carries no message,
                            // while contains matches a connection error either way. Any other
                            // error hides the indicators and shows no toast.
                            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                                Toast.makeText(getActivity(), getString(R.string.server), Toast.LENGTH_LONG).show();
                            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                                Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // If building a toast throws, for example because getString needs an
                            // attached fragment, the only action left is closing the dialog.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }
        };
        // The timeout comes from AppConstants. DefaultRetryPolicy allows another attempt only
        // while its retry count, which is raised before the check, stays at or below the maximum,
        // so -1 means a timeout fails after the first attempt.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The fragment is the tag, so cancelAll(this) in onDestroyView drops this request.
        jsonObjReq.setTag(this);
        requestQueue.add(jsonObjReq);
    }

    /**
     * doInBackground maps the JSON into the shared favoritesBean field and returns the input text
     * unchanged. onPostExecute reads the field, not that return value.
     */
    private class FetchFavoritesTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String jsonString = params[0];
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();

            try {
                // JSON arrays with no declared type become Object[] instead of List. Unknown
                // properties are ignored, so extra server fields do not fail the mapping. Both
                // settings are applied before readValue, which is why they take effect.
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);

                JsonParser parser = factory.createJsonParser(jsonString);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false);
                // If parsing throws, favoritesBean is null, which makes onPostExecute throw, and that
                // exception is caught there.
                favoritesBean = mapper.readValue(parser, FavoritesBean.class);

            } catch (Exception e) {
                favoritesBean = null;
                e.printStackTrace();
            }
            // The text is passed through only because AsyncTask needs a result; nothing downstream
            // parses it again.
            return jsonString;
        }

        @Override
        protected void onPostExecute(String result) {
            // The two inner blocks are guarded separately, so a failure while merging the list
            // still lets the view-update block run, and it sees the same favoritesBean.
            try {
                try {

                    // Page 1 replaces the list and a later page is added to its end, only when the
                    // response holds at least one item, so an empty response leaves the previous
                    // favorites in place.
                    if (favoritesBean.getMessages() != null && favoritesBean.getMessages().size() != 0) {
                        if (page > 1) {
                            favorites.addAll(favoritesBean.getMessages());
                        } else {
                            favorites = new ArrayList<FavoritesDatum>(
                                    favoritesBean.getMessages());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The same check as the merge block, now deciding the views. It also throws,
                    // and is caught, when favoritesBean is null after a parse failure.
                    if (favoritesBean.getMessages() != null && favoritesBean.getMessages().size() != 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        addSupportHeader();

                        // The adapter is rebuilt from the whole list and reattached, which also
                        // resets the shared adapterItems field.
                        favoritesAdapter = new FavoritesAdapter(
                                getActivity(), R.layout.favorites_list_item,
                                favorites);
                        listView.setAdapter(favoritesAdapter);

                        // Only appended pages keep the list scrolled toward the new rows. After a
                        // page 1 load the adapter is freshly set and shows the top.
                        if (page > 1) {
                            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            scrollToLatest();
                        }

                        // Clearing the flag here happens after the adapter is attached, so the
                        // scroll listener's next end-of-list check can request the following page.
                        favoritesAdapter.notifyDataSetChanged();
                        // A page with items lets the end of the list ask for the next one.
                        loading = false;

                    } else if (page == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }
        }

        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Serves rows from the fragment's adapterItems field rather than a field of its own, so
     * whichever adapter was built last decides what every instance returns.
     */
    public class FavoritesAdapter extends BaseAdapter {
        int layoutResId;
        private final Activity activity;

        public FavoritesAdapter(Activity activity, int layoutResId,
                                ArrayList<FavoritesDatum> adapterItems) {
            this.activity = activity;
            this.layoutResId = layoutResId;
            FavoritesFragment.this.adapterItems = adapterItems;
        }

        public int getCount() {
            return adapterItems.size();
        }

        public Object getItem(int position) {
            return adapterItems.get(position);
        }

        /**
         * The position doubles as the row id; ids are not stable across reloads.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * On first use it inflates the row and caches its child views in a ViewHolder stored as
         * the view tag. Recycled views reuse that holder. It then copies the item into the
         * fragment's scratch fields and binds from them.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                try {
                    // Inflating with a null parent means the row root gets no layout params from
                    // the ListView.
                    convertView = inflater.inflate(layoutResId,
                            null);
                } catch (Exception e) {
                }

                viewHolder = new ViewHolder();

                viewHolder.parentLayout = convertView
                        .findViewById(R.id.parent_lyt);
                viewHolder.contactImageView = convertView
                        .findViewById(R.id.contactImage);
                viewHolder.receiversView = convertView
                        .findViewById(R.id.smReceivers);
                viewHolder.messageView = convertView
                        .findViewById(R.id.message);

                viewHolder.unreadCountView = convertView.findViewById(R.id.unreadSmsCount);
                viewHolder.createdAtView = convertView.findViewById(R.id.createdAtTime);
                viewHolder.attachmentIcon = convertView.findViewById(R.id.attachmentIcon);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The getters run in order inside one try. If one throws, the fields after it keep the
            // values from the previously bound row.
            selectedFavorite = adapterItems.get(position);
            try {
                favoriteName = selectedFavorite.getName();
                text = selectedFavorite.getText();
                messageText = selectedFavorite.getMessage();
                imageUrl = selectedFavorite.getImageUrl();
                timeAt = selectedFavorite.getTimeAt();
                userId = String.valueOf(selectedFavorite.getUserId());
                action = String.valueOf(selectedFavorite.getAction());
                favouriteId = String.valueOf(selectedFavorite.getFavouriteId());
                incomingId = String.valueOf(selectedFavorite.getIncomingId());
                messageType = String.valueOf(selectedFavorite.getType());
                unreadCount = String.valueOf(selectedFavorite.getUnreadCount());
                agoraToken = selectedFavorite.getToken();
                channelId = selectedFavorite.getChannelId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Read items use the normal typeface and unread items use bold, so the unread
                // state is visible in the list.
                if (selectedFavorite.getIsRead()) {
                    viewHolder.messageView
                            .setTypeface(Typeface.DEFAULT);
                } else {
                    viewHolder.messageView
                            .setTypeface(Typeface.DEFAULT_BOLD);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // messageType comes from String.valueOf, so it is never null; a null type becomes
            // "null" and takes the else branch. Type "6" rows show a blurred name and a blurred
            // bundled background instead of the remote photo.
            if (messageType.equalsIgnoreCase("6")) {
                if (favoriteName != null
                        && !favoriteName.equalsIgnoreCase("")) {

                    viewHolder.receiversView.setText(favoriteName);
                    CallNavigator.blurText(
                            viewHolder.receiversView,
                            BlurMaskFilter.Blur.NORMAL);
                }
                // The bundled image is decoded and blurred again each time such a row is bound.
                Bitmap blurredBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.caller_bg_image);

                blurredBitmap = CallNavigator.blurBitmap(
                        getActivity(), blurredBitmap);
                viewHolder.contactImageView
                        .setImageBitmap(blurredBitmap);

            } else {
                if (favoriteName != null
                        && !favoriteName.equalsIgnoreCase("")) {
                    viewHolder.receiversView.setText(favoriteName);
                    // A recycled view may still carry a type-6 blur. The software layer and the
                    // null mask filter undo that state; mask filters such as BlurMaskFilter are
                    // drawn only on software layers.
                    viewHolder.receiversView
                            .setLayerType(
                                    View.LAYER_TYPE_SOFTWARE, null);
                    viewHolder.receiversView.getPaint()
                            .setMaskFilter(null);

                }

                try {
                    if (imageUrl != null) {

                        // The stored URL is percent-encoded and is decoded as UTF-8 before
                        // loading; for example, "%2F" becomes "/".
                        String url = URLDecoder.decode(imageUrl,
                                "UTF-8");
                        ImageLoader.loadImage(viewHolder.contactImageView,
                                url);
                    } else {
                        viewHolder.contactImageView
                                .setImageResource(R.drawable.caller_bg_image);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Both branches show the view and set the text, so a null or empty text still leaves a
            // visible, empty message view.
            if (text != null
                    && !text.equalsIgnoreCase("")) {
                viewHolder.messageView.setVisibility(TextView.VISIBLE);
                viewHolder.messageView.setText(text);

            } else {
                viewHolder.messageView.setVisibility(TextView.VISIBLE);
                viewHolder.messageView.setText(text);

            }

            // The time string is shown as it arrives, and the view is hidden only when the string
            // is null.
            if (timeAt != null) {
                viewHolder.createdAtView.setVisibility(TextView.VISIBLE);
                viewHolder.createdAtView.setText(timeAt);
            } else {
                viewHolder.createdAtView.setVisibility(TextView.GONE);
            }

            // For example, a count of 3 becomes "3", which shows the badge and turns the time
            // green. "0" or an empty string hides the badge and turns the time grey.
            if (unreadCount != null && !unreadCount.equalsIgnoreCase("")
                    && !unreadCount.equalsIgnoreCase("0")) {
                viewHolder.unreadCountView.setVisibility(TextView.VISIBLE);
                viewHolder.unreadCountView.setText(unreadCount);
                viewHolder.createdAtView.setTextColor(getResources().getColor(
                        R.color.green));

            } else {

                viewHolder.createdAtView.setTextColor(getResources().getColor(
                        R.color.line_grey));
                viewHolder.unreadCountView.setVisibility(TextView.GONE);
            }

            // The listeners are set again on every bind, so a recycled view always acts on the
            // position it now shows. The item's id is handed to the delete dialog.
            convertView.setOnLongClickListener(v -> {
                selectedFavorite = adapterItems.get(position);
                selectedFavoriteId = String.valueOf(selectedFavorite.getId());
                showDeleteDialog(selectedFavoriteId);
                return true;
            });

            // When offline, it only shows a toast. When online, it copies the clicked item into
            // the scratch fields, overwriting whatever the last bound row left there, and passes
            // them as extras. The same id goes to the activity as "id" and to the notification
            // service.
            convertView.setOnClickListener(v -> {
                selectedFavorite = adapterItems.get(position);
                if (!isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.internet,
                            Toast.LENGTH_SHORT).show();
                } else {
                    selectedNotificationId = String.valueOf(selectedFavorite
                            .getId());
                    favoriteName = selectedFavorite.getName();
                    text = selectedFavorite.getText();
                    messageText = selectedFavorite.getMessage();
                    imageUrl = selectedFavorite.getImageUrl();
                    userId = String.valueOf(selectedFavorite.getUserId());
                    action = String.valueOf(selectedFavorite.getAction());
                    favouriteId = String.valueOf(selectedFavorite
                            .getFavouriteId());
                    incomingId = String.valueOf(selectedFavorite
                            .getIncomingId());
                    messageType = String.valueOf(selectedFavorite.getType());
                    agoraToken = selectedFavorite.getToken();
                    channelId = selectedFavorite.getChannelId();
                    videoCallId = String.valueOf(selectedFavorite.getVideoCallId());
                    duration = selectedFavorite.getDuration();
                    coins = selectedFavorite.getCoins();
                    balance = selectedFavorite.getBalance();


                    Intent in = new Intent(getActivity(),
                            MessageTypeActivity.class);
                    in.putExtra("fav_name", favoriteName);
                    in.putExtra("fav_info_txt", text);
                    in.putExtra("fav_msg_txt", messageText);
                    in.putExtra("fav_img_url", imageUrl);
                    in.putExtra("fav_user_id", userId);
                    in.putExtra("fav_action", action);
                    in.putExtra("fav_favourite_id", favouriteId);
                    in.putExtra("fav_incoming_id", incomingId);
                    in.putExtra("fav_msg_type", messageType);
                    in.putExtra("id", selectedNotificationId);
                    in.putExtra("fav_agora_token", agoraToken);
                    in.putExtra("fav_agora_channel_id", channelId);
                    in.putExtra("video_call_id", videoCallId);
                    in.putExtra("duration", duration);
                    in.putExtra("coins", coins);
                    in.putExtra("balance", balance);

                    startActivity(in);
                    // The service start checks the network again and, if the device is offline,
                    // only shows a toast.
                    startNotificationService(selectedNotificationId);

                }

            });

            return convertView;

        }

        /**
         * Holds the child views found when the row was inflated, so recycled rows skip
         * findViewById.
         */
        public class ViewHolder {
            ConstraintLayout parentLayout;
            CircleImageView contactImageView;
            TextView receiversView;
            TextView messageView;
            TextView unreadCountView;
            TextView createdAtView;
            ImageView attachmentIcon;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters. bindViews must run before any view is touched, and the queue must exist
     * before fetchFavorites adds to it. The listeners are attached after the first request, which
     * is harmless because the response is delivered later on the main thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_favorites, container,
                false);
        bindViews();

        currentUserId = CHPreferenceManager.getInstance().getUserId();

        try {
            // Both exceptions and errors are caught, so a failure here does not stop the rest of
            // view creation.
            requestQueue = Volley.newRequestQueue(getActivity());
        } catch (Exception | Error e) {
        }

        try {
            if (!isNetworkAvailable()) {
                Toast.makeText(getActivity(),
                        getString(R.string.internet),
                        Toast.LENGTH_LONG).show();
            } else {
                try {
                    // The dialog can be cancelled by the user. Otherwise, the response or error
                    // callback of the first fetch dismisses it.
                    progressDialog = new ProgressDialog(
                            getActivity());
                    progressDialog.setMessage(getResources().getString(
                            R.string.loading_your_request));
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                } catch (Exception e) {
                }

                // The paging state is reset so the request below asks for page 1 and the scroll
                // listener waits for its result.
                progressBar.setVisibility(View.GONE);
                page = 1;
                pageSize = 5;
                offset = 0;
                loading = true;
                fetchFavorites(baseUrl);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                try {
                    // The end is reached when the visible rows reach the total, header included;
                    // for example, first 10 plus 5 visible equals a total of 15. With an empty
                    // list this is 0 + 0 == 0, and loading being true is what prevents a fetch.
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount
                            && !loading) {
                        page++;
                        loadingLayout.setVisibility(View.VISIBLE);
                        fetchFavorites(baseUrl);
                        // Setting the flag right after sending is enough, because the response
                        // cannot arrive before this callback returns on the main thread.
                        loading = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Swipe-to-refresh reloads from page 1, so its response replaces the list instead of
        // appending to it.
        refreshLayout.setOnRefreshListener(
                () -> refreshFavorites()
        );

        return rootView;
    }

    /**
     * When offline, it stops the refresh spinner and shows a toast. When online, it resets paging
     * and fetches page 1, and the success callback stops the spinner.
     */
    private void refreshFavorites() {
        if (!isNetworkAvailable()) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.internet),
                    Toast.LENGTH_LONG).show();
        } else {
            refreshLayout.setRefreshing(true);
            page = 1;
            pageSize = 5;
            offset = 0;
            loading = true;
            fetchFavorites(baseUrl);
        }

    }

    /**
     * Posting waits until the ListView has laid out the newly set adapter. With 25 items it
     * selects position 15. It also hides the footer spinner that the scroll listener showed.
     */
    private void scrollToLatest() {
        // Schedule to run after the layout is complete
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(favoritesAdapter.getCount() - 10);
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue is made with the view, so its requests and threads end with it.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    /**
     * Must run after rootView is inflated. It fills every view field the callbacks use.
     */
    private void bindViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        listView = (ListView) rootView.findViewById(R.id.list_favorites);
        refreshLayout = rootView.findViewById(R.id.favorites_refresh);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.mLoadingProgress);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example after an offline onResume, and that exception is caught here.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(outputReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When online, it registers the receiver and resets paging, but it does not fetch. With
     * loading true, scroll paging waits until a response that has items clears it.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!isNetworkAvailable()) {
                Toast.makeText(getActivity(), getString(R.string.internet),
                        Toast.LENGTH_LONG).show();
            } else {
                // Only broadcasts with this action reach outputReceiver.
                final IntentFilter filter = new IntentFilter("app.QuariBex.Services");
                getActivity().registerReceiver(outputReceiver, filter);
                page = 1;
                pageSize = 5;
                offset = 0;
                loading = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a DELETE to url + "/" + favId; for example, "42" gives url + "/42". The headers, the
     * retry policy and the tag match fetchFavorites, so cancelAll(this) covers this request too.
     */
    public void deleteFavorite(String url, final String favId) {
        String deleteUrl = url + "/" + favId;
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(
                Request.Method.DELETE, deleteUrl, null, response -> {
            onDeleteSuccess(response);
        }, error -> {
            onDeleteError(error);

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");

                return headers;
            }

        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjReq.setTag(this);
        requestQueue.add(jsonObjReq);
    }

    /**
     * The response is wrapped in a new JSONObject, which makes JSONException the only checked
     * failure. onResume is called directly, so the receiver is registered again and paging is
     * reset before page 1 is fetched again.
     */
    private void onDeleteSuccess(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            new JSONObject(String.valueOf(response));
            progressBar.setVisibility(View.GONE);
            page = 1;
            pageSize = 5;
            offset = 0;
            loading = true;
            onResume();
            fetchFavorites(baseUrl);
        } catch (JSONException error) {
            error.getMessage();
            error.printStackTrace();
        }
    }

    /**
     * It hides the progress bar and sorts errors by their toString text, exactly as the fetch
     * error callback does.
     */
    private void onDeleteError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null
                    && (error.toString().equals("com.android.volley.TimeoutError") || error
                    .toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(getActivity(), getString(R.string.server), Toast.LENGTH_LONG)
                        .show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(getActivity(), getString(R.string.internet), Toast.LENGTH_LONG)
                        .show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The dialog has no title and a transparent background, and touches outside it do not close
     * it. Yes leads to onDeleteConfirmed and No only closes the dialog. The id passed in is the
     * favorite's id from the long-press handler.
     */
    public void showDeleteDialog(final String notificationId) {

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_popup);
        dialog.setCanceledOnTouchOutside(false);

        TextView title = (TextView) dialog.findViewById(R.id.popup_title);
        title.setText(getString(R.string.popup_msg_title));

        TextView textView = (TextView) dialog
                .findViewById(R.id.popup_txt);
        textView.setText(R.string.delete_fav_item_text);

        TextView yesButton = (TextView) dialog
                .findViewById(R.id.dialogButtonYes);
        yesButton.setText(R.string.yes);

        TextView noButton = (TextView) dialog
                .findViewById(R.id.dialogButtonNo);
        noButton.setText(R.string.no);

        yesButton.setOnClickListener(v -> onDeleteConfirmed(notificationId, dialog, v));
        noButton.setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.show();
    }

    /**
     * When online, it shows the progress bar and sends the DELETE to the notification URL. The
     * dialog closes in either case.
     */
    private void onDeleteConfirmed(String notificationId, Dialog dialog, View v) {
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            deleteFavorite(AppConstants.NOTIFICATION_URL, notificationId);
        }
        dialog.dismiss();

    }

    /**
     * Any exception from dismiss is caught and printed, so the No button never crashes the
     * fragment.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in onResume for the services action and unregistered in onPause. It reads the
     * output message and status extras when a bundle is present.
     */
    private final BroadcastReceiver outputReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String msg = bundle.getString("output_msg");
                    String status = bundle.getString("output_status");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Used by both the icon and the label of the payment-issues header entry.
     */
    private void onPaymentIssuesClick(View v) {
        CallNavigator.openPaymentIssues(requireContext());
    }

    /**
     * Used by both the icon and the label of the support header entry.
     */
    private void onSupportClick(View v) {
        CallNavigator.openSupport(requireContext());
    }

}
