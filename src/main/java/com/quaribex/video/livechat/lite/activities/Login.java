/*
 * Runs the login screen. onCreate gathers device details (ANDROID_ID, manufacturer plus model, SDK
 * code name plus release, local IP), builds a tappable terms disclaimer, and wires four login
 * buttons that sticky EventBus events make visible. Each button checks for a network and a ticked
 * disclaimer, then waits for a yes from a DialogHelper dialog. The guest path GETs a uid and name,
 * then POSTs a login URL. The Google path runs the sign-in intent, then POSTs its own login URL.
 * Both responses go through LoginTask into a LoginBean, which is saved to preferences, and its
 * redirect value picks the next screen.
 */
package com.quaribex.video.livechat.lite.activities;

import static app.ui.CallNavigator.encodeQueryValue;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.network.ApiClientFactory;
import network.LoginOptionVisibilityEvent;
import app.ui.CallNavigator;
import app.ui.DialogHelper;
import app.ui.Logger;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.model.loginData.LoginBean;
import com.quaribex.video.livechat.lite.model.referrer.PostReferrerDetailsModel;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import com.google.android.gms.tasks.Task;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

import okhttp3.ResponseBody;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import config.AppConstants;

public class Login extends BaseActivity {
    /**
     * Request code passed to startActivityForResult for the Google sign-in intent;
     * onActivityResult only handles results carrying this value.
     */
    private static final int RC_SIGN_IN = 21;
    private ImageView appLogo;
    private ProgressBar progressBar;
    /**
     * listenLoginOptionButtonVisibility only ever sets these to VISIBLE and never hides them.
     */
    private LinearLayout facebookLoginButton, googleLoginButton, guestLoginButton, emailLoginButton;
    /**
     * Created only in onGuestLoginResult, so it stays null on the Google path; hideProgress
     * null-checks it for that reason.
     */
    ProgressDialog progressDialog;
    private TextView disclaimerText;
    /**
     * Built in initLoadingDialog; shown while a Google account is turned into a login request and
     * dismissed by hideProgress or onGoogleLoginFailed.
     */
    private ProgressDialog loadingDialog;
    private CheckBox disclaimerCheckbox;
    private InstallReferrerClient referrerClient;
    private GoogleSignInClient googleSignInClient;
    /**
     * Read from preferences in onCreate; onFacebookLoginResult uses it to decide whether a stored
     * accountId may skip straight to MainActivityTabs.
     */
    private boolean isSignedIn;
    /**
     * Boxed so that null means the launching intent had no extras; with extras but no
     * "guest_reLogin" key, getBoolean yields false.
     */
    private Boolean guestReLogin;
    private String token, firstName;
    /**
     * Written by LoginTask on a background thread, then read on the UI thread in onPostExecute and
     * by redirectAfterLogin and openMainActivity.
     */
    private LoginBean loginBean;
    /**
     * ipAddress is filled only by checkNetworkConnection on Wi-Fi or mobile networks; otherwise it
     * stays null and string concatenation in sendGuestLogin puts the text "null" in the URL.
     */
    private String guestUid, guestName, ipAddress;
    private RequestQueue requestQueue;
    /**
     * profileImage and guestToken are filled by handleGoogleAccount just before sendGoogleLogin
     * reads them.
     */
    private String accountId, profileImage, guestToken;
    public String deviceId;
    private String responseBody;
    private final String loginTypeGuest = "GUEST_LOGIN";
    /**
     * SDK code name followed by release string, built once in onCreate and sent as the os query
     * parameter.
     */
    private StringBuilder osVersion;
    /**
     * Manufacturer and model joined with no separator, with the first character upper-cased.
     */
    private String deviceModel;


    /**
     * Sticky, so an event posted before registration is still delivered when onCreate registers at
     * its end, after all four button fields are assigned. EventBus may call this off the main
     * thread, hence runOnUiThread. Each event names one option, matched against the constants
     * ignoring case.
     */
    @Subscribe(sticky = true)
    public void listenLoginOptionButtonVisibility(LoginOptionVisibilityEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getLoginOption().equalsIgnoreCase(FACEBOOK)) {
                    facebookLoginButton.setVisibility(View.VISIBLE);
                }

