/*
 * Robolectric tests of the account screen against the stub server: profile load and save, the
 * photo popup, upload failure, logout, and the guest's sign-in path. Each test starts from cleared
 * preferences with user 101 signed in. Assertions check both the screen and the user record that
 * the server now holds.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaribex.video.livechat.lite.activities.FacebookActivity;
import com.quaribex.video.livechat.lite.activities.Login;
import com.quaribex.video.livechat.lite.activities.MyAccountActivity;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
    /**
     * Built when the class loads, so the server and its user records exist before any test runs.
     */
    private static final StubServer server = Stub.server();

    /**
     * The stored token is mapped to uid 101 on the server, so the screen's requests resolve to
     * that user's record.
     */
    @Before
    public void signedInAsAsha() {
        CHPreferenceManager.getInstance().clear();
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "101");
        CHPreferenceManager.getInstance().putString("token", "tok-a");
        server.sessions.put("tok-a", "101");
        server.users.get("101").addProperty("firstName", "Asha");
        server.users.get("101").addProperty("lastName", "Rao");
    }

    private static MyAccountActivity account() {
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // The first-name field filling is the sign that the profile has arrived from the server.
        UiWait.waitFor(() -> ((EditText) account.findViewById(R.id.user_fb_fname)).length() > 0);
        return account;
    }

    @Test
    public void theProfileLoadsAndSavesEditedNamesAndBirthDate() {
        MyAccountActivity account = account();
        assertEquals("Rao", ((EditText) account.findViewById(R.id.user_fb_lname)).getText().toString());
        assertEquals("asha@example.com", ((EditText) account.findViewById(R.id.user_fb_email)).getText().toString());
        assertEquals(View.VISIBLE, account.findViewById(R.id.logout).getVisibility());

        ((EditText) account.findViewById(R.id.user_fb_fname)).setText("");
        account.findViewById(R.id.save_profile).performClick();
        assertEquals(account.getString(R.string.noName), ((EditText) account.findViewById(R.id.user_fb_fname)).getError());
        ((EditText) account.findViewById(R.id.user_fb_fname)).setText("Asha K");
        account.findViewById(R.id.save_profile).performClick();
        assertEquals(account.getString(R.string.dob_validation), ShadowToast.getTextOfLatestToast());

        account.findViewById(R.id.dob_lyt).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(2000, 1, 29);
        picker.findViewById(R.id.dialogButtonYes).performClick();
        ((EditText) account.findViewById(R.id.user_fb_aboutme)).setText("Runs at dawn");
        account.findViewById(R.id.save_profile).performClick();
        // The screen finishes once the save succeeds; the server record is checked only after
        // that.
        UiWait.waitFor(account::isFinishing);
        assertEquals("Asha K", server.users.get("101").get("firstName").getAsString());
        assertEquals("29-Feb-2000", server.users.get("101").get("dob").getAsString());
        assertEquals("Runs at dawn", server.users.get("101").get("bio").getAsString());
        // A fresh screen reads the bio back from the server.
        assertEquals("Runs at dawn", ((EditText) account().findViewById(R.id.user_fb_aboutme)).getText().toString());
    }

    @Test
    public void tappingThePictureShowsTheDecodedPhotoFullScreen() {
        String photo = "/uploads/101/me.jpg";
        // The image URL points at the stub server, so each photo fetch shows up in its request
        // log.
        server.users.get("101").addProperty("image", "http://localhost:" + server.port + photo);
        MyAccountActivity account = account();
        UiWait.waitFor(() -> server.last(photo) != null);
        account.findViewById(R.id.profile_img).performClick();
        // Two requests mean the popup loaded the photo again from its decoded URL, rather than
        // only reusing the drawable.
        UiWait.waitFor(() -> server.requests.stream().filter(r -> r.path.equals(photo)).count() == 2);
    }

    @Test
    public void aFailedPhotoUploadIsReported() throws Exception {
        // Uses the upload-failure check shared with the other profile form.
        ProfileFormTest.failedUploadsAreReported(account(), R.id.upload_profile);
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        MyAccountActivity account = account();
        account.findViewById(R.id.logout_lyt).performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK means Back cannot return to the signed-out account screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The token reads back as empty after logout.
        assertEquals("", CHPreferenceManager.getInstance().getToken());
        assertTrue(account.isFinishing());
    }

    @Test
    public void aGuestSignsInWithFacebookFromHere() {
        server.users.get("101").addProperty("isGuest", true);
        MyAccountActivity account = account();
        // A guest gets no logout entry.
        assertEquals(View.GONE, account.findViewById(R.id.logout).getVisibility());
        account.findViewById(R.id.login_with_facebook).performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), next.getComponent().getClassName());
        // The guest's uid is passed on as guest_token.
        assertEquals("101", next.getStringExtra("guest_token"));
        account.findViewById(R.id.profile_img).performClick();
        // With no image URL, the popup still opens, using the picture's drawable.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.popup_photo) != null);
    }
}
