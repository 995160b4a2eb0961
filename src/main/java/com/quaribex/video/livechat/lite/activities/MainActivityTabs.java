/*
 * Runs the app's main tabbed home screen. It swaps random chat, discover, messages and offers
 * fragments into one container, loads the user's home data and applies it to the toolbar and the
 * coin and message counters, and keeps the online switch in step with the server. onCreate binds
 * views, registers with EventBus and posts the login option events that its own sticky subscriber
 * turns into flags for the login dialog. onResume refetches the home data, which LoadUserHomeTask
 * parses in the background and applies in onPostExecute. onStart runs the permission check, which,
 * once all five permissions are held, geocodes a location off the main thread and reports the
 * place to the server; it relies on the popup dialog that onCreate builds first.
 */
package com.quaribex.video.livechat.lite.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.Extras;
import ui.LocaleHelper;
import app.ui.Logger;
import app.ui.UserUtils;
import app.ui.CallNavigator;
import app.ui.DialogHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.quaribex.common.models.StatusMessageModel;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.model.ReportProfile.ReportResponseModel;
import com.quaribex.video.livechat.lite.model.UserHomeData.UserHomeBean;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.quaribex.video.livechat.lite.work.StartVideoCallServiceWork;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import app.network.ApiClientFactory;
import network.CallDistributionEvent;
import network.LoginOptionEvent;
import auth.AuthSession;
import session.AuthSessionProvider;
import app.discover.CallDistributionActivity;
import app.discover.DiscoverFragment;
import app.discover.FavoritesFragment;
import discover.OffersFragment;
import config.AppConstants;
import images.ImageLoader;
import helpers.ApiCallback;
import helpers.PermissionHelper;
import events.CallDurationEvent;
import events.PartnerNotAvailableEvent;
import events.RtmRegisteredEvent;
import navigation.NavigationDrawerCallbacks;

import com.google.android.gms.tasks.Task;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Response;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import randomchat.RandomChatFragment;

import com.google.android.gms.location.LocationServices;

