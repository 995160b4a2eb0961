/*
 * Opens MyProfileActivity for different user ids and checks what the profile shows, who may see
 * it, and what its buttons do: start a video call, send a message, report, follow and unfollow.
 * signIn resets the static server and stores user 101, 120 coins, a message value of "0" and an
 * empty vip value in preferences; a test may overwrite these before calling open. open keeps the
 * ActivityController so tests can drive pause, stop, restart and destroy, and returns only once
 * the member layout or the VIP lock is visible. Two tests watch the video channel through
 * RtcEngineImpl.usersIn.
 */
package com.quaribex.video.livechat.lite;

import static com.quaribex.video.livechat.lite.UiWait.waitFor;
import static com.quaribex.video.livechat.lite.FragmentHostAndWaits.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quaribex.video.livechat.lite.activities.CallActivity;
import com.quaribex.video.livechat.lite.activities.MyProfileActivity;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.internal.RtcEngineImpl;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {
    private static final StubServer server = Stub.server();
    /**
     * Kept alongside the activity so lifecycle steps can be driven after open returns.
     */
    private ActivityController<MyProfileActivity> controller;
    private MyProfileActivity activity;

    @Before
    public void signIn() {
        server.reset();
        CHPreferenceManager prefs = CHPreferenceManager.getInstance();
        prefs.putString("KEY_MY_UID", "101");
        prefs.putString("coin", "120");
        prefs.putString("message", "0");
        // An empty vip value leaves the viewer without VIP; the locked-profile test sets "vip" to
        // unlock.
        prefs.putString("vip", "");
    }

    private void open(String id) {
        Intent intent = new Intent(QuariBexApplication.instance, MyProfileActivity.class).putExtra("id", id);
        controller = Robolectric.buildActivity(MyProfileActivity.class, intent).setup();
        activity = controller.get();
        // One of these two layouts becomes visible after the profile loads, so waiting for either
        // keeps assertions off an unbound screen.
        waitFor(() -> activity.findViewById(R.id.rl_member).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.vip_locked).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheUsersDetails() {
        // The viewer is switched to 102 so that 101 is someone else's profile, where the follow
        // button is visible.
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "102");
        open("101");
        assertEquals("Asha", text(R.id.profile_name));
        // The age is shown with a leading comma and space, reading as a continuation of the name.
        assertEquals(", 24", text(R.id.profile_age));
        assertEquals("Female", text(R.id.profile_gender));
        assertEquals("Online", text(R.id.online));
        assertEquals("12", text(R.id.profile_video_count));
        assertEquals(4.5f, ((RatingBar) activity.findViewById(R.id.rating_bar)).getRating(), 0.01f);
        assertEquals("Love to travel", text(R.id.aboutme));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.horizontal_grid)).getAdapter().getItemCount());
        ViewGroup chips = activity.findViewById(R.id.interest_chip_group);
        assertEquals(2, chips.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.follow).getVisibility());
        // Coming back to the screen binds it again without doubling the interests.
        controller.pause().stop().restart().start().resume();
        // chips was looked up before the restart and still holds two interests after the screen
        // binds again.
        assertEquals(2, chips.getChildCount());
    }

    @Test
    public void exclusiveProfileIsLockedForNonVipUsers() {
        open("103");
        assertEquals(View.GONE, activity.findViewById(R.id.rl_member).getVisibility());
        // 103 is exclusive, so a non-VIP viewer sees only the locked text and an upgrade button
        // that opens the plans with plan_type vip.
        assertTrue(text(R.id.locked_text).startsWith("Chloe shows this profile to VIP members only"));
        activity.findViewById(R.id.ll_locked_upgrade).performClick();
        assertEquals("vip", UiWait.nextStarted().getStringExtra("plan_type"));

        CHPreferenceManager.getInstance().putString("vip", "vip");
        // Reopening after setting vip shows the member layout and the VIP badge.
        open("103");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_member).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_vip_badge).getVisibility());
    }

    @Test
    public void liveUserIsPreviewedWhileOnTheScreen() {
        open("105");
        assertEquals("Live", text(R.id.online));
        // The live user's side: a second engine in the channel named after the user.
        RtcEngine live = RtcEngine.create(QuariBexApplication.instance, "quaribex-lite", new IRtcEngineEventHandler() {
        });
        live.enableVideo();
        live.joinChannel(null, "105", null, 0);
        ViewGroup preview = activity.findViewById(R.id.remote_video_view_container);
        // The preview container becomes visible once the other user's video arrives, and its first
        // child is a SurfaceView.
        waitFor(() -> preview.getVisibility() == View.VISIBLE);
        assertTrue(preview.getChildAt(0) instanceof SurfaceView);
        // Two users in channel 105: the live user and the profile's preview.
        assertEquals(2, RtcEngineImpl.usersIn("105").size());

        // Pausing the screen hides the preview and leaves the channel, dropping it to one user.
        controller.pause();
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(1, RtcEngineImpl.usersIn("105").size());
        live.leaveChannel();
    }

    @Test
    public void thePreviewEndsAfterThirtySecondsButACallStartedFromTheProfileGoesOn() {
        // Signs in as 101 with 120 coins and creates a Peer for 105, whose engine joins channel
        // 105 so the profile shows it as live.
        Peer.signIn("101", 120);
        Peer elena = new Peer("105");
        elena.rtc.joinChannel(null, "105", null, 0);
        open("105");
        waitFor(() -> RtcEngineImpl.usersIn("105").size() == 2);
        // 31 seconds of main-looper time passes thirty seconds, so the profile has left and only
        // user 105 remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, RtcEngineImpl.usersIn("105").size());

        // A fresh profile screen is opened to start a call from it.
        open("105");
        activity.findViewById(R.id.tv_start_video).performClick();
        // The profile is paused and stopped as when the call screen covers it; the call screen is
        // built from the intent the profile started.
        controller.pause().stop();
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, UiWait.nextStarted()).setup();
        // The other side leaves its own channel and joins the call channel named in the invitation
        // it received.
        String channel = elena.invitation.getChannelId();
        elena.rtc.leaveChannel();
        elena.rtc.joinChannel(null, channel, null, 0);
        // 35 seconds is past the preview limit, and destroying the profile afterwards must not end
        // the call: the call channel still holds both users.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        controller.destroy();
        assertEquals(2, RtcEngineImpl.usersIn(channel).size());
        call.destroy();
    }

    @Test
    public void startVideoChecksCoinsThenStartsTheCall() {
        open("107");
        assertEquals("Away", text(R.id.online));
        // 39 is one short of 40, so the tap shows an alert and no /v1/initiate_calls/107 request
        // is made.
        CHPreferenceManager.getInstance().putString("coin", "39");
        activity.findViewById(R.id.tv_start_video).performClick();
        AlertDialog low = (AlertDialog) awaitDialog(null);
        assertEquals("You have 39 coins, not enough for a video call.", ((TextView) low.findViewById(android.R.id.message)).getText().toString());
        assertNull(server.last("/v1/initiate_calls/107"));

        CHPreferenceManager.getInstance().putString("coin", "120");
        // With 120 coins the same button starts the call screen with PEER_USER_ID set to 107.
        activity.findViewById(R.id.tv_start_video).performClick();
        Intent call = UiWait.nextStarted();
        assertEquals("107", call.getStringExtra("PEER_USER_ID"));
    }

    @Test
    public void sendMessageSpendsACoinOrAsksForVip() {
        // With messagesUsed at 5 on the server, sending to 107 posts a message and the server
        // balance drops by one coin, 120 to 119.
        server.users.get("101").addProperty("messagesUsed", 5);
        open("107");
        activity.findViewById(R.id.tv_send_message).performClick();
        waitFor(() -> server.last("/v1/send_messages/107") != null);
        waitFor(() -> server.users.get("101").get("coins").getAsInt() == 119);

        // For the exclusive profile 103 the tap shows a dialog instead; its get_coins button opens
        // plans with plan_type coin and no message is sent.
        open("103");
        activity.findViewById(R.id.tv_send_message).performClick();
        Dialog vip = awaitDialog(null);
        vip.findViewById(R.id.get_coins).performClick();
        assertEquals("coin", UiWait.nextStarted().getStringExtra("plan_type"));
        assertNull(server.last("/v1/send_messages/103"));
    }

    @Test
    public void reportNeedsAReasonOrTextThenReachesTheServer() {
        open("104");
        activity.findViewById(R.id.block_report_icon).performClick();
        Dialog dialog = awaitDialog(null);
        // Pressing report with neither a reason chosen nor text typed only shows a toast.
        dialog.findViewById(R.id.btn_report).performClick();
        assertEquals("Choose a reason or write one", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.custom_reason_txt)).setText("spam links");
        // The counter reads 390 after the ten characters of "spam links", so it counts down from
        // 400.
        assertEquals("390 characters left", ((TextView) dialog.findViewById(R.id.reason_max_char)).getText().toString());
        dialog.findViewById(R.id.reason_sexual_lyt).performClick();
        // With a reason picked as well, the dialog closes with a thank-you toast and the request
        // carries the reason name, the reported user id and the typed comments.
        dialog.findViewById(R.id.btn_report).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("Thanks, we will look into this profile", ShadowToast.getTextOfLatestToast());
        StubServer.Req req = server.last("/v1/report_profiles");
        assertEquals("Sexual content", req.q("reason_name"));
        assertEquals("104", req.q("reported_about_user_id"));
        assertEquals("spam links", req.q("comments"));
    }

    @Test
    public void followAndUnfollowGoThroughTheDialog() {
        open("104");
        activity.findViewById(R.id.follow).performClick();
        // Follow asks for confirmation in an AlertDialog whose message names the user.
        AlertDialog ask = (AlertDialog) awaitDialog(null);
        assertEquals("Follow Dmitri?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the follow and unfollow buttons swap and 104 appears in the server's
        // following list.
        waitFor(() -> activity.findViewById(R.id.unfollow).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.follow).getVisibility());
        assertTrue(server.users.get("101").getAsJsonArray("following").toString().contains("104"));

        activity.findViewById(R.id.unfollow).performClick();
        // awaitDialog is given the follow dialog here, and the newest dialog is then taken
        // straight from ShadowDialog to press its positive button.
        awaitDialog(ask);
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.follow).getVisibility() == View.VISIBLE);
        // Unfollowing removes 104 from the list and brings the follow button back.
        assertFalse(server.users.get("101").getAsJsonArray("following").toString().contains("104"));
    }
}