                if (event.getLoginOption().equalsIgnoreCase(GUEST)) {
                    guestLoginButton.setVisibility(View.VISIBLE);
                }

                if (event.getLoginOption().equalsIgnoreCase(GOOGLE)) {
                    googleLoginButton.setVisibility(View.VISIBLE);
                }

                if (event.getLoginOption().equalsIgnoreCase(EMAIL)) {
                    emailLoginButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadWifiIp() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddr = wifiInfo.getIpAddress();
        ipAddress = Formatter.formatIpAddress(ipAddr);
    }

    /**
     * Walks every interface and every address on it. Each non-loopback IPv4 match overwrites
     * ipAddress, so the last one found wins. IPv6 and loopback addresses are skipped. A
     * SocketException leaves the field unchanged.
     */
    private void loadIpv4Address() {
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


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed sign-in still lands here; getResult then throws ApiException
        // inside handleGoogleSignInResult.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    /**
     * The dialog is shown before getResult so it covers the whole path through handleGoogleAccount
     * and the network request. On success it stays up until a response or error calls
     * hideProgress. On ApiException, onGoogleLoginFailed shows a toast and dismisses it.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            loadingDialog.show();
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            handleGoogleAccount(account);
        } catch (ApiException e) {
            e.printStackTrace();
            onGoogleLoginFailed(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Registered first so a refusal of consent, reported through onConsentAnswer, can close
        // the screen at any time.
        observeConsent();

        // Referrer details are fetched asynchronously and posted independently of any login.
        registerInstallReferrer();
        if (getIntent().getExtras() != null) {

            Bundle extra = getIntent().getExtras();
            guestReLogin = extra.getBoolean("guest_reLogin");
        }
        // Every later login request goes through this queue; onDestroy cancels its tagged requests
        // and stops it.
        try {
            requestQueue = Volley.newRequestQueue(this);
        } catch (Exception | Error e) {
        }

        try {
            // These stored values feed only onFacebookLoginResult.
            accountId = CHPreferenceManager.getInstance().getString("uid");
            isSignedIn = CHPreferenceManager.getInstance().getBoolean("true");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Runs once here, so ipAddress reflects the network present when the screen was
            // created, not when a login is sent.
            checkNetworkConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            deviceModel = Build.MANUFACTURER + Build.MODEL;
            // Upper-cases only the first character: "acme" plus "X1" gives "acmeX1", then
            // "AcmeX1".
            deviceModel = deviceModel.substring(0, 1).toUpperCase() + deviceModel.substring(1);
            osVersion = new StringBuilder();
            // Find the version code name matching the running SDK level
            Field[] fields = Build.VERSION_CODES.class.getFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                // -1 never equals a real SDK level, so a field that fails to read is never
                // appended.
                int fieldValue = -1;

                try {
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

        progressBar = findViewById(R.id.progress);
        appLogo = findViewById(R.id.app_logo);
        disclaimerText = findViewById(R.id.disclaimer);
        disclaimerCheckbox = findViewById(R.id.disclaimer_checkbox);
        try {
            // Each link's spans cover the last N characters, where N is the link length, so they
            // must be set right after that link is appended and before the next append.
            SpannableStringBuilder disclaimer = new SpannableStringBuilder("By logging into our platform, you agree to have read and accepted our ");

            String termsLink = "Terms of usage";
            int linkColor = getResources().getColor(R.color.BLue);
            disclaimer.append(termsLink);
            ClickableSpan termsSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://sites.example/view/terms-of-usage/home"));
                    startActivity(intent);
                }
            };

            disclaimer.setSpan(termsSpan, disclaimer.length() - termsLink.length(), disclaimer.length(), 0);

            // Apply color to the clickable text "Terms of usage"
            disclaimer.setSpan(new ForegroundColorSpan(linkColor), disclaimer.length() - termsLink.length(), disclaimer.length(), 0);

            disclaimer.append(" and ");
            // Apply white color to the last character of the separator
            disclaimer.setSpan(new ForegroundColorSpan(Color.WHITE), disclaimer.length() - 1, disclaimer.length(), 0);
            String privacyPolicyLink = "Privacy Policy";
            disclaimer.append(privacyPolicyLink);
            ClickableSpan privacyPolicySpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://policy.example"));
                    startActivity(intent);
                }
            };

            disclaimer.setSpan(privacyPolicySpan, disclaimer.length() - privacyPolicyLink.length(), disclaimer.length(), 0);

            // Apply color to the clickable text "Privacy Policy"
            disclaimer.setSpan(new ForegroundColorSpan(linkColor), disclaimer.length() - privacyPolicyLink.length(), disclaimer.length(), 0);

            // Without LinkMovementMethod the TextView ignores taps on ClickableSpans.
            disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());

