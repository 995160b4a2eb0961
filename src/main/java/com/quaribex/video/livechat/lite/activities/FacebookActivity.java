/*
 * Signs a user in through the Facebook SDK, then registers that login with the app's own server.
 * onCreate gathers device details (IP address, model, OS name, Android ID, stored tokens), shows a
 * spinner and starts the Facebook login, whose result arrives through onActivityResult into the
 * registered callback. On success a Graph request reads the profile, and sendLoginRequest posts it
 * with the device details to the social-login URL. LoginParseTask parses the JSON reply off the
 * main thread into loginBean, then stores the token and profile in preferences and lets
 * redirectByType pick the next screen. Every failure path shows a message and finishes the
 * activity.
 */
package com.quaribex.video.livechat.lite.activities;

import static app.ui.CallNavigator.encodeQueryValue;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.widget.Toast;

import app.ui.Logger;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.model.loginData.LoginBean;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import config.AppConstants;

public class FacebookActivity extends BaseActivity {
    /**
     * Created in onCreate and fed by onActivityResult; the Facebook login callback only fires once
     * results are forwarded to it.
     */
    CallbackManager callbackManager;
    private final String logTag = "FacebookActivity";
    private String ipAddress;
    private String deviceModel;
    public String deviceId;
    /**
     * Filled in onCreate with the matching version-code name followed by the release string, and
     * sent as the os parameter.
     */
    private StringBuilder osVersion;
    private String pictureUrl;
    /**
     * Raw server reply, set by LoginParseTask on its background thread.
     */
    private String loginJson;
    /**
     * Written by doInBackground on a worker thread and read in onPostExecute on the main thread;
     * it stays null when parsing fails.
     */
    private LoginBean loginBean;
    ProgressDialog progressDialog;
    /**
     * Session token taken from loginBean; an empty value aborts the login.
     */
    private String userToken;
    /**
     * Read from preferences and sent as guest_token, so an earlier guest session can be linked to
     * the new login.
     */
    private String guestToken;
    /**
     * Owned by this activity: created in onCreate, and its tagged requests are cancelled and the
     * queue stopped in onDestroy.
     */
    private RequestQueue requestQueue;


