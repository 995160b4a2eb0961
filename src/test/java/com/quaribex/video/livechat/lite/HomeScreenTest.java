/*
 * Robolectric tests of the home tab screen against a shared stub server, with user 101 signed in
 * before each test and a push token delivered through the messaging service. Each test builds the
 * activity, waits for the coin and message counters to load, then drives clicks, dialogs, drawer
 * items or peer messages. It checks what the server records, what the screen shows and which
 * activity starts next. Preferences and server data are reset before each test, and the chosen
 * language is cleared after each one, so no test's state reaches the next.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.quaribex.video.livechat.lite.activities.CallDurationActivity;
import com.quaribex.video.livechat.lite.activities.EmailVerifyOTPActivity;
import com.quaribex.video.livechat.lite.activities.GoProActivity;
import com.quaribex.video.livechat.lite.activities.Login;
import com.quaribex.video.livechat.lite.activities.LoginWithEmail;
import com.quaribex.video.livechat.lite.activities.MainActivityTabs;
import com.quaribex.video.livechat.lite.activities.MyAccountActivity;
import com.quaribex.video.livechat.lite.activities.MyProfileActivity;
import com.quaribex.video.livechat.lite.fcm.QuariBexMessagingService;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

import discover.OffersFragment;
import randomchat.RandomChatFragment;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * One stub server serves every test in the class, so its data persists between tests unless
     * reset.
     */
    private static final StubServer server = Stub.server();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInWithAPushToken() {
        // Clearing server data here means coin, guest and location changes made by one test never
        // reach the next.
        server.reset();
        // Preferences are wiped first so the uid and token written below are the only sign-in
        // state the screen sees.
        CHPreferenceManager.getInstance().clear();
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "101");
        CHPreferenceManager.getInstance().putString("token", "tok-h");
        // The push service hands the app its token.
        Robolectric.buildService(QuariBexMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-1")).create().startCommand(0, 1);
        // Granting every runtime permission up front lets the home screen skip its explanation
        // dialog; the permission test denies one again to bring that dialog back.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @org.junit.After
    public void noLanguageCarriedIntoOtherTests() {
        // The Hindi test stores a language in preferences, and an empty value here stops later
        // tests from starting in Hindi.
        CHPreferenceManager.getInstance().putString("lang", "");
    }

    /**
     * Builds the activity through its full lifecycle and returns only after the coin counter has
     * text, which means the profile has arrived from the server.
     */
    private static MainActivityTabs home() {
        MainActivityTabs home = Robolectric.buildActivity(MainActivityTabs.class).setup().get();
        // An empty chat_limit means the user data has not been applied yet, so assertions on
        // counters would race the load.
        UiWait.waitFor(() -> ((TextView) home.findViewById(R.id.chat_limit)).length() > 0);
        return home;
    }

    private static String text(MainActivityTabs home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void theUserHomeFillsCoinsMessagesAndPlanAndTheTabsSwitch() {
        MainActivityTabs home = home();
        // The token handed to the messaging service in setup must reach the server record of user
        // 101, proving the service uploads it.
        assertEquals("fcm-1", server.users.get("101").get("fcmToken").getAsString());
        assertEquals("120", text(home, R.id.chat_limit));
        assertEquals("5/5", text(home, R.id.contact_limit));
        assertEquals(View.VISIBLE, home.findViewById(R.id.toolbar_gopro).getVisibility());
        assertEquals("Free coins", text(home, R.id.free_coins_title));

        home.findViewById(R.id.mBtm_Tab1).performClick();
        UiWait.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof RandomChatFragment);
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.free_coins);
        UiWait.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof OffersFragment);
        // The latest logged analytics event is taken, since the tab switch logs its event after
        // the earlier ones.
        FirebaseAnalytics.LoggedEvent event = FirebaseAnalytics.getInstance(home).events
                .get(FirebaseAnalytics.getInstance(home).events.size() - 1);
        assertEquals("Offer Screen Tab Open", event.params.getString("screen_name"));
    }

    @Test
    public void underFiftyCoinsTheHomeScreenOffersCoinsThatLeadToTheCoinPlans() {
        // Exactly 50 coins must not trigger the offer, so the popup flag stays allowed; 35 then
        // falls under the limit and shows the low-coins dialog.
        server.users.get("101").addProperty("coins", 50);
        home();
        assertTrue(CHPreferenceManager.getInstance().canShowPopup());
        server.users.get("101").addProperty("coins", 35);
        home();
        androidx.appcompat.app.AlertDialog offer = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.low_coins_title), ((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Accepting the offer must open the plan screen with plan_type "coin", not the general
        // subscription plans.
        UiWait.answer(true);
        Intent plans = UiWait.nextStarted();
        assertEquals(GoProActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals("coin", plans.getStringExtra("plan_type"));
    }

    @Test
    public void withoutAPushTokenTheHomeScreenCloses() {
        // Emptying FCM_TOKEN in the shared instance overrides the token the service stored, so the
        // screen finishes during setup instead of loading.
        CHPreferenceManager.getSharedInstance().putString("FCM_TOKEN", "");
        MainActivityTabs home = Robolectric.buildActivity(MainActivityTabs.class).setup().get();
        assertTrue(home.isFinishing());
    }

    @Test
    public void theOnlineSwitchSendsTheStatusAndFallsBackOnError() {
        MainActivityTabs home = home();
        SwitchCompat online = home.findViewById(R.id.switch_dnd);
        online.setChecked(true);
        // The stored status 1 is the sign the server accepted the change, and only then are the
        // server flag and the label checked.
        UiWait.waitFor(() -> CHPreferenceManager.getInstance().getInt("KEY_ONLINE_STATUS") == 1);
        assertTrue(server.users.get("101").get("online").getAsBoolean());
        assertEquals(home.getString(R.string.online), text(home, R.id.tv_online_offline));
        // Switching the uid to one the server does not know makes the next status update fail.
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "nobody");
        online.setChecked(false);
        // After the failed update the switch must return to checked, so the test waits for
        // isChecked to become true again.
        UiWait.waitFor(online::isChecked);
    }

    /** The geocoder knows one place, Pune. */
    @org.robolectric.annotation.Implements(Geocoder.class)
    public static class PuneGeocoder {
        /**
         * Volatile because the lookup writes it on a worker thread and the test thread reads it
         * afterwards.
         */
        static volatile boolean onMainThread;

        @org.robolectric.annotation.Implementation
        protected java.util.List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Records whether the lookup ran on the main looper, so the test can require it to run
            // in the background.
            onMainThread = android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
            // A single Address carrying the given coordinates, with country IN and locality Pune,
            // is returned for any request.
            Address address = new Address(Locale.US);
            address.setCountryCode("IN");
            address.setLocality("Pune");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = PuneGeocoder.class)
    public void theLocationIsGeocodedAndReported() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The location provider must be enabled and hold a fix before the screen is built, since
        // the screen reads the location while it loads.
        shadowOf(manager).setLocationEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.5);
        fix.setLongitude(73.8);
        shadowOf(manager).simulateLocation(fix);
        home();
        UiWait.waitFor(() -> server.users.get("101").has("location"));
        // The locality comes from the shadow geocoder, so "Pune" proves the fix at 18.5, 73.8 went
        // through geocoding before upload.
        assertEquals("Pune", server.users.get("101").getAsJsonObject("location").get("locality").getAsString());
        // The lookup blocks, so it runs off the main thread.
        assertFalse(PuneGeocoder.onMainThread);
    }

    @Test
    public void missingPermissionsAreExplainedThenAskedFor() {
        // Only the camera is denied, so only its rationale should lead to a new request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivityTabs home = Robolectric.buildActivity(MainActivityTabs.class).setup().get();
        // Accepting the explanation dialog triggers the system permission request.
        UiWait.answer(true);
        // The request carries the whole permission list, with the camera at index 4, fifth in the
        // order the screen asks for them.
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[4]);
    }

    @Test
    public void aGuestIsOfferedTheSignInsAndTheDrawerOpensTheAccount() {
        // Marking user 101 as a guest makes the home screen show the sign-in options dialog once
        // the profile loads.
        server.users.get("101").addProperty("isGuest", true);
        MainActivityTabs home = home();
        android.app.Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Sign in to keep your coins and chats", ((TextView) options.findViewById(R.id.popup_login_txt)).getText().toString());
        assertEquals(View.VISIBLE, options.findViewById(R.id.dialog_login_with_google).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.dialog_login_with_email).getVisibility());
        // Google and email are offered to guests while the Facebook option stays hidden.
        assertEquals(View.GONE, options.findViewById(R.id.dialog_login_with_facebook).getVisibility());
        options.findViewById(R.id.cancel_popup).performClick();
        // Cancelling the popup must turn off the popup flag so it is not shown again.
        assertFalse(CHPreferenceManager.getInstance().canShowPopup());

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(home.findViewById(R.id.nav_view), false);
        ExpandableListView drawer = (ExpandableListView) home.findViewById(R.id.nav_view);
        // The first drawer entry leads to the account screen.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        assertEquals(MyAccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGuestSigningInFromThePopupByGoogleOrEmailKeepsTheAccountAndCoins() {
        // Google sign-in returns this account for both loop passes; it is cleared at the end so
        // other tests do not sign in as it.
        GoogleSignIn.setAccountToChoose(GoogleSignInAccount.create("g-9", "gus@example.com", "Gus", "Tan", null));
        for (String source : new String[]{"google", "email"}) {
            // Each pass resets the server so the email pass starts from the same fresh guest, not
            // the user the Google pass already upgraded.
            server.reset();
            server.users.get("101").addProperty("isGuest", true);
            MainActivityTabs home = home();
            ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
            android.app.Dialog options = ShadowDialog.getLatestDialog();
            ((CheckBox) options.findViewById(R.id.disclaimer_checkbox)).setChecked(true);
            options.findViewById(source.equals("google") ? R.id.dialog_login_with_google : R.id.dialog_login_with_email).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            if (source.equals("google")) {
                Login login = Robolectric.buildActivity(Login.class, next).setup().get();
                // The Google picker result is fed back as RESULT_OK to the intent the login screen
                // launched for a result.
                shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
            } else {
                LoginWithEmail screen = Robolectric.buildActivity(LoginWithEmail.class, next).setup().get();
                ((EditText) screen.findViewById(R.id.email_input)).setText("gus@example.com");
                screen.findViewById(R.id.btn_continue).performClick();
                EmailVerifyOTPActivity otp = Robolectric.buildActivity(EmailVerifyOTPActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
                UiWait.waitFor(() -> server.table("otps").size() > 0);
                // The OTP is read from the first stored OTP record, just as the user would read it
                // from the mail.
                String code = server.table("otps").entrySet().iterator().next().getValue().getAsJsonObject().get("otp").getAsString();
                ((EditText) otp.findViewById(R.id.otp_edit)).setText(code);
                otp.findViewById(R.id.btn_submit).performClick();
            }
            // Waits until the server records the chosen sign-in source on user 101.
            UiWait.waitFor(() -> source.equals(StubServer.str(server.users.get("101"), "source", null)));
            // After either path the uid stays 101 and the 120 coins remain, so the guest account
            // is upgraded in place instead of replaced.
            assertEquals(120, server.users.get("101").get("coins").getAsInt());
            assertEquals("101", CHPreferenceManager.getInstance().getUserId());
        }
        GoogleSignIn.setAccountToChoose(null);
    }

    @Test
    public void choosingHindiInTheDrawerShowsTheTabsAndDrawerInHindiAlsoAfterARestart() {
        org.robolectric.android.controller.ActivityController<MainActivityTabs> controller = Robolectric.buildActivity(MainActivityTabs.class).setup();
        ExpandableListView drawer = (ExpandableListView) controller.get().findViewById(R.id.nav_view);
        // Clicks the second group and then the entry at flat position 3, which the assertions
        // expect to switch the app to Hindi.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        drawer.performItemClick(null, 3, 0);
        // Idling the main looper lets the language change, and any recreation it triggers, finish
        // before the labels are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertHindi(controller.get());
        // The app starts again, in the device's language.
        RuntimeEnvironment.setQualifiers("en");
        assertHindi(Robolectric.buildActivity(MainActivityTabs.class).setup().get());
    }

    /**
     * Checks two places that are filled at different times: the bottom tab label and the first
     * drawer row.
     */
    private static void assertHindi(MainActivityTabs home) {
        assertEquals("खोजें", text(home, R.id.mBtm_Tab2));
        ExpandableListView drawer = (ExpandableListView) home.findViewById(R.id.nav_view);
        assertEquals("मेरा खाता", ((TextView) drawer.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void aMessageSentWhileHomeShowsFreeMessagesUsesOneAndNoCoin() {
        // Starts at 5 free messages out of 5 with 120 coins.
        assertEquals("5/5", text(home(), R.id.contact_limit));
        Intent profile = new Intent(app, MyProfileActivity.class).putExtra("id", "107");
        Robolectric.buildActivity(MyProfileActivity.class, profile).setup().get().findViewById(R.id.tv_send_message).performClick();
        // The profile send is done once the server records messagesUsed for user 101.
        UiWait.waitFor(() -> server.users.get("101").has("messagesUsed"));
        MainActivityTabs home = home();
        // A fresh home screen shows 4/5 while the coins stay at 120, so the free message was used
        // and no coin was charged.
        assertEquals("4/5", text(home, R.id.contact_limit));
        assertEquals("120", text(home, R.id.chat_limit));
    }

    @Test
    public void toolbarActionsBackTwiceAndCallEvents() {
        MainActivityTabs home = home();
        // The header banner opens the paid plans, and share opens a chooser, not a direct target.
        home.findViewById(R.id.header_frgment).performClick();
        assertEquals(GoProActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.toolbar_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());

        // The server tells the call session, as an RTM peer, of a finished call and a user to call.
        auth.AuthSession serverSession = new auth.AuthSession(home);
        serverSession.start();
        io.agora.rtm.RtmClient serverPeer = serverSession.getRtmClient();
        serverPeer.login(null, "server", null);
        // A call_duration message of 95 seconds must open the duration screen, which formats it as
        // 1:35, one minute and 35 seconds.
        serverPeer.sendMessageToPeer("101", serverPeer.createMessage("{\"type\":\"call_duration\",\"name\":\"Ben\",\"duration\":95}"), null, null);
        Intent duration = UiWait.nextStarted();
        assertEquals(CallDurationActivity.class.getName(), duration.getComponent().getClassName());
        CallDurationActivity shown = Robolectric.buildActivity(CallDurationActivity.class, duration).setup().get();
        assertEquals("Your call with Ben lasted 1:35", ((TextView) shown.findViewById(R.id.call_duration_text)).getText().toString());

        // A call_distribution message opens the call offer screen and passes the userId 103 as the
        // USERID extra.
        serverPeer.sendMessageToPeer("101", serverPeer.createMessage("{\"type\":\"call_distribution\",\"name\":\"Chloe\",\"userId\":\"103\"}"), null, null);
        Intent offer = UiWait.nextStarted();
        assertEquals(app.discover.CallDistributionActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("103", offer.getStringExtra("USERID"));

        // The first back press only shows the exit hint; the second, right after it, finishes the
        // screen.
        home.onBackPressed();
        assertEquals(home.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
