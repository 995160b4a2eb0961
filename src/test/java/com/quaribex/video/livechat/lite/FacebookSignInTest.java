/*
 * Robolectric tests of Facebook sign-in through FacebookActivity. LoginManager.setAccountToChoose
 * sets the account the login result carries, and signIn builds the screen, takes the login intent
 * it started for a result and hands a result code back to it. The tests then check the screen
 * started next, the social login request and user the StubServer recorded, the stored token and
 * the toast. A cancelled login must fall back to Login without storing a token.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.quaribex.video.livechat.lite.activities.EditPersonalInfo;
import com.quaribex.video.livechat.lite.activities.FacebookActivity;
import com.quaribex.video.livechat.lite.activities.Login;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {
    /**
     * Shared by every test here; server.replyOnce entries set before signIn shape the next social
     * login reply.
     */
    private static final StubServer server = Stub.server();

    @org.junit.Before
    public void signedOut() {
        // Clearing preferences first lets the empty-token checks show that the test's own sign-in
        // stored nothing.
        CHPreferenceManager.getInstance().clear();
    }

    /**
     * Builds FacebookActivity, reads the login it starts for a result, and delivers resultCode
     * with no data, returning the screen for further checks.
     */
    private static FacebookActivity signIn(int resultCode) {
        // The installed app is signed, as on a device (FacebookActivity hashes the signature).
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Writes a signature into the package info Robolectric keeps for the app, so reading the
        // signature in FacebookActivity finds one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("0102")};
        FacebookActivity fb = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        // The login intent is reused as the request when the result is delivered.
        Intent login = shadowOf(fb).getNextStartedActivityForResult().intent;
        // Robolectric also records a for-result start among plain starts; taking it here leaves
        // only screens started after the result for UiWait.nextStarted and the cancel test.
        shadowOf(fb).getNextStartedActivity();
        shadowOf(fb).receiveResult(login, resultCode, null);
        return fb;
    }

    @Test
    public void facebookSignInOfANewProfileOpensTheProfileFormWithTheNames() {
        // Account id fb-77 with its names and email; the request and extras below are checked
        // against these values.
        LoginManager.getInstance().setAccountToChoose("fb-77", "Dev Raj", "Patel", "dev@example.com");
        FacebookActivity fb = signIn(Activity.RESULT_OK);
        Intent next = UiWait.nextStarted();
        assertEquals(EditPersonalInfo.class.getName(), next.getComponent().getClassName());
        assertEquals("Dev Raj", next.getStringExtra("Fname"));
        assertEquals("fb-77", next.getStringExtra("account_id"));
        StubServer.Req req = server.last("/v1/social_logins");
        // The image sent to the server is the graph picture URL built from the account id fb-77.
        assertEquals("https://graph.facebook.com/fb-77/picture?type=large", req.q("image"));
        assertEquals("Dev Raj", req.q("first_name"));
        String id = CHPreferenceManager.getInstance().getUserId();
        // The user id now in preferences points at the server user created with the account's
        // email.
        assertEquals("dev@example.com", server.users.get(id).get("email").getAsString());
        // The screen finishes once it has opened the profile form.
        assertTrue(fb.isFinishing());
    }

    @Test
    public void aSignInReplyWithoutAUsableTokenEndsTheScreenWithAMessage() {
        LoginManager.getInstance().setAccountToChoose("fb-78", "Ria", "Sen", "ria@example.com");
        // Each pair is a reply body and the toast it must cause: a body with no token field, and
        // one whose token is an object rather than text.
        String[][] replies = {{"{\"message\":\"no token\"}", "ERR_TOKEN: Please try again!"},
                {"{\"token\":{\"id\":1}}", "The server is not answering right now. Please try again later."}};
        for (String[] reply : replies) {
            // Keyed by method and path, so only the next social login POST gets this body.
            server.replyOnce.put("POST /v1/social_logins", new StubServer.Reply(200, reply[0]));
            FacebookActivity fb = signIn(Activity.RESULT_OK);
            // The screen finishes in both cases, so the test waits for that before reading the
            // dialog and toast.
            UiWait.waitFor(fb::isFinishing);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(reply[1], ShadowToast.getTextOfLatestToast());
        }
        // Neither reply left a token behind.
        assertEquals("", CHPreferenceManager.getInstance().getToken());
    }

    @Test
    public void cancelledFacebookSignInReturnsToLogin() {
        // Null account details together with RESULT_CANCELED make the login return nothing usable.
        LoginManager.getInstance().setAccountToChoose(null, null, null, null);
        FacebookActivity fb = signIn(Activity.RESULT_CANCELED);
        assertEquals("We are unable to fetch required info from Facebook. Please provide additional info to proceed.",
                ShadowToast.getTextOfLatestToast());
        // The login result is handled without waiting, so the Login screen is already the next
        // started activity.
        assertEquals(Login.class.getName(), shadowOf(fb).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", CHPreferenceManager.getInstance().getToken());
    }
}
