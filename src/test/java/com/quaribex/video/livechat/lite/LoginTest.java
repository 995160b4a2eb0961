/*
 * Robolectric tests of the sign-in screen, each starting signed out against a shared stub server
 * and ticking or leaving the disclaimer checkbox before acting. The tests cover the guest, Google,
 * Facebook and email paths, the age question answered through the dialog helper, server failures
 * and the install referrer report. Each path is checked by the next started activity, the stored
 * token and uid, and the last request the stub server saw. The chosen Google account is cleared
 * after each test so it cannot leak into another.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.quaribex.video.livechat.lite.activities.EditPersonalInfo;
import com.quaribex.video.livechat.lite.activities.FacebookActivity;
import com.quaribex.video.livechat.lite.activities.Login;
import com.quaribex.video.livechat.lite.activities.LoginWithEmail;
import com.quaribex.video.livechat.lite.activities.MainActivityTabs;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The stub server is shared across the class and is never reset here, so tests rely on user
     * 101 and its data as the server holds them.
     */
    private static final StubServer server = Stub.server();

    @org.junit.Before
    public void signedOut() {
        // Clearing preferences leaves no token or uid, which later shows as getToken returning an
        // empty string.
        CHPreferenceManager.getInstance().clear();
    }

    @After
    public void tearDown() {
        GoogleSignIn.setAccountToChoose(null);
    }

    /**
     * Builds the login screen and sets the disclaimer tick, since every sign-in button checks it
     * before doing anything.
     */
    private static Login launch(boolean ticked) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((CheckBox) login.findViewById(R.id.disclaimer_checkbox)).setChecked(ticked);
        return login;
    }

    @Test
    public void launchShowsTheSignInsTermsAndCheckboxAndNeedsTheTick() {
        Login login = launch(false);
        // The checkbox comes last so clicking it, which ticks it, cannot affect the unticked
        // checks of the buttons before it; it is also the only control that gives no reminder
        // toast.
        for (int id : new int[]{R.id.login_with_google, R.id.login_with_facebook, R.id.login_with_email,
                R.id.login_with_visitor, R.id.disclaimer_checkbox}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
            login.findViewById(id).performClick();
            if (id != R.id.disclaimer_checkbox) {
                assertEquals(login.getString(R.string.check_conditions), ShadowToast.getTextOfLatestToast());
            }
        }
        Spanned terms = (Spanned) ((TextView) login.findViewById(R.id.disclaimer)).getText();
        // Span order follows the text: index 0 is the terms link and index 1 the privacy link.
        ClickableSpan[] links = terms.getSpans(0, terms.length(), ClickableSpan.class);
        assertEquals("Terms of usage", terms.subSequence(terms.getSpanStart(links[0]), terms.getSpanEnd(links[0])).toString());
        assertEquals("Privacy Policy", terms.subSequence(terms.getSpanStart(links[1]), terms.getSpanEnd(links[1])).toString());
        links[1].onClick(login.findViewById(R.id.disclaimer));
        // Clicking the privacy link opens a view of the policy URL.
        assertEquals("https://policy.example", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void decliningTheAgeQuestionLeaves() {
        Login login = launch(true);
        login.findViewById(R.id.login_with_visitor).performClick();
        // Answering no to the age question finishes the screen without starting anything.
        UiWait.answer(false);
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void guestSignInOpensTheProfileFormOfTheNewProfile() {
        Login login = launch(true);
        login.findViewById(R.id.login_with_visitor).performClick();
        UiWait.answer(true);
        Intent next = UiWait.nextStarted();
        assertEquals(EditPersonalInfo.class.getName(), next.getComponent().getClassName());
        // The new guest's token is passed to the profile form, and the server maps that session
        // token to the new uid.
        String token = CHPreferenceManager.getInstance().getToken();
        assertEquals(token, next.getStringExtra("user_token"));
        String id = CHPreferenceManager.getInstance().getUserId();
        assertEquals(id, server.sessions.get(token));
        assertTrue(server.users.get(id).get("isGuest").getAsBoolean());
        // The last request to the root path must carry is_guest=1.
        assertEquals("1", server.last("/").q("is_guest"));
    }

    @Test
    public void googleSignInOfAKnownProfileOpensHome() {
        // User 101 is given a birth date, and with it the Google sign-in leads straight to home
        // instead of the profile form.
        server.users.get("101").addProperty("dob", "05-Jan-1999");
        GoogleSignIn.setAccountToChoose(GoogleSignInAccount.create("g-1", "asha@example.com", "Asha Devi", "Rao", null));
        Login login = launch(true);
        login.findViewById(R.id.login_with_google).performClick();
        UiWait.answer(true);
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // The sign-in intent started for a result also appears as the next started activity.
        assertEquals(signIn, shadowOf(login).getNextStartedActivity());
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        Intent next = UiWait.nextStarted();
        assertEquals(MainActivityTabs.class.getName(), next.getComponent().getClassName());
        assertEquals("101", CHPreferenceManager.getInstance().getUserId());
        assertEquals("google", server.last("/").q("source"));
        assertEquals("Asha Devi", server.last("/").q("first_name"));
        assertEquals("asha@example.com", CHPreferenceManager.getInstance().getString("email"));
    }

    @Test
    public void cancelledGoogleSignInKeepsTheUserOut() {
        Login login = launch(true);
        login.findViewById(R.id.login_with_google).performClick();
        UiWait.answer(true);
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // A cancelled result with no data must show the failure toast and store no token.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals("Google login failed!", ShadowToast.getTextOfLatestToast());
        assertEquals("", CHPreferenceManager.getInstance().getToken());
    }

    @Test
    public void failedGuestAndGoogleSignInsCloseTheirDialogs() {
        // The first login lookup returns 500, so the guest path fails with the server error toast.
        server.replyOnce.put("GET /v1/logins", new StubServer.Reply(500, StubServer.message(500, "down")));
        Login login = launch(true);
        login.findViewById(R.id.login_with_visitor).performClick();
        UiWait.answer(true);
        UiWait.waitFor(() -> login.getString(R.string.server).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must be dismissed after the failure, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Clearing toasts stops the next wait from passing on the guest path's toast still being
        // the latest.
        ShadowToast.reset();
        // This time the sign-in POST fails, after a successful Google account pick.
        server.replyOnce.put("POST /", new StubServer.Reply(500, StubServer.message(500, "down")));
        GoogleSignIn.setAccountToChoose(GoogleSignInAccount.create("g-2", "ravi@example.com", "Ravi", "Iyer", null));
        login.findViewById(R.id.login_with_google).performClick();
        UiWait.answer(true);
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        UiWait.waitFor(() -> login.getString(R.string.server).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void facebookAndEmailButtonsOpenTheirScreens() {
        Login login = launch(true);
        login.findViewById(R.id.login_with_facebook).performClick();
        UiWait.answer(true);
        assertEquals(FacebookActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.login_with_email).performClick();
        UiWait.answer(true);
        assertEquals(LoginWithEmail.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStoresInstallReferrerIsReportedAtLaunch() {
        // The Play Store and its referrer service, as a device has them.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo store = new android.content.pm.PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        android.content.ComponentName service = new android.content.ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.serviceInfo = new android.content.pm.ServiceInfo();
        info.serviceInfo.packageName = service.getPackageName();
        info.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding the referrer intent returns this stub, whose method c answers with the referrer
        // details.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=friend");
                // The click time is 100 and the install start 200, and the server must receive 200
                // as installBeginTime.
                details.putLong("referrer_click_timestamp_seconds", 100);
                details.putLong("install_begin_timestamp_seconds", 200);
                details.putBoolean("google_play_instant", false);
                return details;
            }
        });
        // The disclaimer is left unticked, since the referrer is reported at launch whatever the
        // tick.
        launch(false);
        UiWait.waitFor(() -> server.data.has("installReferrer"));
        assertEquals("utm_source=friend", server.data.getAsJsonObject("installReferrer").get("referrerUrl").getAsString());
        assertEquals(200, server.data.getAsJsonObject("installReferrer").get("installBeginTime").getAsLong());
        // The report also carries this app's package name as appId.
        assertEquals(app.getPackageName(), server.data.getAsJsonObject("installReferrer").get("appId").getAsString());
    }
}