    /**
     * Sets ipAddress for the current network type; with no connection it only shows the internet
     * message and leaves ipAddress unset.
     */
    @SuppressWarnings("deprecation")
    private void checkConnection() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            Logger.toast.show(getResources().getString(R.string.internet));
            return;
        }
        // Wi-Fi and mobile use different lookups, and any other network type leaves ipAddress
        // unset.
        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            loadWifiIp();
        }
        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            loadMobileIp();
        }

    }

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first so ipAddress is ready before the login request is built later in the flow.
        try {
            checkConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (Build.VERSION.SDK_INT < 26) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The queue must exist before the profile callback reaches sendLoginRequest.
        requestQueue = Volley.newRequestQueue(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        // Clearing the cached token and profile forces a fresh login every time; it also makes the
        // null check below pass, so callbackManager is always created.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        if (AccessToken.getCurrentAccessToken() == null && Profile.getCurrentProfile() == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        progressDialog = new ProgressDialog(this);

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.quaribex.video.livechat.lite",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        } catch (NoSuchAlgorithmException ignored) {
        }
        try {
            guestToken = CHPreferenceManager.getInstance().getUserId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //1st attempt to retrieve from shared preference
        deviceToken = CHPreferenceManager.getInstance().getString("device_id");
        // Falls back to the FCM token when no device_id has been stored.
        if (deviceToken.equals("")) {
            //2nd failed retrieve FCM Token from shared preferences
            deviceToken = CHPreferenceManager.getSharedInstance().getString("FCM_TOKEN");
        }
        try {
            // Failure leaves deviceId null, and it is then passed as-is to the login query.
            deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Joins manufacturer and model and capitalises the first letter, e.g. "acme" plus "X1"
            // gives "AcmeX1".
            deviceModel = Build.MANUFACTURER + Build.MODEL;
            deviceModel = deviceModel.substring(0, 1).toUpperCase() + deviceModel.substring(1);
            osVersion = new StringBuilder();
            // Finds the version-code constant whose value equals the running SDK level and appends
            // its name and the release string, e.g. a field named P with value 28 on a release "9"
            // device gives "P9".
            Field[] fields = Build.VERSION_CODES.class.getFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                int fieldValue = -1;
                try {
                    // The fields are static, so the object argument is ignored; a non-int field
                    // throws and keeps -1, which never matches an SDK level.
                    fieldValue = field.getInt(new Object());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (fieldValue == Build.VERSION.SDK_INT) {
                    osVersion.append(fieldName);
                    osVersion.append(Build.VERSION.RELEASE);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (progressDialog != null) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getResources().getString(R.string.signing_in));
                progressDialog.setCancelable(false);
                // The spinner is non-cancelable, so it stays up until a callback, an error handler
                // or the parse task dismisses it.
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Login starts before the callback is registered; this works because the result only comes
        // back later through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (progressDialog != null) {
                    progressDialog.show();
                }
                // The profile is fetched asynchronously with the new token, and readProfile runs
                // when the Graph reply arrives.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        (object, response) -> readProfile(object, response));
                Bundle parameters = new Bundle();
                // Limits the Graph reply to the four fields readProfile reads.
                parameters.putString("fields", "id, first_name, last_name, email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // Fields are read in order and the first missing one stops the rest, e.g. a profile
            // without email keeps id and names but leaves email unset. The login request is sent
            // either way.
            private void readProfile(JSONObject object, GraphResponse response) {
                try {
                    accountId = object.getString("id");
                    firstName = object.getString("first_name");
                    lastName = object.getString("last_name");
                    // Profile page URL built from the account id; openPersonalInfo rebuilds the
                    // same value before passing it on.
                    avatarUrl = "https://www.facebook.com/" + accountId + "/";
                    email = object.getString("email");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendLoginRequest(AppConstants.SOCIAL_LOGIN_URL);
            }

            /*
             * (non-Javadoc)
             * @see com.facebook.FacebookCallback#onCancel()
             */
            @Override
            public void onCancel() {
                try {
                    dismissProgress();
                    // The branch depends on whether the id and email were already read from a
                    // profile; either way the spinner is dismissed, a toast shown and the activity
                    // finished.
                    if (accountId != null && email != null) {
                        Toast.makeText(FacebookActivity.this, "Login Failed,please try again", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(FacebookActivity.this, Login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                    } else {
                        Toast.makeText(FacebookActivity.this, "We are unable to fetch required info from Facebook. Please provide additional info to proceed.", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(FacebookActivity.this, Login.class);
                        Map<String, String> params = new HashMap<>();
                        params.put("email", email);
                        params.put("name", firstName);
                        params.put("account_id", accountId);
                        if (accountId != null)
                            params.put("avatar", "https://graph.facebook.com/" + accountId + "/picture?type=large");
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(FacebookActivity.this, "Login Failed,please try again", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(FacebookActivity.this, Login.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    e.printStackTrace();
                }

            }

            /*
             * (non-Javadoc)
             * @see com.facebook.FacebookCallback#onError(com.facebook.FacebookException)
             */
            @Override
            public void onError(FacebookException error) {

                try {
                    dismissProgress();
                    // Same handling as onCancel: dismiss the spinner, show a toast, and finish,
                    // with the second branch also reopening Login.
                    if (accountId != null && email != null) {
                        Toast.makeText(FacebookActivity.this, "Login Failed,please try again", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(FacebookActivity.this, Login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                    } else {
                        Toast.makeText(FacebookActivity.this, "We are unable to fetch required info from Facebook. Please provide additional info to proceed.", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(FacebookActivity.this, Login.class);
                        Map<String, String> params = new HashMap<>();
                        params.put("email", email);
                        params.put("name", firstName);
                        params.put("account_id", accountId);
                        if (accountId != null)
                            params.put("avatar", "https://graph.facebook.com/" + accountId + "/picture?type=large");
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(FacebookActivity.this, "Login Failed,please try again", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(FacebookActivity.this, Login.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from many paths, including after the dialog may already be gone; errors are swallowed
     * so dismissal can never crash a callback.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks every interface and address, keeping the last non-loopback IPv4 address found, so with
     * several interfaces the last one enumerated wins.
     */
    private void loadMobileIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            ipAddress = inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
    }

    private void loadWifiIp() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // The Wi-Fi address comes as an int and is turned into dotted-quad text.
        ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }

    /**
     * Used for the Host and Home redirects; it passes only the redirect and user type on, since
     * the rest is already in preferences.
     */
    private void openMainTabs() {
        Intent i = new Intent(this, MainActivityTabs.class);
        i.putExtra("redirect", loginBean.getRedirect());
        i.putExtra("user_type", loginBean.getUserType());
        startActivity(i);
        finish();
    }

    /**
     * Used for the Info redirect; it passes the token and Facebook profile values so the next
     * screen can collect the missing details.
     */
    private void openPersonalInfo() {
        Intent i = new Intent(this, EditPersonalInfo.class);
        i.putExtra("redirect", loginBean.getRedirect());
        i.putExtra("user_type", loginBean.getUserType());
        i.putExtra("user_token", userToken);
        i.putExtra("email", email);
        i.putExtra("Fname", firstName);
        i.putExtra("Lname", lastName);
        i.putExtra("account_id", accountId);
        avatarUrl = "https://www.facebook.com/" + accountId + "/";
        i.putExtra("avatar", avatarUrl);
        startActivity(i);
        finish();
    }

    /**
     * Matching is case-insensitive; a null or unrecognised redirect opens nothing and leaves the
     * activity showing.
     */
    private void redirectByType() {
        try {
            if (loginBean.getRedirect() != null) {
                if (loginBean.getRedirect().equalsIgnoreCase("Host") ||
                        loginBean.getRedirect().equalsIgnoreCase("Home")) {
                    openMainTabs();
                } else if (loginBean.getRedirect().equalsIgnoreCase("Info")) {
                    openPersonalInfo();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Volley delivers this on the main thread; parsing is moved to the thread pool, and the JSON
     * is passed as its string form.
     */
    private void handleLoginJson(JSONObject response) {
        LoginParseTask loginParseTask = new LoginParseTask();
        loginParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
    }

    /**
     * The error type is found by comparing its toString text: timeout or server error gives the
     * server message, no connection gives the internet message, and anything else the server
     * message. Every case finishes the activity.
     */
    private void handleVolleyError(VolleyError error) {
        try {
            dismissProgress();
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));
                finish();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
                finish();
            } else {
                Logger.toast.show(getResources().getString(R.string.server));
                finish();
            }
        } catch (Exception e) {
            // prevent crash
        }
    }

    /**
     * Non-static inner task so it can write the activity's fields and call finish after parsing.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoginParseTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            loginJson = params[0];

            ObjectMapper mapper = new ObjectMapper();
            JsonParser jsonParser;
            JsonFactory jsonFactory = new JsonFactory();

            try {
                // Unknown JSON properties are ignored so extra server fields do not fail the
                // mapping, and JSON arrays map to Java arrays.
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                jsonParser = jsonFactory.createJsonParser(loginJson);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                loginBean = mapper.readValue(jsonParser, LoginBean.class);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (org.codehaus.jackson.map.JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The raw string is only handed on to onPostExecute; the parsed result travels through
            // loginBean.
            return loginJson;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                dismissProgress();
                if (loginBean != null) {
                    userToken = loginBean.getToken();
                    // A reply without a token counts as a failed login, and nothing is saved.
                    if (TextUtils.isEmpty(userToken)) {
                        Logger.toast.show("ERR_TOKEN: Please try again!");
                        finish();
                        return;
                    }
                    // Profile values come from the Facebook reply, while id, currency, token,
                    // redirect and user type come from the server reply.
                    CHPreferenceManager.getInstance().putString("fname", firstName);
                    CHPreferenceManager.getInstance().putString("lname", lastName);
                    CHPreferenceManager.getInstance().putString("gender", gender);
                    CHPreferenceManager.getInstance().putString("email", email);
                    CHPreferenceManager.getInstance().putString("uid", accountId);
                    CHPreferenceManager.getInstance().putString("KEY_MY_UID", loginBean.getMyId());
                    CHPreferenceManager.getInstance().putString("currency", loginBean.getCurrency());
                    CHPreferenceManager.getInstance().putString("token", userToken);
                    CHPreferenceManager.getInstance().putString("redirect", loginBean.getRedirect());
                    CHPreferenceManager.getInstance().putString("user_type", loginBean.getUserType());
                    // Navigation happens only after all preferences are written, so the next
                    // screen can read them.
                    redirectByType();
                } else {
                    Logger.toast.show(getResources().getString(R.string.server));
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the whole request as URL query parameters, each value encoded by encodeQueryValue,
     * and POSTs it with an empty JSON body; the reply goes to handleLoginJson and errors to
     * handleVolleyError.
     */
    private void sendLoginRequest(String url) {
        try {
            // The picture URL is only set when the profile supplied an id.
            if (accountId != null) {
                pictureUrl = "https://graph.facebook.com/" + accountId + "/picture?type=large";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String gaid = CHPreferenceManager.getSharedInstance().getString("gaid");
        // The Facebook source marker, user_type, is_guest and platform are fixed values;
        // everything else comes from the profile, the device details gathered in onCreate, and
        // stored preferences.
        String parameter = "?first_name=" + encodeQueryValue(firstName)
                + "&last_name=" + encodeQueryValue(lastName)
                + "&email=" + encodeQueryValue(email)
                + "&uid=" + encodeQueryValue(accountId)
                + "&image=" + encodeQueryValue(pictureUrl)
                + "&device_id=" + encodeQueryValue(deviceId)
                + "&source=facebook"
                + "&os=" + encodeQueryValue(osVersion)
                + "&model=" + encodeQueryValue(deviceModel)
                + "&ip=" + encodeQueryValue(ipAddress)
                + "&user_type=0"
                + "&is_guest=0"
                + "&guest_token=" + encodeQueryValue(guestToken)
                + "&platform=8"
                + "&gaid=" + encodeQueryValue(gaid);
        String finalUrl = url + parameter;
        Map<String, String> headers = new HashMap<>();
        // Strips every space from the assembled URL, including spaces inside parameter values.
        finalUrl = finalUrl.replaceAll(" ", "");
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, finalUrl, null, this::handleLoginJson, this::handleVolleyError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }
        };
        // The timeout comes from AppConstants, and the backoff multiplier of 1 keeps it unchanged
        // between attempts.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1,
                1f));
        // Tagged with the activity so onDestroy can cancel it.
        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the SDK's CallbackManager, which is the only way the registered
        // onSuccess, onCancel or onError is called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Dismisses the spinner before the activity finishes so the dialog does not outlive its
     * window.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        dismissProgress();
        Intent i = new Intent(this, Login.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops a pending login response from reaching handlers on a destroyed
        // activity, and stop() shuts down the queue created in onCreate.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

}
