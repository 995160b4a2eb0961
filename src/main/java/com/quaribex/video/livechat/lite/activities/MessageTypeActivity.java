/*
 * Shows a single message about another user, taken from intent extras, and turns the message type
 * (msgType) into buttons whose clicks send Volley requests. onCreate reads the extras, fills the
 * name, avatar and text, and picks which of the positive, negative and misc buttons to show. The
 * click handlers branch on msgType again to choose a request. Most response handlers then either
 * show a credits popup on status 1 or open the call screen through CallNavigator; a call start
 * that returns status 2 instead parses recommended partners off the main thread and lists them in
 * a two-column popup whose items can retry a call. Every request goes through one RequestQueue
 * with the same headers, and fields such as msgType, partnerBean, partnerItems and selectedPartner
 * carry state between these steps.
 */
package com.quaribex.video.livechat.lite.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.Logger;
import app.ui.CallNavigator;
import images.ImageLoader;
import config.ApiConstants;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerBean;
import com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerInfo;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageTypeActivity extends BaseActivity {

    private TextView nameText, genderText, locationText, negativeButton, requestText, messageView;
    private TextView positiveButton, miscButton;
    private ImageView avatarImage;
    private Dialog partnerDialog;
    /**
     * Overwritten on every row bind and every row click, so it holds whichever partner was touched
     * last; the click handlers fetch their own partner by index before using it.
     */
    private NoPartnerInfo selectedPartner;
    private RelativeLayout parentLayout;
    private RequestQueue requestQueue;
    /**
     * Filled from the intent extras in onCreate, except msgType, which handleProfileResponse
     * overwrites with the server's "type" so that later clicks follow the new type.
     */
    private String partnerName, imageUrl, messageText, infoText, userId, action, incomingId, msgType, favouriteId, videoCallId, duration, coins, balance;
    private String agoraToken, agoraChannelId, detailsMessage, detailsStatus;
    private Bundle extras;
    private LinearLayout actionLayout, positiveLayout, negativeLayout, miscLayout;
    private PartnerAdapter adapter;
    private RecyclerView partnerList;
    private JSONObject responseJson;
    private ProgressBar progressBar;
    /**
     * Assigned by the PartnerAdapter constructor; the adapter binds, counts and resolves clicks
     * against this list, not against recommendedPartners.
     */
    private ArrayList<NoPartnerInfo> partnerItems;
    /**
     * Written by RecommendationParseTask on a background thread and read in its onPostExecute on
     * the main thread. A failed parse leaves it unchanged: null, unless an earlier task had set
     * it.
     */
    private NoPartnerBean partnerBean;
    /**
     * Copied from partnerBean in onPostExecute before showNoPartnerPopup runs, because that method
     * hands this list to the adapter.
     */
    ArrayList<NoPartnerInfo> recommendedPartners;

    /**
     * Asks the server to start a call with otherUserId by sending a GET to url/otherUserId;
     * handleInitiateResponse decides what happens next. imgUrl plays no part in the request.
     */
    private void initiateCall(String url, String otherUserId, String imgUrl) {
        // Also rejects the literal text "null", which String.valueOf(null) or a JSON null turned
        // into a string produces. Such ids are logged to Crashlytics and no request is sent.
        if (TextUtils.isEmpty(otherUserId) || otherUserId.equals("null")) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("MessageType Initiate"));
            return;
        }
        // The id is appended as a path segment as given, so an id of "42" becomes url + "/42".
        String urlLink = url + "/" + otherUserId;
        // The anonymous subclass only overrides getHeaders. Each request in this class sends the
        // same headers: the JSON content type, the stored user id, and fixed appversion and
        // platform values.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlLink, null, response -> handleInitiateResponse(otherUserId, response), this::onInitiateError) {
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
        // With -1 as the retry count, Volley has no retry attempt left after the first send, so a
        // timeout reaches the error listener at once; the backoff multiplier then has no effect.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.RequestTimeout, -1, 1f));
        // Tagging with the activity lets every request sent from this screen be cancelled together
        // through the queue's cancelAll.
        jsObjRequest.setTag(this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Same request as initiateCall, but its response goes to handleReinitiateResponse. That
     * handler treats status 2 as a credits message, so a retry started from the recommendation
     * popup never opens that popup again.
     */
    private void reinitiateCall(String url, String otherUserId, String imgUrl) {
        if (TextUtils.isEmpty(otherUserId) || otherUserId.equals("null")) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("MessageType Re-Initiate"));
            return;
        }
        String urlLink = url + "/" + otherUserId;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlLink, null, response -> handleReinitiateResponse(otherUserId, response), this::onReinitiateError) {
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
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.RequestTimeout, -1, 1f));
        jsObjRequest.setTag(this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Sends a GET to url/incomingId. The misc button uses it for type 4, and handleStatusResponse
     * then chains into initiateCall.
     */
    private void fetchIncomingStatus(String url, String incomingId) {
        String urlLink = url + "/" + incomingId;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlLink, null, response -> handleStatusResponse(response), this::onStatusError) {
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
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.RequestTimeout, -1, 1f));
        jsObjRequest.setTag(this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Sends a GET to url/videoCallId. Both callers pass userId as this id, and
     * handleDetailsResponse may chain into initiateCall.
     */
    private void fetchCallDetails(String url, String videoCallId) {
        String urlLink = url + "/" + videoCallId;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlLink, null, response -> handleDetailsResponse(response), this::onDetailsError) {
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
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.RequestTimeout, -1, 1f));
        jsObjRequest.setTag(this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Popup offering a subscription. Unlike the request dialog, it can be dismissed by touching
     * outside it.
     */
    private void showCreditsPopup(String msg) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_popup);
        dialog.setCanceledOnTouchOutside(true);

        TextView text = dialog.findViewById(R.id.popup_txt);
        // A null or empty message leaves whatever text the alert_popup layout already holds.
        if (msg != null && !msg.equalsIgnoreCase("")) {
            text.setText(msg);
        }
        final TextView goProBtn = dialog.findViewById(R.id.dialogButtonYes);
        goProBtn.setText(getResources().getString(R.string.subscribe));
        final TextView laterBtn = dialog.findViewById(R.id.dialogButtonNo);
        laterBtn.setText(getResources().getString(R.string.later));
        // Subscribe opens GoProActivity and finishes this screen; Later only closes the popup.
        goProBtn.setOnClickListener(v -> onGoProClicked(dialog, v));
        laterBtn.setOnClickListener(v -> onLaterClicked(dialog, v));
        dialog.show();
    }

    /**
     * Sends a GET to url/friendId. The type 6 positive button uses it to reveal the sender, and
     * handleProfileResponse updates the screen.
     */
    private void fetchProfile(String url, String friendId) {
        String urlLink = url + "/" + friendId;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlLink, null, response -> handleProfileResponse(response), this::onProfileError) {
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
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.RequestTimeout, -1, 1f));
        jsObjRequest.setTag(this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Success listener for respondToRequest. The spinner is hidden first, so it goes away even
     * when parsing fails.
     */
    private void onRespondSuccess(JSONObject jsonObject) {
        try {
            progressBar.setVisibility(View.GONE);
            // Copies the response by way of its string form. getString("message") acts as a check:
            // if the field is missing, a JSONException skips onBackPressed and the screen stays
            // open.
            JSONObject object = new JSONObject(String.valueOf(jsonObject));
            String message = object.getString("message");
            onBackPressed();
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Picks a toast from the error's toString text: the server string for a timeout or server
     * error text, and the internet string for text containing NoConnectionError. Any other error
     * shows nothing. A null error falls to the else branch, where toString throws, and the catch
     * swallows it.
     */
    private void onRespondError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs when Yes is pressed in the accept/reject dialog. Without a network it shows a toast and
     * sends nothing, but the dialog is dismissed in both cases.
     */
    private void onRequestConfirmed(String friendId, String action, Dialog dialog, View v) {
        if (!isNetworkAvailable()) {
            Logger.toast.show(getResources().getString(R.string.internet));
        } else {
            // Hides the spinner that onPositiveClicked or onNegativeClicked showed before this
            // dialog opened. No spinner is shown while respondToRequest is in flight.
            progressBar.setVisibility(View.GONE);
            respondToRequest(ApiConstants.FriendRequest, friendId, action);
        }
        dialog.dismiss();
    }

    /**
     * Static so it captures only the dialog. An exception from dismiss, for example when the
     * window is already gone, is printed rather than thrown.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Success listener for sendFriendRequest. As in onRespondSuccess, a readable "message" field
     * closes the screen, and a JSONException keeps it open.
     */
    private void onFriendRequestSuccess(JSONObject jsonObject) {
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject object = new JSONObject(String.valueOf(jsonObject));
            String message = object.getString("message");
            onBackPressed();
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Branches on the numeric status: 1 shows the server's message in the credits popup, 2 starts
     * parsing recommendations, and any other value reads the call fields and opens the call
     * screen.
     */
    private void handleInitiateResponse(String otherUserId, JSONObject response) {
        // Keeps the last raw response in a field; only this handler writes it.
        responseJson = response;
        try {
            JSONObject object = new JSONObject(String.valueOf(response));
            // getInt throws if status is absent or not numeric. The JSONException is caught below,
            // so nothing happens on screen.
            String status = String.valueOf(object.getInt("status"));
            if (status != null && status.equalsIgnoreCase("1")) {
                String coinMsg = object.getString("message");
                showCreditsPopup(coinMsg);
            } else if (status != null && status.equalsIgnoreCase("2")) {
                String noFriendMsg = object.getString("message");
                // No partner available: parse the recommended partners and offer them instead
                try {
                    // The whole response string goes to the task, which maps it to NoPartnerBean
                    // on a pool thread rather than on the main thread.
                    @SuppressLint("StaticFieldLeak") RecommendationParseTask recommendationParseTask = new RecommendationParseTask();
                    recommendationParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
                } catch (Exception e) {
                    e.getMessage();
                    e.printStackTrace();
                }
            } else {
                // Every field is read with getString before startCallScreen runs. If any one is
                // missing, the JSONException skips the call screen entirely.
                String receiverUid = object.getString("receiverUid");
                String videoCallId = object.getString("video_call_id");
                String name = object.getString("name");
                String imgUrl = object.getString("img");
                String channelId = object.getString("channelId");
                String myToken = object.getString("myToken");
                String otherUserToken = object.getString("otherUserToken");
                // otherUserId is the id this screen asked for, and receiverUid is the receiver id
                // the server returned; both are passed on.
                CallNavigator.startCallScreen(receiverUid, videoCallId, otherUserId, name, imgUrl, channelId, myToken, otherUserToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Error listener for initiateCall. It maps the error text to a toast as onRespondError does,
     * but leaves the spinner untouched.
     */
    private void onInitiateError(VolleyError error) {
        try {
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Error listener for sendFriendRequest. It hides the spinner and then maps the error text to a
     * toast.
     */
    private void onFriendRequestError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the response to a call retried from the recommendation popup. Status 1 and 2 both
     * show the server's message in the credits popup; any other status opens the call screen with
     * the same fields as handleInitiateResponse.
     */
    private void handleReinitiateResponse(String otherUserId, JSONObject response) {
        try {
            JSONObject object = new JSONObject(String.valueOf(response));
            String status = String.valueOf(object.getInt("status"));
            if (status != null && status.equalsIgnoreCase("1")) {
                String coinMsg = object.getString("message");
                showCreditsPopup(coinMsg);
            } else if (status != null && status.equalsIgnoreCase("2")) {
                String coinMsg = object.getString("message");
                showCreditsPopup(coinMsg);
            } else {
                String receiverUid = object.getString("receiverUid");
                String videoCallId = object.getString("video_call_id");
                String name = object.getString("name");
                String imgUrl = object.getString("img");
                String channelId = object.getString("channelId");
                String myToken = object.getString("myToken");
                String otherUserToken = object.getString("otherUserToken");
                CallNavigator.startCallScreen(receiverUid, videoCallId, otherUserId, name, imgUrl, channelId, myToken, otherUserToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Error listener for reinitiateCall. It maps the error text to a toast and does not touch the
     * spinner.
     */
    private void onReinitiateError(VolleyError error) {
        try {
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads status with getString, which returns numbers as text, so a numeric 1 still matches
     * "1".
     */
    private void handleStatusResponse(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject object = new JSONObject(String.valueOf(response));
            String message = object.getString("message");
            String status = object.getString("status");
            if (status != null && status.equalsIgnoreCase("1")) {
                showCreditsPopup(message);
            } else {
                // All five fields must be present for initiateCall to run, although only userId
                // and imageUrl are passed on. For example, {"status":"0","userId":"42",...} leads
                // to a call request to FavouritePartnerCall/42.
                String toId = object.getString("uid");
                String toUid = object.getString("userId");
                String imgUrl = object.getString("imageUrl");
                String name = object.getString("name");
                String cometId = object.getString("cometUid");
                initiateCall(ApiConstants.FavouritePartnerCall, toUid, imgUrl);
            }
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Error listener for fetchIncomingStatus. It hides the spinner and then maps the error text to
     * a toast.
     */
    private void onStatusError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Like handleStatusResponse, except that message and status are kept in fields and userId is
     * read as an integer.
     */
    private void handleDetailsResponse(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject object = new JSONObject(String.valueOf(response));
            detailsMessage = object.getString("message");
            detailsStatus = object.getString("status");
            if (detailsStatus != null && detailsStatus.equalsIgnoreCase("1")) {
                showCreditsPopup(detailsMessage);
            } else {
                String toId = object.getString("uid");
                // getInt followed by String.valueOf turns a numeric 42 into "42". It also accepts
                // a numeric string, but a non-numeric value throws and cancels the call.
                String toUid = String.valueOf(object.getInt("userId"));
                String imgUrl = object.getString("imageUrl");
                String name = object.getString("name");
                String cometId = object.getString("cometUid");
                initiateCall(ApiConstants.FavouritePartnerCall, toUid, imgUrl);
            }
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Error listener for fetchCallDetails. It hides the spinner and then maps the error text to a
     * toast.
     */
    private void onDetailsError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Dismisses the dialog before starting GoProActivity and finishing, so the dialog is not left
     * attached to a finishing activity.
     */
    private void onGoProClicked(Dialog dialog, View v) {
        dialog.dismiss();
        Intent intent = new Intent(this, GoProActivity.class);
        startActivity(intent);
        finish();
    }

    private static void onLaterClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Applies the reveal result. msgType is set from the response's "type" before the status
     * check, so it changes even when the credits popup is shown. Later positive and avatar clicks
     * then branch on the new value; a returned type of 1, for example, sends the next positive
     * click through the coin check.
     */
    private void handleProfileResponse(JSONObject response) {
        progressBar.setVisibility(View.GONE);
        try {
            JSONObject object = new JSONObject(String.valueOf(response));
            String status = String.valueOf(object.getInt("status"));
            msgType = String.valueOf(object.getInt("type"));
            if (status != null && status.equalsIgnoreCase("1")) {
                String coinMsg = getString(R.string.credit_to_view_profile);
                showCreditsPopup(coinMsg);
            } else {
                String name = object.getString("name");
                String imgUrl = object.getString("imageUrl");
                nameText.setText(name);
                // Undoes the blur that onCreate applied for type 6. A software layer is used
                // because blur mask filters are drawn only on that layer type, and the filter is
                // cleared so the name shows plainly.
                nameText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                nameText.getPaint().setMaskFilter(null);
                try {
                    if (imgUrl != null) {
                        // Decodes a percent-encoded URL before loading it; for example "a%20b+c"
                        // becomes "a b c". A decode failure is printed and the avatar stays as it
                        // was.
                        String avatarUrl = URLDecoder.decode(imgUrl, "UTF-8");
                        ImageLoader.loadImage(avatarImage, avatarUrl);
                    } else {
                        avatarImage.setImageResource(R.drawable.caller_bg_image);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After the reveal, the screen shows a single video call button, whatever buttons
                // the old type had shown.
                positiveLayout.setVisibility(View.VISIBLE);
                negativeLayout.setVisibility(View.GONE);
                miscLayout.setVisibility(View.GONE);
                positiveButton.setText(R.string.btn_video_call);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Error listener for fetchProfile. It maps the error text to a toast and leaves the spinner
     * visible.
     */
    private void onProfileError(VolleyError error) {
        try {
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An inner, non-static task, so it holds the activity and writes partnerBean and
     * recommendedPartners directly. It returns its input string unchanged.
     */
    @SuppressLint("StaticFieldLeak")
    private class RecommendationParseTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String jsonStr = params[0];
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser parser;
            try {
                // With this feature, JSON arrays that map to untyped targets become Java arrays
                // rather than lists.
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                parser = factory.createJsonParser(jsonStr);
                // Unknown properties are ignored, so extra server fields do not fail the mapping.
                // Both settings are made before readValue, which is the only call they affect.
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                partnerBean = mapper.readValue(parser, NoPartnerBean.class);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The parse result travels through the partnerBean field, not through the return
            // value.
            return jsonStr;
        }

        @Override
        protected void onPostExecute(final String jsonStr) {
            try {
                // The popup opens only when a bean was parsed and it carries a recommended list.
                // Otherwise the status 2 response shows nothing.
                if (partnerBean != null) {
                    if (partnerBean.getRecommended() != null) {
                        // A new ArrayList copy, so the adapter's list is not the bean's own
                        // collection.
                        recommendedPartners = new ArrayList<>(partnerBean.getRecommended());
                        showNoPartnerPopup(partnerBean.getMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(jsonStr);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Opens the sender's profile except while the type is 6, which keeps the sender hidden until
     * the reveal changes msgType.
     */
    private void onAvatarClicked(View v) {
        if (!isNetworkAvailable()) {
            Logger.toast.show(getResources().getString(R.string.internet));
        } else {
            if (!msgType.equals("6")) {
                CallNavigator.openProfile(this, partnerName, null, null, null, null, userId);
            }
        }
    }

    /**
     * Shows the spinner before branching. Response handlers, their error listeners or onResume
     * hide it again, but a type that matches no branch leaves it visible.
     */
    private void onPositiveClicked(View v) {
        if (!isNetworkAvailable()) {
            Logger.toast.show(getResources().getString(R.string.internet));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            if (msgType.equals("2")) {
                showRequestDialog(userId, "accept");
            } else {
                if (msgType.equals("6")) {
                    fetchProfile(ApiConstants.LearnMisc, userId);
                } else if (msgType.equals("5") || msgType.equals("4") || msgType.equals("1")) {
                    // Checks the stored coin balance before a video call. An empty preference
                    // counts as 0, so "" gives 0, which is below VIDEO_CALL_MIN_COINS and opens
                    // the insufficient coins screen instead of calling.
                    String coins = CHPreferenceManager.getInstance().getString("coin");
                    Integer coin = Integer.parseInt(coins.isEmpty() ? "0" : coins);
                    String vip = CHPreferenceManager.getInstance().getString("vip");
                    if (coin < QuariBexApplication.VIDEO_CALL_MIN_COINS) {
                        CallNavigator.showInsufficientCoins(this, coin, "video");
                    } else {
                        initiateCall(ApiConstants.FavouritePartnerCall, userId, imageUrl);
                    }
                } else if (msgType.equals("3")) {
                    sendFriendRequest(ApiConstants.FriendRequest, userId);
                } else if (msgType.equals("7")) {
                    // Type 7 fetches call details using userId as the path id;
                    // handleDetailsResponse then decides between the credits popup and a new call.
                    fetchCallDetails(ApiConstants.CancelledCall, userId);
                }
            }
        }
    }

    /**
     * For type 2 it opens the reject confirmation; for any other type it leaves the screen through
     * onBackPressed.
     */
    private void onNegativeClicked(View v) {
        if (!isNetworkAvailable()) {
            Logger.toast.show(getResources().getString(R.string.internet));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            if (msgType.equals("2")) {
                showRequestDialog(userId, "reject");
            } else {
                onBackPressed();
            }
        }
    }

    /**
     * Only types 1 and 4 trigger a request here; any other type shows the spinner and sends
     * nothing.
     */
    private void onMiscClicked(View v) {
        if (!isNetworkAvailable()) {
            Logger.toast.show(getResources().getString(R.string.internet));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            if (msgType.equals("1")) {
                fetchCallDetails(ApiConstants.CancelledCall, userId);
            } else if (msgType.equals("4")) {
                fetchIncomingStatus(ApiConstants.MakeCall, incomingId);
            }
        }
    }

    /**
     * Opens the profile with empty strings for the middle fields. In onCreate this listener is set
     * and then replaced by onAvatarClicked.
     */
    private void onPartnerImageClicked(View view) {
        CallNavigator.openProfile(this, partnerName, "", "", "", imageUrl, userId);
    }

    private void setupListeners() {
        avatarImage.setOnClickListener(this::onPartnerImageClicked);
    }

    /**
     * Sets up in this order: request queue, extras, views, name and avatar, info text, then either
     * the message text or the button set for msgType, and finally the click listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_type);
        try {
            // A failure here is swallowed and leaves requestQueue null, so any later request call
            // would throw.
            requestQueue = Volley.newRequestQueue(this);
        } catch (Exception | Error ignored) {
        }
        try {
            // Missing extras leave every string field null. A null msgType then makes the type
            // checks below throw, and their catch blocks skip that setup.
            extras = getIntent().getExtras();
            if (extras != null) {
                partnerName = extras.getString("fav_name");
                infoText = extras.getString("fav_info_txt");
                messageText = extras.getString("fav_msg_txt");
                imageUrl = extras.getString("fav_img_url");
                userId = extras.getString("fav_user_id");
                action = extras.getString("fav_action");
                favouriteId = extras.getString("fav_favourite_id");
                incomingId = extras.getString("fav_incoming_id");
                msgType = extras.getString("fav_msg_type");
                agoraToken = extras.getString("fav_agora_token");
                agoraChannelId = extras.getString("fav_agora_channel_id");
                videoCallId = extras.getString("video_call_id");
                duration = extras.getString("duration");
                coins = extras.getString("coins");
                balance = extras.getString("balance");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        parentLayout = findViewById(R.id.parent);
        avatarImage = findViewById(R.id.msg_img);
        nameText = findViewById(R.id.msg_name);
        genderText = findViewById(R.id.msg_gender);
        locationText = findViewById(R.id.msg_location);
        requestText = findViewById(R.id.request_txt);
        messageView = findViewById(R.id.msg_txt);
        actionLayout = findViewById(R.id.action_btn_lyt);
        positiveLayout = findViewById(R.id.positive_lyt);
        positiveButton = findViewById(R.id.positive_action);
        negativeLayout = findViewById(R.id.negative_lyt);
        negativeButton = findViewById(R.id.negative_action);
        miscLayout = findViewById(R.id.misc_lyt);
        miscButton = findViewById(R.id.misc_action);
        progressBar = findViewById(R.id.progress);
        // Its avatar listener lasts only until onCreate sets onAvatarClicked, because a View keeps
        // a single click listener.
        setupListeners();
        try {
            // Type 6 hides the sender: blurred name and a blurred placeholder image
            if (msgType.equalsIgnoreCase("6")) {
                if (partnerName != null && !partnerName.equalsIgnoreCase("")) {
                    nameText.setText(partnerName);
                    CallNavigator.blurText(nameText, BlurMaskFilter.Blur.NORMAL);
                }
                // For type 6 the avatar is a blurred copy of the bundled placeholder, never the
                // sender's imageUrl.
                Bitmap bitmap = CallNavigator.blurBitmap(this, BitmapFactory.decodeResource(getResources(), R.drawable.caller_bg_image));
                avatarImage.setImageBitmap(bitmap);
            } else {
                if (partnerName != null && !partnerName.equalsIgnoreCase("")) {
                    nameText.setText(partnerName);
                    nameText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    nameText.getPaint().setMaskFilter(null);
                }
                try {
                    // An empty or missing URL falls back to the bundled placeholder image.
                    if (imageUrl != null && !imageUrl.equalsIgnoreCase("") ) {
                        String avatarUrl = URLDecoder.decode(imageUrl, "UTF-8");
                        ImageLoader.loadImage(avatarImage, avatarUrl);
                    } else {
                        avatarImage.setImageResource(R.drawable.caller_bg_image);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The info line is shown only when the fav_info_txt extra is non-empty; otherwise its view
        // is removed from the layout.
        try {
            if (infoText != null && !infoText.equalsIgnoreCase("")) {
                requestText.setVisibility(View.VISIBLE);
                requestText.setText(infoText);
            } else {
                requestText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Non-empty message text turns the screen into a read-only message: the action buttons
            // are hidden and the type's button setup below is skipped.
            if (messageText != null && !messageText.equalsIgnoreCase("")) {
                actionLayout.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                // Type 8 replaces the received text with the call summary. For example, duration
                // "02:15", coins "20" and balance "80" give "Call duration: 02:15, Coins used: 20,
                // Coins balance: 80".
                if (msgType.equals("8")) {
                    messageText = String.format("Call duration: %s, Coins used: %s, Coins balance: %s", duration, coins, balance);
                }
                messageView.setText(messageText);
            } else {
                messageView.setVisibility(View.GONE);
                // Each known type sets the visibility and label of the three buttons. Types with
                // no branch keep the layout's defaults, and the misc layout is hidden in every
                // branch.
                if (msgType != null) {
                    if (msgType.equals("2")) {
                        positiveLayout.setVisibility(View.VISIBLE);
                        positiveButton.setText(R.string.btn_accept);
                        negativeLayout.setVisibility(View.VISIBLE);
                        negativeButton.setText(R.string.btn_dismiss);
                        miscLayout.setVisibility(View.GONE);
                    } else if (msgType.equals("1")) {
                        positiveLayout.setVisibility(View.VISIBLE);
                        negativeLayout.setVisibility(View.GONE);
                        miscLayout.setVisibility(View.GONE);
                        positiveButton.setText(R.string.btn_video_call);
                    } else if (msgType.equals("4")) {
                        positiveLayout.setVisibility(View.VISIBLE);
                        negativeLayout.setVisibility(View.GONE);
                        miscLayout.setVisibility(View.GONE);
                        positiveButton.setText(R.string.btn_video_call);
                    } else if (msgType.equals("7")) {
                        positiveLayout.setVisibility(View.VISIBLE);
                        positiveButton.setText(R.string.btn_video_call);
                        negativeLayout.setVisibility(View.VISIBLE);
                        negativeButton.setText(R.string.btn_dismiss);
                        miscLayout.setVisibility(View.GONE);
                    } else if (msgType.equals("6")) {
                        positiveLayout.setVisibility(View.VISIBLE);
                        positiveButton.setText(R.string.btn_find_who);
                        negativeLayout.setVisibility(View.VISIBLE);
                        negativeButton.setText(R.string.btn_dismiss);
                        miscLayout.setVisibility(View.GONE);
                    } else if (msgType.equals("5")) {
                        positiveLayout.setVisibility(View.VISIBLE);
                        positiveButton.setText(R.string.btn_video_call);
                        negativeLayout.setVisibility(View.VISIBLE);
                        negativeButton.setText(R.string.btn_dismiss);
                        miscLayout.setVisibility(View.GONE);
                    } else if (msgType.equals("3")) {
                        positiveLayout.setVisibility(View.VISIBLE);
                        positiveButton.setText(R.string.btn_send_request);
                        negativeLayout.setVisibility(View.VISIBLE);
                        negativeButton.setText(R.string.btn_dismiss);
                        miscLayout.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These listeners are attached after the type setup. The avatar one replaces
        // onPartnerImageClicked.
        avatarImage.setOnClickListener(this::onAvatarClicked);
        positiveLayout.setOnClickListener(this::onPositiveClicked);
        negativeLayout.setOnClickListener(this::onNegativeClicked);
        miscLayout.setOnClickListener(this::onMiscClicked);
    }

    /**
     * Hides the spinner whenever the screen returns to the front, for example after the profile or
     * payment screen closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a POST with no body. The action and id travel as query parameters appended as given,
     * so "accept" and "42" become url + "?user_action=accept&friend_id=42".
     */
    public void respondToRequest(String url, final String friendId, final String action) {
        String urlLink = url + "?user_action=" + action + "&friend_id=" + friendId;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, urlLink, null, response -> onRespondSuccess(response), this::onRespondError) {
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
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.RequestTimeout, -1, 1f));
        jsObjRequest.setTag(this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Confirmation dialog for accepting or rejecting a request. Touching outside does not close
     * it; any action other than "accept" shows the reject text.
     */
    public void showRequestDialog(final String friendId, String action) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_popup);
        dialog.setCanceledOnTouchOutside(false);

        TextView text = dialog.findViewById(R.id.popup_txt);
        if (action != null && action.equalsIgnoreCase("accept")) {
            text.setText(getResources().getString(R.string.accept_req_alert));
        } else {
            text.setText(getResources().getString(R.string.reject_req_alert));
        }
        final TextView yesBtn = dialog.findViewById(R.id.dialogButtonYes);
        yesBtn.setText(getResources().getString(R.string.yes));
        final TextView noBtn = dialog.findViewById(R.id.dialogButtonNo);
        noBtn.setText(getResources().getString(R.string.no));
        // Yes sends the response through onRequestConfirmed, and No just closes the dialog.
        yesBtn.setOnClickListener(v -> onRequestConfirmed(friendId, action, dialog, v));
        noBtn.setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.show();
    }

    /**
     * Sends a GET to url?friend_id=friendId; its success handler closes the screen.
     */
    public void sendFriendRequest(String  url, final String friendId) {
        String urlLink = url + "?friend_id=" + friendId;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlLink, null, response -> onFriendRequestSuccess(response), this::onFriendRequestError) {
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
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.RequestTimeout, -1, 1f));
        jsObjRequest.setTag(this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Builds the recommendation popup each time it is called. It must run after
     * recommendedPartners is set, because the adapter is built from that list.
     */
    public void showNoPartnerPopup(String msg) {
        partnerDialog = new Dialog(this);
        partnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        partnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        partnerDialog.setContentView(R.layout.no_video_partner_found_popup);
        partnerDialog.setCanceledOnTouchOutside(false);
        ImageView closeIcon = partnerDialog.findViewById(R.id.close_popup);
        TextView noMessageText = partnerDialog.findViewById(R.id.no_video_msg);
        noMessageText.setText(msg);
        partnerList = partnerDialog.findViewById(R.id.partner_recyclerView);
        partnerList.setHasFixedSize(true);
        // Two columns, so the partners fill the grid in rows of two.
        partnerList.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new PartnerAdapter(this, R.layout.no_video_partner_found_layout,
                recommendedPartners);
        partnerList.setAdapter(adapter);
        closeIcon.setOnClickListener(this::dismissPartnerPopup);
        if (partnerDialog != null) {
            partnerDialog.show();
        }
    }

    /**
     * Close icon handler; the partnerDialog field always holds the latest popup.
     */
    private void dismissPartnerPopup(View v) {
        partnerDialog.dismiss();
    }

    /**
     * Holds the avatar and the video chat area of one recommendation row; both are looked up once
     * when the row view is created.
     */
    private class PartnerViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public LinearLayout videoChatLayout;

        PartnerViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.chat_partner_img);
            videoChatLayout = itemView.findViewById(R.id.video_chat_lyt);
        }
    }

    /**
     * Adapter for the recommendation grid. It works on the outer partnerItems list and calls the
     * activity's network check, profile launch and reinitiateCall.
     */
    private class PartnerAdapter extends RecyclerView.Adapter<PartnerViewHolder> {

        int layoutId;
        private final Context context;

        PartnerAdapter(Activity activity, int resource,
             ArrayList<NoPartnerInfo> partners
        ) {
            // The list is stored in the activity field rather than in the adapter, so binding,
            // counting and clicks all read partnerItems.
            partnerItems = partners;
            layoutId = resource;
            this.context = activity;
        }

        @Override
        public PartnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Always inflates the partner row layout, whatever resource id was given to the
            // constructor.
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_video_partner_found_layout, parent, false);
            return new PartnerViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(PartnerViewHolder viewHolder, final int position) {
            selectedPartner = partnerItems.get(position);
            try {
                selectedPartner.getImageUrl();
                selectedPartner.getUserId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A row without an image URL shows the bundled avatar drawable; otherwise the
                // decoded URL is loaded.
                if (selectedPartner.getImageUrl() != null) {
                    String avatarUrl = URLDecoder.decode(selectedPartner.getImageUrl(), "UTF-8");
                    ImageLoader.loadImage(viewHolder.avatar, avatarUrl);
                } else {
                    viewHolder.avatar.setImageResource(R.drawable.guy_avatars);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            viewHolder.avatar.setTag(position);
            // Each lambda captures the bound position and reads the partner again from
            // partnerItems when clicked, so the shared selectedPartner value at bind time does not
            // matter.
            viewHolder.avatar.setOnClickListener(v->onProfileClicked(position, v));
            viewHolder.videoChatLayout.setTag(position);
            viewHolder.videoChatLayout.setOnClickListener(v -> onVideoChatClicked(position, v));
        }

        @Override
        public int getItemCount() {
            // Reads the activity's list, so the grid's size follows partnerItems.
            return partnerItems.size();
        }

        /**
         * Opens MyProfileActivity with the partner's userId passed as the "id" extra; without a
         * network it shows a long toast instead.
         */
        private void onProfileClicked(int index, View v) {
            selectedPartner = partnerItems.get(index);
            if (!isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(),getString(R.string.internet),Toast.LENGTH_LONG).show();
            } else {
                Intent myProfileIntent = new Intent(MessageTypeActivity.this, MyProfileActivity.class);
                myProfileIntent.putExtra("id", selectedPartner.getUserId());
                startActivity(myProfileIntent);
            }
        }

        /**
         * Closes the popup before sending the retry, so a status 1 or 2 reply shows its credits
         * popup without the recommendation popup open underneath.
         */
        private void onVideoChatClicked(int index, View v) {
            selectedPartner = partnerItems.get(index);
            if (!isNetworkAvailable()) {
                Logger.toast.show(getResources().getString(R.string.internet));
            } else {
                if (partnerDialog != null) {
                    partnerDialog.dismiss();
                }
                reinitiateCall(ApiConstants.FavouritePartnerCall, selectedPartner.getUserId(), selectedPartner.getImageUrl());
            }
        }
    }
}
