/*
 * Robolectric tests drive email sign-in from LoginWithEmail into EmailVerifyOTPActivity and check
 * what reaches the StubServer, the preferences and the toasts. signedOut empties the preference
 * store before each test, so any token seen afterwards comes from that test. otpScreen types an
 * address, follows the intent that the continue click starts, and waits for the first toast of the
 * code request. issuedOtp reads the code the server recorded for that address, so no test
 * hardcodes a code. The tests then type codes, tap submit or resend, and assert the next screen,
 * the request parameters and the stored token.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaribex.video.livechat.lite.activities.EditPersonalInfo;
import com.quaribex.video.livechat.lite.activities.EmailVerifyOTPActivity;
import com.quaribex.video.livechat.lite.activities.LoginWithEmail;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {
    /**
     * Static, so every test in the class shares one server; this class never calls reset, so codes
     * issued in earlier tests stay in its data.
     */
    private static final StubServer server = Stub.server();

    @org.junit.Before
    public void signedOut() {
        CHPreferenceManager.getInstance().clear();
    }

    /**
     * Builds both screens for an address and returns the OTP screen only after its code request
     * has produced a toast.
     */
    private static EmailVerifyOTPActivity otpScreen(String email) {
        LoginWithEmail screen = Robolectric.buildActivity(LoginWithEmail.class).setup().get();
        ((EditText) screen.findViewById(R.id.email_input)).setText(email);
        screen.findViewById(R.id.btn_continue).performClick();
        // The continue click started the OTP screen; its intent carries the address that the first
        // test reads back from email_id_reg.
        Intent next = shadowOf(screen).getNextStartedActivity();
        EmailVerifyOTPActivity otp = Robolectric.buildActivity(EmailVerifyOTPActivity.class, next).setup().get();
        // The code request runs in the background, so this polls until a toast exists; a test that
        // builds the screen twice resets ShadowToast first, otherwise the older toast would end
        // the wait at once.
        UiWait.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return otp;
    }

    /**
     * Scans the values of the server's otps object and returns the otp of the first entry whose
     * email matches, or null when none does, so callers that call substring on the result fail if
     * no code was issued.
     */
    private static String issuedOtp(String email) {
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : server.data.getAsJsonObject("otps").entrySet()) {
            if (e.getValue().getAsJsonObject().get("email").getAsString().equals(email)) {
                return e.getValue().getAsJsonObject().get("otp").getAsString();
            }
        }
        return null;
    }

    @Test
    public void emailSignInWithTheIssuedOtpOpensTheProfileForm() {
        EmailVerifyOTPActivity otp = otpScreen("new+otp@example.com");
        assertEquals("new+otp@example.com", ((TextView) otp.findViewById(R.id.email_id_reg)).getText().toString());
        assertEquals("OTP sent to new+otp@example.com", ShadowToast.getTextOfLatestToast());
        TextView submit = otp.findViewById(R.id.btn_submit);
        EditText pin = otp.findViewById(R.id.otp_edit);
        // A five-character prefix leaves submit disabled; setting the complete code on the next
        // step enables it.
        pin.setText(issuedOtp("new+otp@example.com").substring(0, 5));
        assertFalse(submit.isEnabled());
        pin.setText(issuedOtp("new+otp@example.com"));
        assertTrue(submit.isEnabled());
        submit.performClick();
        Intent next = UiWait.nextStarted();
        assertEquals(EditPersonalInfo.class.getName(), next.getComponent().getClassName());
        // The login request the server recorded last must mark its source as email.
        assertEquals("email", server.last("/v1/logins").q("source"));
        // The token saved in preferences is the same one handed to the profile form as user_token.
        assertEquals(CHPreferenceManager.getInstance().getToken(), next.getStringExtra("user_token"));
    }

    @Test
    public void aWrongOtpKeepsTheUserOutAndResendIssuesANewOne() {
        EmailVerifyOTPActivity otp = otpScreen("ben@example.com");
        // Takes the first key of otps as the id of the issued code; resend must send that same id
        // back.
        String otpId = server.data.getAsJsonObject("otps").keySet().iterator().next();
        otp.findViewById(R.id.btn_resend).performClick();
        UiWait.waitFor(() -> server.last("/v1/resend_otp") != null);
        assertEquals(otpId, server.last("/v1/resend_otp").q("id"));
        // Picks a code that cannot match: 111111 when the issued code is 000000, otherwise 000000.
        String wrong = issuedOtp("ben@example.com").equals("000000") ? "111111" : "000000";
        ((EditText) otp.findViewById(R.id.otp_edit)).setText(wrong);
        otp.findViewById(R.id.btn_submit).performClick();
        UiWait.waitFor(() -> "Wrong OTP, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(otp).getNextStartedActivity());
        // An empty token shows that the wrong code stored no sign-in.
        assertEquals("", CHPreferenceManager.getInstance().getToken());
    }

    @Test
    public void failedOtpRequestsCloseTheDialogAndSayWhy() {
        // The first code request fails with status 400 and a message; the toast must carry that
        // message and the progress dialog must be closed.
        server.replyOnce.put("GET /v1/verify_otps/user", new StubServer.Reply(400, StubServer.message(1, "Invalid email")));
        otpScreen("amy@example.com");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid email"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
        // A 200 reply holding an empty array gives the generic server toast instead of a field
        // error, and the dialog is closed again.
        server.replyOnce.put("GET /v1/verify_otps/user", new StubServer.Reply(200, "[]"));
        EmailVerifyOTPActivity otp = otpScreen("amy@example.com");
        assertEquals(otp.getString(R.string.server), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failing resend is checked only by the progress view going back to GONE.
        server.replyOnce.put("GET /v1/resend_otp", new StubServer.Reply(500, StubServer.message(500, "down")));
        otp.findViewById(R.id.btn_resend).performClick();
        UiWait.waitFor(() -> otp.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    @Test
    public void anInvalidEmailIsRefused() {
        // The address check happens before any request, so the toast and the absence of a started
        // screen appear without waiting.
        LoginWithEmail screen = Robolectric.buildActivity(LoginWithEmail.class).setup().get();
        ((EditText) screen.findViewById(R.id.email_input)).setText("not-an-email");
        screen.findViewById(R.id.btn_continue).performClick();
        assertEquals(screen.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
