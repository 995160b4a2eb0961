/*
 * A shared base for the app's screens. onCreate applies the saved language and copies the sign-in
 * extras into fields. Helper methods show the coin and call dialogs and switch the shared video
 * engine on or off for live previews. Subclasses must call super.onCreate before setContentView so
 * the locale is in place.
 */
package com.quaribex.video.livechat.lite.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.quaribex.video.livechat.lite.R;

/** The base of the app's screens. */
public abstract class BaseActivity extends AppCompatActivity {

    public boolean isNetworkAvailable() {
        // A new checker is made on each call, so the answer reflects the connection at that
        // moment.
        return new connectivity.NetworkChecker(this).isConnected();
    }

    /** The low-coins dialog: the balance, and a way to the coin plans. */
    public void showLowCoinsDialog(int coins) {
        app.ui.CallNavigator.showInsufficientCoins(this, coins, "video");
    }

    public void showLowBalanceDialog(Integer coins) {
        // A null balance is shown as 0.
        showLowCoinsDialog(coins == null ? 0 : coins);
    }

    /** An incoming call cannot be taken: the coins are fewer than a video call needs. */
    public void onCallUnavailable(com.quaribex.video.livechat.lite.model.Call.CallSettings settings) {
        // The required and available coin counts are formatted into the message, and the dialog
        // can be dismissed with back.
        app.ui.DialogHelper.showAlertDialog(this, getString(R.string.call_unavailable_title),
                getString(R.string.call_needs_coins, settings.getRequiredCoins(), settings.getAvailableCoins()), true);
    }

    /** Before a live preview joins its channel: the video engine's video is switched on. */
    public void startPlaybackCheck() {
        app.call.CallEngine engine = session.AuthSessionProvider.getRtcEngine(getApplication());
        // When no engine is available, nothing happens.
        if (engine != null) {
            engine.enableVideo();
        }
    }

    /** Stops the live preview: the video engine leaves the channel it joined. */
    public void stopVideoEngine() {
        app.call.CallEngine engine = session.AuthSessionProvider.getRtcEngine(getApplication());
        if (engine != null) {
            // Leaves whatever channel the engine is in, not a particular one.
            engine.leaveChannel();
        }
    }

    /** Login options, as LoginOptionVisibilityEvent names them (compared ignoring case). */
    public static final String FACEBOOK = "facebook";
    public static final String GUEST = "guest";
    public static final String GOOGLE = "google";
    public static final String EMAIL = "email";

    /** The signing-in user's details, as the sign-in and profile screens pass them on. */
    protected String deviceToken, accountId, firstName, lastName, avatarUrl, email, gender, profileImageUrl;
    protected String baseEmail, baseFirstName, baseLastName, baseGender;
    protected String userEmail, userFirstName, userLastName, userGender;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language chosen in the drawer, before the screen's layout is inflated.
        ui.LocaleHelper.setLocale(this, com.quaribex.video.livechat.lite.provider.CHPreferenceManager.getInstance().getString("lang"));
        android.content.Intent intent = getIntent();
        if (intent != null) {
            // The base and user fields start from the same extras; a missing extra leaves both
            // null.
            baseEmail = userEmail = intent.getStringExtra("email");
            baseFirstName = userFirstName = intent.getStringExtra("Fname");
            baseLastName = userLastName = intent.getStringExtra("Lname");
            baseGender = userGender = intent.getStringExtra("gender");
        }
    }

    /** The low-coins offer: the buy-coins dialog, whose "Get coins" opens the coin plans. */
    public void showPaymentModes(Integer coins) {
        // The coin count is not used; a null title and message select the low-coins text.
        app.ui.DialogHelper.showDialog(this, null, null, true);
    }
}