public class MainActivityTabs extends BaseActivity
        implements NavigationDrawerCallbacks {
    /**
     * Static handle to the live instance. onCreate sets it, and onDestroy clears it only while it
     * still points at this instance, so destroying an older instance leaves a newer one's
     * reference in place.
     */
    public static Activity currentActivity;
    /**
     * Coin balance, coin cost per message and remaining message count, kept as strings.
     * LoadUserHomeTask.onPostExecute fills them from the home data and writes them to preferences.
     */
    public String coinCount;
    public String coinPerMessage;
    public String messageCount;
    /**
     * Fragment last placed in frame_container by a show...Tab method; onBackPressed casts it to
     * DiscoverFragment.
     */
    Fragment currentFragment;
    /**
     * Created in onCreate and created again in requestLocationUpdates; fetchLocationIfEnabled
     * reads the last known location through it.
     */
    com.google.android.gms.location.FusedLocationProviderClient locationClient;

    public Toolbar toolbar;
    public ImageView profileImage;
    public ImageView shareImage;

    private FirebaseAnalytics analytics;
    private Bundle intentExtras;
    /**
     * Target read from the launch extras; when it equals TARGET_OFFERS, ignoring case, onCreate
     * opens the offers tab.
     */
    private String pendingTarget;
    private String countryCode;
    private String postalCode;
    private String countryName;
    private String locality;
    private String subLocality;
    private String adminArea;
    private String subAdminArea;
    private double latitude;
    private double longitude;
    private FragmentManager fragmentManager;
    /**
     * Parsed home response. LoadUserHomeTask writes it on a background thread and reads it in
     * onPostExecute on the main thread.
     */
    private UserHomeBean userHome;
    private DrawerLayout drawerLayout;
    /**
     * Drawer fragment found in onCreate; onBackPressed, onLanguageSelected and
     * onNavigationDrawerItemSelected all go through it.
     */
    private NavigationDrawerFragment navigationDrawer;
    private RelativeLayout freeCoinsLayout;
    private TextView freeCoinsTitle;
    private TextView freeCoinsDescription;
    private TextView freeCoinsDisclaimer;
    private LinearLayout messageLimitLayout;
    private LinearLayout coinBalanceLayout;
    /**
     * One reusable alert built in createPopupDialog; showPermissionDialog rewrites its texts and
     * button listeners before each show.
     */
    private Dialog popupDialog;
    private BottomNavigationView bottomNavigation;
    private RequestQueue requestQueue;
    private ProgressDialog progressDialog;
    private TextView goProText;
    private View headerView;
    private RelativeLayout headerLayout;
    private TextView contactLimitText;
    private TextView chatLimitText;
    private TextView goProToolbarText;
    private String planName;
    private SwitchCompat dndSwitch;
    private TextView onlineStatusText;
    private LinearLayout randomChatTab;
    private LinearLayout discoverTab;
    private LinearLayout messagesTab;
    private LinearLayout offersTab;
    private TextView randomChatTabText;
    private TextView discoverTabText;
    private TextView messagesTabText;
    private TextView offersTabText;
    private View randomChatIndicator;
    private View discoverIndicator;
    private View messagesIndicator;
    private View offersIndicator;
    private final int defaultCode = -1;
    /**
     * All five must be granted before checkLocationPermissions fetches a location, and this same
     * array is requested under request code 1.
     */
    private final String[] permissions =
            {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA
            };
    /**
     * Request code for the location-only request. Keeping it apart from code 1 lets
     * onRequestPermissionsResult tell the two requests apart.
     */
    int locationPermissionRequestCode = 44;
    /**
     * True for three seconds after a first back press; a second press inside that window closes
     * the task's activities.
     */
    private Boolean exitPending = false;
    /**
     * Set from the home data; guests get the login dialog instead of the account screen from the
     * profile image and the profile menu item.
     */
    private Boolean isGuest = false;
    /**
     * Set from RtmRegisteredEvent; while it is true, syncFcmToken returns at once.
     */
    private Boolean rtmRegistered = false;
    /**
     * Only ever switched to true, by listenLoginOptionButtonVisibility; showLoginOptionDialog
     * reads them to decide which sign-in rows to show.
     */
    private Boolean facebookLoginEnabled = false, googleLoginEnabled = false, emailLoginEnabled = false;

    /**
     * Hands bottom navigation taps to onNavigationItemSelected, whose boolean tells the view
     * whether to mark the tapped item as selected.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
            item -> onNavigationItemSelected(item);

    /**
     * Receives the single location asked for in requestLocationUpdates and passes it to the thread
     * pool, because geocoding in handleLocation blocks.
     */
    private final com.google.android.gms.location.LocationCallback locationCallback = new com.google.android.gms.location.LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> handleLocation(location));
        }
    };

    private void showRandomChatTab() {
        // The active tab gets a white label and a visible indicator, and the other three are reset
        // to accent labels with hidden indicators, so only one tab looks selected.
        randomChatTabText.setTextColor(ContextCompat.getColor(this, R.color.white));

        discoverTabText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        messagesTabText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        offersTabText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        randomChatIndicator.setVisibility(View.VISIBLE);
        discoverIndicator.setVisibility(View.GONE);
        messagesIndicator.setVisibility(View.GONE);
        offersIndicator.setVisibility(View.GONE);

        goProText.setVisibility(View.GONE);
        freeCoinsLayout.setVisibility(View.GONE);

        fragmentManager = getSupportFragmentManager();
        currentFragment = new RandomChatFragment();
        // Each tab switch builds a new fragment and pushes a back stack entry. onBackPressed never
        // calls super, so back presses do not pop these entries.
        fragmentManager.beginTransaction()
                .replace(R.id.frame_container, currentFragment)
                .addToBackStack("RANDOM CHAT")
                .commit();
    }


    private void onGoProTextClick(View view) {
        // A tap on the caution text is passed to CallNavigator.openFromCaution.
        CallNavigator.openFromCaution(this);
    }

    private void onCoinBalanceClick(View view) {
        // Opens GoProActivity tagged with the home source extra; onMessageLimitClick starts the
        // same screen from the message limit panel.
        Intent intent = new Intent(this, GoProActivity.class);
        intent.putExtra(Extras.EXTRA_SOURCE, Extras.SOURCE_HOME);
        startActivity(intent);
    }

    private void showDiscoverTab() {

        // Same steps as showRandomChatTab, but for discover; onCreate also falls back to this tab
        // when no other indicator is found visible.
        randomChatTabText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        discoverTabText.setTextColor(ContextCompat.getColor(this, R.color.white));
        messagesTabText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        offersTabText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        randomChatIndicator.setVisibility(View.GONE);
        discoverIndicator.setVisibility(View.VISIBLE);
        messagesIndicator.setVisibility(View.GONE);
        offersIndicator.setVisibility(View.GONE);

        goProText.setVisibility(View.GONE);
        freeCoinsLayout.setVisibility(View.GONE);

        fragmentManager = getSupportFragmentManager();
        currentFragment = new DiscoverFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.frame_container, currentFragment)
                .addToBackStack("DISCOVER")
                .commit();
    }

    private void showMessagesTab() {

        // Highlights messages and shows FavoritesFragment, resetting all four custom tab labels
        // and indicators first so only this one stays highlighted.
        randomChatTabText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        discoverTabText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        offersTabText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        messagesTabText.setTextColor(ContextCompat.getColor(this, R.color.white));

        randomChatIndicator.setVisibility(View.GONE);
        discoverIndicator.setVisibility(View.GONE);
        offersIndicator.setVisibility(View.GONE);
        messagesIndicator.setVisibility(View.VISIBLE);

        goProText.setVisibility(View.GONE);
        freeCoinsLayout.setVisibility(View.GONE);

        fragmentManager = getSupportFragmentManager();
        currentFragment = new FavoritesFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.frame_container, currentFragment)
                .addToBackStack("MESSAGES")
                .commit();
    }

    private void onPermissionDialogYes(View view) {
        // Yes button of the rationale variant. It closes the dialog and asks again for all five
        // permissions under code 1, and the answer comes back to onRequestPermissionsResult.
        popupDialog.dismiss();
        CallNavigator.requestPermissions(this, permissions, 1);
    }

    private void onPermissionDialogNo(boolean show, View view) {
        try {
            // With show true the user turned down the rationale, so the dialog closes and the
            // activity finishes. With show false the dialog stays up while app settings open, and
            // checkLocationPermissions dismisses it when onStart runs on return.
            if (show) {
                popupDialog.dismiss();
                finish();
            } else {
                openAppSettings();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the geocoded place to the server. The response is read but not used, and failures are
     * ignored. locality goes in as city, subLocality as district and adminArea as state.
     */
    private void reportLocation(String countryCode, String postalCode,
                                String countryName, String city,
                                String district, String state,
                                String subAdminArea, String latitude,
                                String longitude) {
        // Coordinates are sent as strings built with String.valueOf, so 12.5 and 77.25 go out as
        // "12.5" and "77.25".
        ApiClientFactory.buildApiService().updateUserLocation(countryCode, postalCode, countryName, city, district, state, subAdminArea, latitude, longitude)
                .enqueue(new retrofit2.Callback<ReportResponseModel>() {

                    @Override
                    public void onResponse(retrofit2.Call<ReportResponseModel> call, Response<ReportResponseModel> response) {
                        if (response != null) {
                            response.isSuccessful();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ReportResponseModel> call, Throwable t) {
                    }
                });
    }

    @SuppressLint("MissingPermission")
    private void
    requestLocationUpdates() {
        // Asks for exactly one high-accuracy location with a 5 ms interval and no fastest limit,
        // so the first available result is delivered and updates then stop.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5L);
        locationRequest.setFastestInterval(0L);
        locationRequest.setNumUpdates(1);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Looper.myLooper() is the main looper here. This method is only reached from the Task
        // completion listener in onLastLocation, and Play services runs that listener on the main
        // thread.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Request Location Permission.
     *
     * */
    private void requestLocationPermission() {
        // Asks for coarse and fine location together. The result arrives in
        // onRequestPermissionsResult with code 44, where a granted first entry leads back to
        // fetchLocationIfEnabled.
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                locationPermissionRequestCode);
    }

    /**
     * Updates user online status
     * on server.
     */
    private void updateOnlineStatus(int status) {
        // The label changes at once, before the server answers. On success the status is stored
        // under KEY_ONLINE_STATUS; on failure refreshOnlineStatus puts the switch and label back
        // to the stored value.
        updateOnlineStatusText(status);

        ApiClientFactory.buildApiService().updateStatus(status).enqueue(new ApiCallback<StatusMessageModel>() {

            @Override
            public void onSuccess(retrofit2.Call<StatusMessageModel> call, Response<StatusMessageModel> response) {
                CHPreferenceManager.getInstance().putInt("KEY_ONLINE_STATUS", status);
            }

            @Override
            public void onError(retrofit2.Call<StatusMessageModel> call, Throwable t) {
                // The listener is removed first so that resetting the switch inside
                // refreshOnlineStatus does not fire onOnlineSwitchChanged and send another update.
                // refreshOnlineStatus attaches it again at its end.
                dndSwitch.setOnCheckedChangeListener(null);
                refreshOnlineStatus(false);
            }
        });
    }

    /**
     * Opens App settings page.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings page is chosen by a package: URI carrying this app's own package name.
        Uri uri = Uri.fromParts("package", getPackageName(), null);

        intent.setData(uri);
        startActivity(intent);
    }

    private void updateOnlineStatusText(int status) {
        // Any non-zero status counts as online, so 1 or 2 shows online in white and only 0 shows
        // offline in black.
        if (status != 0) {
            onlineStatusText.setText(getString(R.string.online));
            onlineStatusText.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            onlineStatusText.setText(getString(R.string.offline));
            onlineStatusText.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
    }

    /**
     * Checks the required permissions and fetches the location when they are granted.
     */
    private void checkLocationPermissions() {
        // This runs on every onStart. Closing a dialog left showing, such as the settings prompt
        // after the user comes back from app settings, lets the check start over.
        if (popupDialog.isShowing())
            popupDialog.dismiss();

        // Only the full set of five permissions leads to a location fetch; otherwise the rationale
        // dialog's answer goes to onPermissionRationaleResult.
        if (PermissionHelper.INSTANCE.hasPermissions(this, permissions)) {
            fetchLocationIfEnabled();
        } else {
            DialogHelper.INSTANCE.showPermissionRationale(this, granted -> onPermissionRationaleResult(granted));
        }
    }

    private boolean hasLocationPermissions() {
        // Both coarse and fine location must be granted; either one alone gives false.
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    private void fetchLocationIfEnabled() {
        // There are three outcomes. A missing location permission is asked for, location services
        // turned off sends the user to location settings, and otherwise the last known location is
        // read and passed to onLastLocation.
        if (hasLocationPermissions()) {

            if (isLocationEnabled()) {
                locationClient.getLastLocation()
                        .addOnCompleteListener(task -> onLastLocation(task));
            } else {
                Logger.showToast("Please turn on your location...");
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        } else {
            requestLocationPermission();
        }
    }

    /**
     * The single address (max results 1) supplies every field, including latitude and longitude.
     * The server therefore gets the geocoded address's coordinates rather than the raw reading,
     * and an empty address list reports nothing.
     */
    private void handleLocation(Location location) {
        try {
            // getFromLocation blocks the calling thread, so both location results run this on the
            // thread pool, off the main thread.
            final Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            try {
                // Geocoder can throw IOException when its backend cannot be reached; the exception
                // is printed and no location is reported.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);

                if (addresses.size() > 0) {
                    countryCode = addresses.get(0).getCountryCode();
                    postalCode = addresses.get(0).getPostalCode();
                    countryName = addresses.get(0).getCountryName();
                    locality = addresses.get(0).getLocality();
                    subLocality = addresses.get(0).getSubLocality();
                    adminArea = addresses.get(0).getAdminArea();
                    subAdminArea = addresses.get(0).getSubAdminArea();
                    latitude = addresses.get(0).getLatitude();
                    longitude = addresses.get(0).getLongitude();

                    // The values are also kept in the activity's fields, which are written here on
                    // a thread pool thread.
                    reportLocation(countryCode, postalCode, countryName, locality, subLocality
                            , adminArea, subAdminArea, String.valueOf(latitude), String.valueOf(longitude));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * request runtime permission results
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // When every result is granted, the location fetch is retried at once for any request
        // code, and nothing below runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionHelper.INSTANCE.isAllGranted(grantResults)) {
            fetchLocationIfEnabled();
            return;
        }

        // For code 1 the loop stops at the first permission that still warrants a rationale and
        // shows the dialog with a Yes button. If none does, the last index shows the settings
        // variant; with five permissions and no rationale needed, that happens at i = 4.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                // Always true at this point, since the all-granted case has already returned.
                if (!PermissionHelper.INSTANCE.isAllGranted(grantResults)) {
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        //show dialog to request again
                        showPermissionDialog(true);
                        break;
                    } else {
                        if (i == permissions.length - 1) {
                            //show dialog to go to app settings
                            showPermissionDialog(false);
                        }
                    }
                }
            }
        }

        // fetch location if user allowed access to location services
        if (requestCode == locationPermissionRequestCode &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result, coarse location, is checked. If fine location was denied,
            // fetchLocationIfEnabled sees the missing permission and asks for both again.
            fetchLocationIfEnabled();
        }
    }

    /**
     * Whether GPS or network location is turned on.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Either provider is enough, so GPS off with network location on still returns true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void openMyAccount() {
        Intent accountIntent = new Intent(MainActivityTabs.this, MyAccountActivity.class);
        startActivity(accountIntent);
    }

    private void syncFcmToken() {
        // Logs the auth session in with the stored access token. It returns early when RTM is
        // already registered, when there is no session, or when no token is stored. It runs in
        // onCreate and again after each home load.
        if (rtmRegistered) return;

        AuthSession authSession =
                AuthSessionProvider.INSTANCE.getSession(getApplication());
        if (authSession == null) return;

        String accessToken = CHPreferenceManager.getInstance().getToken();

        if (TextUtils.isEmpty(accessToken)) return;

        authSession.login(accessToken);
    }

    private void refreshOnlineStatus(boolean isWantSyncWithServer) {
        // Reads the stored status. setChecked runs before the listener is attached, so this call
        // never sends a server update through the switch itself.
        int status = CHPreferenceManager.getInstance().getInt("KEY_ONLINE_STATUS");

        dndSwitch.setChecked(status != 0);
        updateOnlineStatusText(status);

        if (isWantSyncWithServer) {
            // Any non-zero stored value is sent as 1, so a stored 2 reaches the server as 1 while
            // 0 stays 0.
            updateOnlineStatus(status == 0 ? 0 : 1);
        }

        // Attached last, once the switch already shows the stored value, so only later user
        // toggles reach onOnlineSwitchChanged.
        dndSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onOnlineSwitchChanged(buttonView, isChecked));
    }

    private void createPopupDialog() {
        // Built without a title and with a transparent window background. Neither the back key nor
        // an outside touch can cancel it, so the user must press one of its buttons.
        popupDialog = new Dialog(this);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setContentView(R.layout.alert_popup);
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
    }

    private Unit onPermissionRationaleResult(Boolean granted) {
        // A granted answer asks for all five permissions under code 1; a refusal shows the
        // rationale variant of the popup. null is returned as the Kotlin Unit result.
        if (granted)
            CallNavigator.requestPermissions(this, permissions, 1);
        else
            showPermissionDialog(true);
        return null;
    }

    private void onUserHomeResponse(JSONObject response) {
        if (progressDialog != null)
            progressDialog.dismiss();

        // Parsing is moved to LoadUserHomeTask on the thread pool, and the JSON is handed over in
        // its string form.
        LoadUserHomeTask loadUserHomeTask = new LoadUserHomeTask();
        loadUserHomeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
    }

    private void onUserHomeError(VolleyError error) {
        if (progressDialog != null)
            progressDialog.dismiss();

        try {
            if (error != null) {
                // Errors are told apart by their toString text. Throwable.toString appends ":
                // message" when a message exists, so the two exact comparisons match only
                // message-less timeout and server errors, while the no-connection case is matched
                // with contains. Any other error shows no toast.
                if ((error.toString().equals("com.android.volley.TimeoutError") ||
                        error.toString().equals("com.android.volley.ServerError"))) {
                    Logger.showToast(getResources().getString(R.string.server));
                } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                    Logger.showToast(getResources().getString(R.string.internet));
                }
            }
        } catch (Exception ex) {
        }
    }

    private void onLastLocation(Task task) {
        // A null last location means nothing is cached, so one fresh location is requested;
        // otherwise geocoding runs on the thread pool.
        Location location = (Location) task.getResult();
        if (location == null)
            requestLocationUpdates();
        else
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> handleLocation(location));
    }

    private void onOnlineSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked sends status 1 and unchecked sends 0.
        if (isChecked)
            updateOnlineStatus(1);
        else
            updateOnlineStatus(0);
    }

    private void onFacebookLoginClick(CheckBox agreeCheckBox, Dialog dialog, View v) {
        // All three login handlers follow the same order: a network check first, then the terms
        // checkbox. On success they clear the can-show-popup flag so the guest popup after a home
        // load does not come back, open the matching login screen and close this dialog.
        if (!isNetworkAvailable()) {
            Logger.showToast(getResources().getString(R.string.internet));
            return;
        }

        if (agreeCheckBox.isChecked()) {
            CHPreferenceManager.getInstance().setCanShowPopup(false);
            startActivity(new Intent(MainActivityTabs.this, FacebookActivity.class));
            dialog.dismiss();
        } else {
            Logger.showToast(getString(R.string.check_conditions));
        }
    }

    private void onGoogleLoginClick(CheckBox agreeCheckBox, Dialog dialog, View v) {
        if (!isNetworkAvailable()) {
            Logger.showToast(getResources().getString(R.string.internet));
            return;
        }

        if (agreeCheckBox.isChecked()) {
            CHPreferenceManager.getInstance().setCanShowPopup(false);
            Intent googleLoginIntent = new Intent(this, Login.class);
            googleLoginIntent.putExtra("guest_reLogin", true);
            startActivity(googleLoginIntent);
            dialog.dismiss();
        } else {
            Logger.showToast(getString(R.string.check_conditions));
        }
    }

    private void onEmailLoginClick(CheckBox agreeCheckBox, Dialog dialog, View v) {
        if (!isNetworkAvailable()) {
            Logger.showToast(getResources().getString(R.string.internet));
            return;
        }

        if (agreeCheckBox.isChecked()) {
            CHPreferenceManager.getInstance().setCanShowPopup(false);

            Intent intent = new Intent(MainActivityTabs.this, LoginWithEmail.class);
            startActivity(intent);

            dialog.dismiss();
        } else {
            Logger.showToast(getString(R.string.check_conditions));
        }
    }

    private static void onDialogCloseClick(Dialog dialog, View v) {
        // Closing also clears the can-show-popup flag, which onDestroy sets back to true.
        CHPreferenceManager.getInstance().setCanShowPopup(false);
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        // Returns true for the four known ids so the bottom bar selects them, and false for any
        // other id, which leaves the selection unchanged. The profile item sends guests to the
        // login dialog and other users to MyAccountActivity.
        int id = item.getItemId();
        if (id == R.id.navigation_recommended) {
            showDiscoverTab();
            return true;
        } else if (id == R.id.navigation_message) {
            showMessagesTab();
            return true;
        } else if (id == R.id.navigation_profile) {
            if (isGuest)
                showLoginOptionDialog(null);
            else
                openMyAccount();
            return true;
        } else if (id == R.id.free_coins) {
            showOffersTab();
            return true;
        }
        return false;
    }

    private void onRandomChatTabClick(View v) {
        showRandomChatTab();
    }

    private void onMessageLimitClick(View v) {
        Intent intent = new Intent(MainActivityTabs.this, GoProActivity.class);
        intent.putExtra(Extras.EXTRA_SOURCE, Extras.SOURCE_HOME);
        startActivity(intent);
    }

    private static void onToolbarClick(View v) {

    }

    private void onDiscoverTabClick(View v) {
        showDiscoverTab();
    }

    private void onMessagesTabClick(View v) {
        showMessagesTab();
    }

    private void onPaymentClick(View v) {
        startActivity(new Intent(MainActivityTabs.this, GoProActivity.class));
    }

    private void onShareClick(View v) {
        DialogHelper.INSTANCE.showShareDialog(this, false);
    }

    private void showOffersTab() {
        // Unlike the other tab methods, this leaves the custom tab labels and indicators as they
        // are. It shows the free coins header and logs a screen_view analytics event.
        goProText.setVisibility(View.GONE);
        freeCoinsLayout.setVisibility(View.VISIBLE);

        fragmentManager = getSupportFragmentManager();
        currentFragment = new OffersFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.frame_container, currentFragment)
                .addToBackStack("OFFERS")
                .commit();

        Bundle screenBundle = new Bundle();
        screenBundle.putString("screen_name", "Offer Screen Tab Open");
        screenBundle.putString("screen_class", "OfferWallFragment");

        analytics.logEvent("screen_view", screenBundle);
    }
    private void onProfileImageClick(View v) {
        if (isGuest)
            showLoginOptionDialog(null);
        else
            openMyAccount();
    }

    public void showLoginOptionDialog(String popUpText) {
        // A new dialog is built on each call, full width and content height. A null or empty
        // popUpText falls back to the fb_popup_msg_title string.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_login_option);
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView popupText = (TextView) dialog.findViewById(R.id.popup_login_txt);
        if (popUpText != null && !popUpText.equals(""))
            popupText.setText(popUpText);
        else
            popupText.setText(getString(R.string.fb_popup_msg_title));

        ImageView closeDialog = (ImageView) dialog.findViewById(R.id.cancel_popup);
        LinearLayout facebookLogin = (LinearLayout) dialog.findViewById(R.id.dialog_login_with_facebook);
        LinearLayout googleLogin = (LinearLayout) dialog.findViewById(R.id.dialog_login_with_google);
        LinearLayout emailLogin = (LinearLayout) dialog.findViewById(R.id.dialog_login_with_email);
        CheckBox agreeCheckBox = (CheckBox) dialog.findViewById(R.id.disclaimer_checkbox);
        TextView termsPolicy = (TextView) dialog.findViewById(R.id.disclaimer);
        try {
            String agreementText = "By logging into our platform, you agree to have read and accepted our ";
            String termsOfUseString = "Terms of usage";
            String andText = " and ";
            String privacyPolicyString = "Privacy Policy";
            SpannableStringBuilder span = new SpannableStringBuilder(agreementText);
            span.append(termsOfUseString);
            int blueClr = getResources().getColor(R.color.BLue);

            ClickableSpan clickTermsLink = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://terms.example/"));
                    startActivity(intent);
                }
            };

            // The span ends at the current length, so with agreementText at 70 characters the terms
            // link covers 70 to 84.
            span.setSpan(clickTermsLink, span.length() - termsOfUseString.length(), span.length(), 0);
            span.setSpan(new ForegroundColorSpan(blueClr), agreementText.length(), span.length(), 0);

            // " and " takes characters 84 to 89 and is coloured white.
            span.append(andText);
            span.setSpan(new ForegroundColorSpan(Color.WHITE), agreementText.length() + termsOfUseString.length(), span.length(), 0);
            span.append(privacyPolicyString);

            ClickableSpan clickPrivacyPolicy = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://privacy.example/"));
                    startActivity(intent);
                }
            };
            // "Privacy Policy" then covers characters 89 to 103, both clickable and blue.
            span.setSpan(clickPrivacyPolicy, span.length() - privacyPolicyString.length(), span.length(), 0);
            span.setSpan(new ForegroundColorSpan(blueClr), span.length() - privacyPolicyString.length(), span.length(), 0);

            // LinkMovementMethod is what lets taps reach the ClickableSpans inside the TextView.
            termsPolicy.setMovementMethod(LinkMovementMethod.getInstance());
            termsPolicy.setText(span, TextView.BufferType.SPANNABLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (facebookLoginEnabled != null && facebookLoginEnabled) {
            facebookLogin.setVisibility(View.GONE);
        } else {
            facebookLogin.setVisibility(View.GONE);
        }

        // The Google and email rows are visible only when their flag is true; the null checks
        // cover the boxed Boolean fields.
        if (googleLoginEnabled != null && googleLoginEnabled) {
            googleLogin.setVisibility(View.VISIBLE);
        } else {
            googleLogin.setVisibility(View.GONE);
        }

        if (emailLoginEnabled != null && emailLoginEnabled) {
            emailLogin.setVisibility(View.VISIBLE);
        } else {
            emailLogin.setVisibility(View.GONE);
        }

        // Each handler receives this dialog's checkbox and the dialog itself, so it can require
        // agreement and close the right instance.
        facebookLogin.setOnClickListener(v -> onFacebookLoginClick(agreeCheckBox, dialog, v));
        googleLogin.setOnClickListener(v -> onGoogleLoginClick(agreeCheckBox, dialog, v));
        emailLogin.setOnClickListener(v -> onEmailLoginClick(agreeCheckBox, dialog, v));
        closeDialog.setOnClickListener(v -> onDialogCloseClick(dialog, v));

        dialog.show();
    }

    public void showPermissionDialog(boolean show) {
        // With show true the dialog gives the permission message with Yes and No, where Yes asks
        // again and No finishes the activity. With show false it gives the again message with only
        // an OK button, which opens app settings. Listeners are bound again on every call so the
        // No handler sees the current show value.
        TextView dialogTitle = (TextView) popupDialog.findViewById(R.id.popup_title);
        TextView dialogText = (TextView) popupDialog.findViewById(R.id.popup_txt);
        TextView dialogButtonYes = (TextView) popupDialog.findViewById(R.id.dialogButtonYes);
        TextView dialogButtonNo = (TextView) popupDialog.findViewById(R.id.dialogButtonNo);
        dialogTitle.setText(R.string.alert);
        if (show) {
            dialogText.setText(R.string.permission_msg);
            dialogButtonYes.setText(R.string.permission_yes);
            dialogButtonNo.setText(R.string.permission_no);
            dialogButtonYes.setVisibility(View.VISIBLE);
        } else {
            dialogText.setText(R.string.permission_msg_again);
            dialogButtonNo.setText(R.string.ok);
            dialogButtonYes.setVisibility(View.GONE);
        }
        dialogButtonYes.setOnClickListener(v -> onPermissionDialogYes(v));
        dialogButtonNo.setOnClickListener(v -> onPermissionDialogNo(show, v));
        popupDialog.show();
    }

    public void onLanguageSelected(int groupPosition, int childPosition, String languageString) {

        String language = null;

        // Child positions 0, 1 and 2 pick en, hi and ar and call recreate. Any other position
        // leaves language null, and that null is still passed to setLocale and stored under lang.
        if (childPosition == 0) {
            recreate();
            language = "en";
        } else if (childPosition == 1) {
            recreate();
            language = "hi";
        } else if (childPosition == 2) {
            recreate();
            language = "ar";
        }

        LocaleHelper.setLocale(MainActivityTabs.this, language);
        CHPreferenceManager.getInstance().putString("lang", language);
        // Collapses the language group in the drawer list once a choice is made.
        navigationDrawer.drawerList.collapseGroup(groupPosition);
    }

    public void fetchUserHome(String url) {
        if (progressDialog != null)
            progressDialog.show();

        String token = CHPreferenceManager.getSharedInstance().getString("FCM_TOKEN");
        // Without a stored FCM token the activity finishes and no request is sent.
        if (TextUtils.isEmpty(token)) {
            finish();
            return;
        }

        // The token becomes a query parameter, so the URL ends in ?token= followed by the token.
        url = url + "?token=" + token;
        JsonObjectRequest userHomeRequest =
                new JsonObjectRequest(Request.Method.GET, url, null,
                        response -> onUserHomeResponse(response),
                        error -> onUserHomeError(error)) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Every home request carries the user id plus fixed appversion and
                        // platform headers.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("userid", CHPreferenceManager.getInstance().getUserId());
                        params.put("appversion", "5");
                        params.put("platform", "8");
                        return params;
                    }
                };
        // A negative retry count leaves DefaultRetryPolicy no retries, so one timeout ends the
        // request.
        userHomeRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The activity as tag lets onDestroy cancel this request through cancelAll(this).
        userHomeRequest.setTag(this);
        requestQueue.add(userHomeRequest);
    }

    @Override
    public void onBackPressed() {
        try {
            // The cast fails on any tab other than discover, and the catch absorbs it, so only the
            // discover tab's country list is hidden. The press then goes on to the drawer or exit
            // steps in every case.
            if (((DiscoverFragment) currentFragment).countriesLayout.getVisibility() == View.VISIBLE) {
                ((DiscoverFragment) currentFragment).countriesLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        } else {
            // The first press shows the toast and sets exitPending, and a second press within 3000
            // ms calls finishAffinity. After the delay the flag resets, so the next press only
            // warns again.
            if (exitPending) {
                finishAffinity();
            } else {
                Logger.showToast(getResources().getString(R.string.press_back_again_to_exit));
                exitPending = true;
                // Handler() with no argument uses the current thread's looper, which is the main
                // thread for back presses.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 3000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabs);
        intentExtras = getIntent().getExtras();

        // Extras may be absent, which leaves pendingTarget null and skips the offers jump further
        // down.
        if (intentExtras != null)
            pendingTarget = intentExtras.getString(Extras.EXTRA_TARGET);

        // Created here so that fetchLocationIfEnabled, reached from onStart, already has a client.
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Registration here is paired with the same check and unregister call in onDestroy.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // The sign-ins the app offers (Login shows all four), one event each, now that this screen listens.
        for (String option : new String[]{FACEBOOK, GUEST, GOOGLE, EMAIL})
            org.greenrobot.eventbus.EventBus.getDefault().post(new LoginOptionEvent(option));
        syncFcmToken();

        // This must come before onStart, because checkLocationPermissions calls
        // popupDialog.isShowing().
        createPopupDialog();

        // Shown by fetchUserHome and dismissed once the home response arrives or fails.
        progressDialog = new ProgressDialog(MainActivityTabs.this);
        progressDialog.setMessage(getResources().getString(R.string.loading_your_chats));
        progressDialog.setIndeterminate(false);
        analytics = FirebaseAnalytics.getInstance(this);

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        try {
            CHPreferenceManager.getInstance().putBoolean("true", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        currentActivity = this;
        try {
            requestQueue = Volley.newRequestQueue(this);
        } catch (Exception e) {
        } catch (Error e) {
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        headerLayout = (RelativeLayout) findViewById(R.id.header_frgment);
        headerView = findViewById(R.id.header);
        goProText = (TextView) findViewById(R.id.gopro_text);
        goProToolbarText = (TextView) findViewById(R.id.toolbar_gopro);
        profileImage = (ImageView) findViewById(R.id.toolbar_profileimage);
        shareImage = (ImageView) findViewById(R.id.toolbar_share);
        contactLimitText = (TextView) findViewById(R.id.contact_limit);
        chatLimitText = (TextView) findViewById(R.id.chat_limit);
        messageLimitLayout = (LinearLayout) findViewById(R.id.sub_layout2);
        coinBalanceLayout = (LinearLayout) findViewById(R.id.sub_layout3);
        freeCoinsLayout = (RelativeLayout) findViewById(R.id.free_coins_lyt);
        freeCoinsTitle = (TextView) findViewById(R.id.free_coins_title);
        freeCoinsDescription = (TextView) findViewById(R.id.free_coins_description);
        freeCoinsDisclaimer = (TextView) findViewById(R.id.free_coins_disclaimer);
        randomChatTab = (LinearLayout) findViewById(R.id.tab1);
        discoverTab = (LinearLayout) findViewById(R.id.tab2);
        messagesTab = (LinearLayout) findViewById(R.id.tab3);
        offersTab = (LinearLayout) findViewById(R.id.tab4);
        randomChatTabText = (TextView) findViewById(R.id.mBtm_Tab1);
        discoverTabText = (TextView) findViewById(R.id.mBtm_Tab2);
        messagesTabText = (TextView) findViewById(R.id.mBtm_Tab3);
        offersTabText = (TextView) findViewById(R.id.mBtm_Tab4);
        randomChatIndicator = findViewById(R.id.viewtab1);
        discoverIndicator = findViewById(R.id.viewtab2);
        messagesIndicator = findViewById(R.id.viewtab3);
        offersIndicator = findViewById(R.id.viewtab4);
        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        // Bottom navigation taps go through navigationListener to onNavigationItemSelected.
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

        dndSwitch = (SwitchCompat) findViewById(R.id.switch_dnd);

        onlineStatusText = (TextView) findViewById(R.id.tv_online_offline);

        // Puts the switch into the stored state and sends that status to the server once at
        // startup.
        refreshOnlineStatus(true);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                MainActivityTabs.this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        try {
            // The starting tab follows whichever indicator the layout leaves visible, checked in
            // the order discover, messages, offers. The random chat indicator is not checked, so
            // that case falls into the discover default.
            if (discoverIndicator.getVisibility() == View.VISIBLE) {
                showDiscoverTab();
            } else if (messagesIndicator.getVisibility() == View.VISIBLE) {
                showMessagesTab();
            } else if (offersIndicator.getVisibility() == View.VISIBLE) {
                showOffersTab();
            } else {
                showDiscoverTab();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Three tab labels get click listeners here; offers is opened through the bottom
        // navigation or the launch target.
        randomChatTabText.setOnClickListener(v -> onRandomChatTabClick(v));
        discoverTabText.setOnClickListener(v -> onDiscoverTabClick(v));
        messagesTabText.setOnClickListener(v -> onMessagesTabClick(v));

        try {
            ((Toolbar) findViewById(R.id.toolbar_actionbar)).setOnClickListener(v -> onToolbarClick(v));
        } catch (Error | Exception e) {
            e.printStackTrace();
        }

        headerLayout.setOnClickListener(v -> onPaymentClick(v));

        shareImage.setOnClickListener(v -> onShareClick(v));

        profileImage.setOnClickListener(v -> onProfileImageClick(v));


        if (pendingTarget != null) {
            if (pendingTarget.equalsIgnoreCase(Extras.TARGET_OFFERS)) {
                // Menu index 2 is the same item that LoadUserHomeTask shows or hides from the home
                // data's offer tab flag.
                bottomNavigation.getMenu().getItem(2).setChecked(true);
                showOffersTab();
            }
        }

        goProText.setOnClickListener(v -> onGoProTextClick(v));
        coinBalanceLayout.setOnClickListener(v -> onCoinBalanceClick(v));
        messageLimitLayout.setOnClickListener(v -> onMessageLimitClick(v));


        // The drawer is locked closed, so swipes cannot open it. The NavigationDrawerFragment is
        // looked up through the framework fragment manager, not the support manager used for the
        // tabs.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigationDrawer = (NavigationDrawerFragment) getFragmentManager()
                .findFragmentById(R.id.nav_view);
        navigationDrawer.setUp(R.id.nav_view, drawerLayout, toolbar);
        navigationDrawer.closeDrawer();
    }

    /**
     * sticky = true also delivers the latest sticky LoginOptionEvent held by EventBus at
     * registration time. GUEST matches none of the checks and sets no flag, and no flag ever goes
     * back to false.
     */
    @Subscribe(sticky = true)
    public void listenLoginOptionButtonVisibility(LoginOptionEvent loginOptionEvent) {
        if (loginOptionEvent.getLoginOption().equalsIgnoreCase(FACEBOOK))
            facebookLoginEnabled = true;
        if (loginOptionEvent.getLoginOption().equalsIgnoreCase(GOOGLE))
            googleLoginEnabled = true;
        if (loginOptionEvent.getLoginOption().equalsIgnoreCase(EMAIL))
            emailLoginEnabled = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the progress dialog from outliving the activity window.
        if (progressDialog != null)
            progressDialog.dismiss();

        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        // Re-arms the guest login popup and the low-coin payment popup for the next time this
        // screen is created.
        CHPreferenceManager.getInstance().setCanShowPopup(true);
        // Cancels the home request if it is still pending, matched by the tag set in
        // fetchUserHome.
        requestQueue.cancelAll(this);
        if (currentActivity == this)
            currentActivity = null;
    }

    @Subscribe
    public void onPartnerNotAvailable(PartnerNotAvailableEvent partnerNotAvailableEvent) {
        synchronized (this) {
        }
    }

    @Subscribe
    public void onReceiveCallDistributionPopup(CallDistributionEvent callDistributionEvent) {
        // Opens the call distribution screen with the event's extras, but only while CallActivity
        // is not active.
        if (callDistributionEvent != null) {
            if (!CallActivity.Companion.isActive()) {
                Intent callDistributionIntent =
                        new Intent(MainActivityTabs.this, CallDistributionActivity.class);
                callDistributionIntent.putExtras(callDistributionEvent.getExtras());
                startActivity(callDistributionIntent);
            }
        }
    }

    @Subscribe
    public void onReceiveCallDurationPopup(CallDurationEvent callDurationEvent) {
        synchronized (this) {
            // Every non-null duration event opens CallDurationActivity with its extras, whether or
            // not a call screen is active.
            if (callDurationEvent != null) {
                Intent callDurationIntent =
                        new Intent(MainActivityTabs.this, CallDurationActivity.class);
                callDurationIntent.putExtras(callDurationEvent.getExtras());
                startActivity(callDurationIntent);
            }
        }
    }

    @Subscribe
    public void onReceiveRtmRegistered(RtmRegisteredEvent rtmRegisteredEvent) {
        // Once this is true, later syncFcmToken calls return before logging in again.
        rtmRegistered = rtmRegisteredEvent.isRegistered();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The home data is fetched again on every resume when a network is available, so balances
        // and limits are reloaded each time the screen returns. The video call service work is
        // enqueued on every resume as well.
        if (!isNetworkAvailable()) {
            Logger.showToast(getResources().getString(R.string.internet));
        } else {
            fetchUserHome(AppConstants.USER_HOME_URL);
        }
        StartVideoCallServiceWork.Companion.enqueue(this);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadUserHomeTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String responseJson = params[0];
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            try {
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                factory.createJsonParser(responseJson);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                Gson gson = new Gson();
                // Gson fills userHome, and the string is returned unchanged for onPostExecute.
                userHome = gson.fromJson(responseJson, UserHomeBean.class);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (JsonMappingException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return responseJson;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            UserUtils.INSTANCE.sendUserAttributes(userHome);

            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Index 2 is the offers item, shown only when the home data's offer tab flag is true.
            MenuItem offersItem = bottomNavigation.getMenu().getItem(2);
            offersItem.setVisible(userHome.getOfferTab());

            try {
                coinCount = String.valueOf(userHome.getCoin());
                coinPerMessage = String.valueOf(userHome.getCoinPerMessage());

                // A null message count leaves messageCount and the stored message value as they
                // were.
                if (userHome.getMessage() != null) {
                    messageCount = String.valueOf(userHome.getMessage());
                }

                isGuest = userHome.getIsGuest();
                planName = userHome.getPlanName();
                CHPreferenceManager.getInstance().putString("KEY_MY_NAME", userHome.getName());
                CHPreferenceManager.getInstance().putString("KEY_MY_UID", userHome.getUserId());
                // Called again now that a home load has finished.
                syncFcmToken();

                // The guest popup needs three things: a guest account, the server's showPopup flag
                // and the stored can-show-popup flag. The login handlers and the close button
                // clear that flag.
                if (isGuest && userHome.getShowPopup()) {
                    if (CHPreferenceManager.getInstance().canShowPopup())
                        showLoginOptionDialog(userHome.getPopup());
                }

                try {
                    CHPreferenceManager.getInstance().putString("image_url", userHome.getImage());
                    CHPreferenceManager.getInstance().putBoolean("", isGuest);
                    CHPreferenceManager.getInstance().putString("vip", planName);
                    CHPreferenceManager.getInstance().putString("user_type", userHome.getUserType());
                    CHPreferenceManager.getInstance().putString("coin", coinCount);
                    CHPreferenceManager.getInstance().putString("1", coinPerMessage);
                    // A null total is stored as the text "null".
                    if (userHome.getTotalMessage() != null) {
                        CHPreferenceManager.getInstance().putString("freeMsg", String.valueOf(userHome.getTotalMessage()));
                    } else {
                        CHPreferenceManager.getInstance().putString("freeMsg", "null");
                    }

                    if (userHome.getMessage() != null) {
                        CHPreferenceManager.getInstance().putString("message", messageCount);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    profileImage.setVisibility(View.VISIBLE);
                    try {
                        // A non-empty image URL is stored and then URL-decoded as UTF-8 before
                        // loading, so "a%20b" becomes "a b"; a null or empty one shows the default
                        // avatar.
                        if (userHome.getImage() != null && !userHome.getImage().equalsIgnoreCase("")) {
                            CHPreferenceManager.getInstance().putString("KEY_MY_IMAGE", userHome.getImage());

                            try {
                                String decodedImageUrl =
                                        URLDecoder.decode(userHome.getImage(), "UTF-8");
                                ImageLoader.loadImage(profileImage, decodedImageUrl);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else
                            profileImage.setImageResource(R.drawable.guy_avatars);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // A plan named Vip in any case gets the thank-you caution text; every other
                    // plan gets the buy coins toolbar label.
                    if (!TextUtils.isEmpty(userHome.getPlanName()) &&
                            userHome.getPlanName().equalsIgnoreCase("Vip")) {
                        goProToolbarText.setVisibility(View.VISIBLE);
                        goProText.setText(R.string.vip_text_thank_you);
                    } else {
                        goProToolbarText.setVisibility(View.VISIBLE);
                        goProToolbarText.setText(R.string.buy_coins);

                        if (TextUtils.isEmpty(userHome.getCaution())) {
                            goProText.setVisibility(View.GONE);
                        } else {
                            if (freeCoinsLayout.getVisibility() == View.VISIBLE)
                                goProText.setVisibility(View.GONE);
                            else {
                                goProText.setVisibility(View.GONE);
                                goProText.setText(userHome.getCaution());
                            }
                        }
                    }

                    if (userHome.getTotalMessage() != null) {
                        // With a total present, the limit reads message/total, so 3 of 10 shows
                        // "3/10". A null total shows the infinity string at 34sp instead.
                        contactLimitText.setText(userHome.getMessage() + "/" + userHome.getTotalMessage());
                    } else {
                        contactLimitText.setText(getApplicationContext().getString(R.string.infinity));
                        contactLimitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
                    }

                    if (userHome.getCoin() != null) {
                        // Negative balances display as 0, so -5 shows "0".
                        if (userHome.getCoin() < 0)
                            chatLimitText.setText("0");
                        else
                            chatLimitText.setText(String.valueOf(userHome.getCoin()));
                    }

                    // Each free coins text is shown only when the home data carries it and hidden
                    // otherwise.
                    if (userHome.getFreecoinHeading() != null) {
                        freeCoinsTitle.setVisibility(View.VISIBLE);
                        freeCoinsTitle.setText(userHome.getFreecoinHeading());
                    } else {
                        freeCoinsTitle.setVisibility(View.GONE);
                    }

                    if (userHome.getFreecoinDescription() != null) {
                        freeCoinsDescription.setVisibility(View.VISIBLE);
                        freeCoinsDescription.setText(userHome.getFreecoinDescription());
                    } else {
                        freeCoinsDescription.setVisibility(View.GONE);
                    }

                    if (userHome.getFreecoinDisclaimer() != null) {
                        freeCoinsDisclaimer.setVisibility(View.VISIBLE);
                        freeCoinsDisclaimer.setText(userHome.getFreecoinDisclaimer());
                    } else {
                        freeCoinsDisclaimer.setVisibility(View.GONE);
                    }

                    // Balances under 50 open the payment modes once: the flag is cleared first, so
                    // later home loads skip it until onDestroy sets it back. A coin of 30 opens it
                    // and 50 does not. A null coin fails on unboxing, and the catch below skips
                    // the remaining steps.
                    if (userHome.getCoin() < 50 &&
                            CHPreferenceManager.getInstance().canShowPopup()) {
                        CHPreferenceManager.getInstance().setCanShowPopup(false);
                        showPaymentModes(userHome.getCoin());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("currentColor", Color.WHITE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs the permission and location check every time the activity becomes visible.
        checkLocationPermissions();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        // The drawer's currentSelectedPosition decides the action, not the position argument, and
        // only while the drawer is open. Positions 0 (account) and 2 (GoProActivity) need a
        // network, 3 goes to CallNavigator.openFromDrawer and 4 shows the login dialog; 1 and any
        // other position do nothing.
        fragmentManager = getSupportFragmentManager();

        if (navigationDrawer != null) {
            if (navigationDrawer.isDrawerOpen()) {
                switch (navigationDrawer.currentSelectedPosition) {
                    case 0:
                        if (!isNetworkAvailable()) {
                            Logger.showToast(getResources().getString(R.string.internet));
                            return;
                        }
                        openMyAccount();
                        break;
                    case 1:
                        break;
                    case 2:
                        if (!isNetworkAvailable()) {
                            Logger.showToast(getResources().getString(R.string.internet));
                            return;
                        }
                        startActivity(new Intent(MainActivityTabs.this, GoProActivity.class));
                        break;
                    case 3:
                        CallNavigator.openFromDrawer(MainActivityTabs.this);
                        break;
                    case 4:
                        showLoginOptionDialog(null);
                        break;
                    default:

                        break;
                }
            }
        }
    }
}