            disclaimerText.setText(disclaimer, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            e.printStackTrace();

        }

        facebookLoginButton = findViewById(R.id.login_with_facebook);
        facebookLoginButton.setOnClickListener(this::onFacebookButtonClick);

        guestLoginButton = findViewById(R.id.login_with_visitor);
        guestLoginButton.setOnClickListener(this::onGuestButtonClick);


        emailLoginButton = findViewById(R.id.login_with_email);
        emailLoginButton.setOnClickListener(this::onEmailButtonClick);

        // Both must run before the re-login branch uses googleSignInClient and before
        // handleGoogleSignInResult shows loadingDialog.
        initLoadingDialog();
        initGoogleSignIn();

        // When launched with guest_reLogin true, Google sign-in starts at once, skipping the
        // network, disclaimer and dialog checks the button path uses.
        if (guestReLogin != null && guestReLogin) {

            progressBar.setVisibility(View.GONE);
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }

        googleLoginButton = findViewById(R.id.login_with_google);
        googleLoginButton.setOnClickListener(this::onGoogleButtonClick);

        // Registered last so sticky visibility events find every button field assigned; the
        // isRegistered check avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // cancelAll(this) matches the setTag(this) on every login request, so no Volley callback
        // reaches the destroyed activity.
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

    /**
     * Exceptions from dismiss, for example once the window is gone, are swallowed so callers need
     * no guard.
     */
    private void dismissLoadingDialog() {
        try {
            loadingDialog.dismiss();

        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The returned account is discarded; nothing in this class changes.
        GoogleSignIn.getLastSignedInAccount(this);
    }

    private void initGoogleSignIn() {
        // The email scope is needed because handleGoogleAccount rejects an account with an empty
        // email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void initLoadingDialog() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage("Logging...");
    }

    private void observeConsent() {
        DialogHelper.helper.observeResult(this, this::onConsentAnswer);
    }

    /**
     * Refusal closes the screen. The Unit return type satisfies the Kotlin callback type; null is
     * returned in place of a value.
     */
    private Unit onConsentAnswer(Boolean consented) {
        if (!consented) finish();
        return null;
    }

    /**
     * Guest step one: GET the given URL; success goes to parseGuestResponse and failure to
     * showVolleyError, both on the main thread.
     */
    public void requestGuestAccount(final String url) {
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                this::parseGuestResponse, this::showVolleyError) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("Content-Type", "application/json; charset=utf-8");
                headerParams.put("appversion", "5");
                headerParams.put("platform", "8");
                return headerParams;
            }
        };

        // With a max retry count of -1, Volley's retry check fails on the first error, so there is
        // one attempt at the default timeout and the 1.0 backoff never applies.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT, -1, 1.0F));
        // The tag is what onDestroy's cancelAll(this) matches.
        jsObjRequest.setTag(this);
        requestQueue.add(jsObjRequest);
    }

    private void showVolleyError(VolleyError error) {
        try {
            hideProgress();
            // Throwable.toString is the bare class name only when the message is null, so equals
            // matches only message-less timeout or server errors. NoConnectionError uses contains
            // because it usually carries a cause message after the class name. Any other error
            // only hides the progress views.
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));


            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }

    private void parseGuestResponse(JSONObject response) {
        try {
            // uid, name and an int status must all be present; getString or getInt throws
            // otherwise, which hides the progress views and sends no login.
            JSONObject json = new JSONObject(String.valueOf(response));
            guestUid = json.getString("uid");
            guestName = json.getString("name");

            int status = json.getInt("status");
            sendGuestLogin();


        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();

        }

    }

    /**
     * A non-static inner class that writes the activity's fields, so it keeps a reference to the
     * activity; the lint suppression reflects that.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The raw JSON text is kept in the shared field and handed back as the task result.
            responseBody = params[0];

            ObjectMapper objectMapper = new ObjectMapper();
            JsonFactory jsonFactory = new JsonFactory();
            try {
                // Both features are set before readValue: untyped JSON arrays map to Object[]
                // instead of List, and fields LoginBean lacks are ignored instead of failing.
                objectMapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                JsonParser jsonParser = jsonFactory.createJsonParser(responseBody);
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                loginBean = objectMapper.readValue(jsonParser, LoginBean.class);

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                hideProgress();

                if (loginBean != null) {
                    token = loginBean.getToken();

                    if (TextUtils.isEmpty(token)) {
                        Logger.toast.show("ERR_TOKEN: Please try again!");
                        return;
                    }
                    CHPreferenceManager.getInstance().putString("KEY_MY_UID", loginBean.getMyId());
                    CHPreferenceManager.getInstance().putString("token", token);
                    CHPreferenceManager.getInstance().putString("currency", loginBean.getCurrency());
                    CHPreferenceManager.getInstance().putString("redirect", loginBean.getRedirect());
                    CHPreferenceManager.getInstance().putString("user_type", loginBean.getUserType());

                    redirectAfterLogin();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(response);
        }
    }

    private void sendGuestLogin() {
        // Unlike the Google URL, values here are concatenated unencoded; osVersion contributes its
        // toString and any null field becomes "null".
        String loginRequestUrl = AppConstants.BASE_URL + "?" + "is_guest=1&uid=" + guestUid
                + "&device_id=" + deviceId + "&os=" + osVersion + "&model=" + deviceModel +
                "&user_type=0&ip=" + ipAddress +
                "&source=guest&platform=8&gaid=" + CHPreferenceManager.getSharedInstance().getString("gaid");
        // Removes every literal space from the whole URL, so a model "Acme X1" is sent as
        // "AcmeX1".
        loginRequestUrl = loginRequestUrl.replaceAll(" ", "");
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.POST, loginRequestUrl, null,
                this::onGuestLoginResponse, this::onGuestLoginError) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("Content-Type", "application/json; charset=utf-8");
                headerParams.put("appversion", "5");
                headerParams.put("platform", "8");
                return headerParams;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT, -1, 1.0F));
        jsObjRequest.setTag(this);
        requestQueue.add(jsObjRequest);

    }

    /**
     * Same gate order as the other buttons: network first, then the disclaimer checkbox, then the
     * DialogHelper dialog.
     */
    private void onEmailButtonClick(View view) {
        if (isNetworkAvailable()) {
            if (disclaimerCheckbox.isChecked()) {
                DialogHelper.helper.showDialog(this, this::onEmailLoginResult);
            } else {
                Logger.toast.show(getString(R.string.check_conditions));
            }


        } else {
            Logger.toast.show(getResources().getString(R.string.internet));
        }
    }

    /**
     * Opens LoginWithEmail without finishing this activity, so back returns here.
     */
    private Unit onEmailLoginResult(Boolean result) {
        if (result) {
            progressBar.setVisibility(View.GONE);
            Intent intent = new Intent(this, LoginWithEmail.class);
            startActivity(intent);
        }

        return null;
    }

    private void onGuestLoginResponse(JSONObject response) {
        LoginTask loginTask = new LoginTask();
        // THREAD_POOL_EXECUTOR lets this parse run alongside other AsyncTasks instead of waiting
        // on the default serial executor.
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
    }

    private void onGuestLoginError(VolleyError error) {
        try {
            hideProgress();
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }

    private void onGuestButtonClick(View view) {
        if (isNetworkAvailable()) {
            if (disclaimerCheckbox.isChecked()) {
                DialogHelper.helper.showDialog(this, this::onGuestLoginResult);
            } else {
                Logger.toast.show(getString(R.string.check_conditions));
            }
        } else {
            Logger.toast.show(getResources().getString(R.string.internet));

        }
    }

    /**
     * The spinner cannot be cancelled, so it stays until hideProgress runs from a parse failure, a
     * Volley error or LoginTask.onPostExecute.
     */
    private Unit onGuestLoginResult(Boolean result) {
        if (result) {
            progressBar.setVisibility(View.GONE);
            try {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(this.getResources().getString(R.string.signing_in_as_guest));
                progressDialog.setCancelable(false);
                if (progressDialog != null) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestGuestAccount(AppConstants.LOGIN_URL);
        }
        return null;
    }

    private void checkNetworkConnection() {
        // When offline it shows a toast and leaves ipAddress null; among connected networks only
        // Wi-Fi and mobile fill it.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            Logger.toast.show(getResources().getString(R.string.internet));
            return;
        }
        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

            loadWifiIp();
        }
        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

            loadIpv4Address();
        }
    }

    private void onFacebookButtonClick(View view) {
        if (!isNetworkAvailable()) {
            Logger.toast.show(getResources().getString(R.string.internet));
        } else {
            if (disclaimerCheckbox.isChecked()) {
                DialogHelper.helper.showDialog(this, this::onFacebookLoginResult);
            } else {
                Logger.toast.show(getString(R.string.check_conditions));
            }
        }
    }

    /**
     * Not signed in goes to FacebookActivity. Signed in with a non-empty accountId goes to
     * MainActivityTabs. Signed in with a null or empty accountId falls back to FacebookActivity.
     * This activity stays on the back stack either way.
     */
    private Unit onFacebookLoginResult(Boolean result) {
        if (result) {
            if (!isSignedIn) {
                Intent intent = new Intent(this, FacebookActivity.class);
                intent.putExtra("account_id", accountId);
                startActivity(intent);
            } else {
                if (accountId != null && !accountId.equals("")) {
                    Intent intent = new Intent(this, MainActivityTabs.class);
                    intent.putExtra("account_id", accountId);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(this, FacebookActivity.class);
                    intent.putExtra("account_id", accountId);
                    startActivity(intent);
                }

            }

        }
        return null;
    }

    private void onGoogleButtonClick(View view) {
        if (!isNetworkAvailable()) {
            Logger.toast.show(getResources().getString(R.string.internet));
        } else {
            if (disclaimerCheckbox.isChecked()) {
                DialogHelper.helper.showDialog(this, this::onGoogleSignInResult);
            } else {
                Logger.toast.show(getString(R.string.check_conditions));
            }

        }
    }

    /**
     * Hides the progress bar and launches sign-in; the result returns through onActivityResult
     * with RC_SIGN_IN.
     */
    private Unit onGoogleSignInResult(Boolean result) {
        if (result) {
            progressBar.setVisibility(View.GONE);
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
        return null;
    }

    /**
     * The email is saved to preferences before the request is sent, so it is kept even when the
     * login fails.
     */
    private void sendGoogleLogin(GoogleSignInAccount account) {
        if (account.getGivenName() != null) {
            firstName = account.getGivenName();
        }
        if (account.getEmail() != null) {
            CHPreferenceManager.getInstance().putString("email", account.getEmail());
        }
        String loginRequestUrl = AppConstants.BASE_URL + "?first_name=" + encodeQueryValue(account.getGivenName()) + "&last_name=" + encodeQueryValue(account.getFamilyName())
                + "&email=" + encodeQueryValue(account.getEmail()) + "&is_guest=0&uid=" + encodeQueryValue(account.getId()) + "&device_id=" + encodeQueryValue(deviceId)
                + "&image=" + encodeQueryValue(profileImage) + "&os=" + encodeQueryValue(osVersion) + "&model=" + encodeQueryValue(deviceModel) + "&user_type=0&guest_token=" + encodeQueryValue(guestToken)
                + "&ip=" + encodeQueryValue(ipAddress) +
                "&source=google&platform=8&gaid=" + encodeQueryValue(CHPreferenceManager.getSharedInstance().getString("gaid"));


        // Removes any literal space left in the assembled URL after the values have gone through
        // encodeQueryValue.
        loginRequestUrl = loginRequestUrl.replaceAll(" ", "");
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.POST, loginRequestUrl, null,
                this::onGoogleLoginResponse, this::onGoogleLoginError) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("Content-Type", "application/json; charset=utf-8");
                headerParams.put("appversion", "5");
                headerParams.put("platform", "8");
                return headerParams;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT, -1, 1.0F));
        jsObjRequest.setTag(this);
        requestQueue.add(jsObjRequest);

    }
    // Install referrer details

    private void registerInstallReferrer() {
        // Only an OK setup reads and posts the details; the connection is ended after posting or
        // after a RemoteException. Other response codes send nothing.
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
                        String referrerUrl = referrerDetails.getInstallReferrer();
                        long referrerClickTime = referrerDetails.getReferrerClickTimestampSeconds();
                        long installBeginTime = referrerDetails.getInstallBeginTimestampSeconds();
                        boolean isGooglePlayInstant = referrerDetails.getGooglePlayInstantParam();
                        sendReferrerDetails(referrerUrl, referrerClickTime, installBeginTime, isGooglePlayInstant);
                        referrerClient.endConnection();

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        referrerClient.endConnection();
                    }
                }

            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

    /**
     * Posts the referrer data with the app id through Retrofit; the result is ignored either way
     * and has no effect on login.
     */
    private void sendReferrerDetails(String referrerUrl, long referrerClickTime, long installBeginTime, boolean isGooglePlayInstant) {
        PostReferrerDetailsModel postReferrerDetailsModel = new PostReferrerDetailsModel(CallNavigator.getAppId(),
                referrerUrl, referrerClickTime, installBeginTime, isGooglePlayInstant);
        ApiClientFactory.buildApiService().postReferrerDetails(postReferrerDetailsModel).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                response.isSuccessful();
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {

            }
        });
    }


    /**
     * The Google response is parsed by the same LoginTask as the guest one, so both paths share
     * the token check, preference writes and redirect.
     */
    private void onGoogleLoginResponse(JSONObject response) {
        LoginTask loginTask = new LoginTask();
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
    }

    /**
     * Dismisses both dialogs and hides the bar; it works whether or not either dialog was ever
     * created or shown, and any exception is swallowed.
     */
    private void hideProgress() {
        try {
            dismissLoadingDialog();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressBar.setVisibility(View.GONE);
        } catch (Exception ignored) {

        }
    }


    private void onGoogleLoginError(VolleyError error) {
        try {
            hideProgress();
            // Same error-to-toast mapping as showVolleyError.
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Logger.toast.show(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Logger.toast.show(getResources().getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }

    /**
     * An empty email aborts with the generic failure toast. A missing photo leaves profileImage as
     * it was. The stored guest token is sent as guest_token; if reading it throws, the field keeps
     * its previous value.
     */
    private void handleGoogleAccount(GoogleSignInAccount account) {
        if (TextUtils.isEmpty(account.getEmail())) {
            onGoogleLoginFailed(null);
            return;
        }
        if (account.getPhotoUrl() != null) {
            profileImage = account.getPhotoUrl().toString();
        }
        try {
            guestToken = CHPreferenceManager.getInstance().getGuestToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendGoogleLogin(account);
    }

    /**
     * A null or empty message falls back to the default text; the loading dialog is always
     * dismissed.
     */
    private void onGoogleLoginFailed(String message) {
        if (!TextUtils.isEmpty(message))
            Logger.toast.show(message);
        else
            Logger.toast.show("Google login failed!");
        dismissLoadingDialog();
    }

    /**
     * "Host" or "Home", in any case, opens MainActivityTabs, and "Info" opens EditPersonalInfo.
     * Any other value or null leaves the user here with no message, after hideProgress has already
     * run.
     */
    private void redirectAfterLogin() {
        try {
            if (loginBean.getRedirect() != null) {


                if (loginBean.getRedirect().equalsIgnoreCase("Host") || loginBean.getRedirect().equalsIgnoreCase("Home")) {
                    openMainActivity();
                } else if (loginBean.getRedirect().equalsIgnoreCase("Info")) {
                    openEditPersonalInfo();
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openEditPersonalInfo() {
        Intent intent = new Intent(this, EditPersonalInfo.class);
        // The token goes as an extra, and finish removes the login screen from the back stack.
        intent.putExtra("user_token", token);
        startActivity(intent);
        finish();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivityTabs.class);
        // The redirect value, Host or Home, is passed on to MainActivityTabs, and finish removes
        // the login screen from the back stack.
        intent.putExtra("redirect", loginBean.getRedirect());
        startActivity(intent);
        finish();
    }
}
