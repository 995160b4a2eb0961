/*
 * Drives the call screen end to end against the stub server and simulated peers: outgoing calls
 * started through CallNavigator, incoming calls raised by a peer's invitation, and the billing and
 * failure reports that follow. Each test starts from a reset server with user 101 signed in,
 * builds CallActivity from the intent the navigator or the invitation launched, then advances the
 * main looper to move through ringing, joining, the per-second timer and the timeouts. A Peer
 * object plays the other side: it holds the invitation it received, the answer it got and its own
 * RTC engine, so the test can act for the remote user.
 */
package com.quaribex.video.livechat.lite;

import static com.quaribex.video.livechat.lite.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.CallNavigator;

import com.google.gson.Gson;
import com.quaribex.video.livechat.lite.activities.CallActivity;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;
import com.quaribex.video.livechat.lite.activities.RatingActivity;
import com.quaribex.video.livechat.lite.model.Call.CallMetaModel;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.skyfishjy.library.RippleBackground;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import io.agora.rtc.internal.RtcEngineImpl;
import io.agora.rtm.LocalInvitation;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private static final StubServer server = Stub.server();
    private final QuariBexApplication app = QuariBexApplication.instance;

    @Before
    public void setUp() {
        // Resetting clears the previous test's requests and user records, so counts of /failed
        // reports and coin balances start fresh; the sign-in then makes 101 the local user.
        server.reset();
        Peer.signIn("101", 120);
    }

    private String text(CallActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingCallConnectsRunsTheTimerAndHangUpSendsTheDuration() {
        Peer.openHome();
        Peer peer = new Peer("102");
        // Only the callee id is passed and the other arguments are null; the assertions below show
        // the invitation still carries the caller's name and the screen shows the callee's name.
        CallNavigator.startCallWithUser(app, null, null, null, null, null, "102");
        Intent intent = UiWait.nextStarted();
        // The activity is built from the launched intent rather than started by it, so the test
        // owns its lifecycle and can destroy it at the end.
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, intent).setup();
        CallActivity a = c.get();
        String channel = peer.invitation.getChannelId();
        assertEquals("101", peer.invitation.getCallerId());
        assertEquals("Asha", CallNavigator.parseCallMeta(peer.invitation.getContent()).getCallerName());
        assertEquals("Ben", text(a, R.id.tvCalleeName));
        assertEquals(View.VISIBLE, a.findViewById(R.id.outgoingCallView).getVisibility());
        // Only the local user is in the RTC channel until the peer joins.
        assertEquals(1, RtcEngineImpl.usersIn(channel).size());

        // The peer joining the channel is what switches the screen from the outgoing view to the
        // in-call view.
        peer.rtc.joinChannel(null, channel, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlCallView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.outgoingCallView).getVisibility());
        // Idling 2.5 seconds shows 00:02, so the timer counts whole elapsed seconds; that same 2
        // is later sent as the duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", text(a, R.id.tvTimer));
        // When the peer mutes its video, the first child of the remote video container is hidden.
        peer.rtc.muteLocalVideoStream(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ((ViewGroup) a.findViewById(R.id.remoteVideo)).getChildAt(0).getVisibility());

        // Hanging up finishes the screen and opens rating; the channel count drops from two back
        // to one, the peer, once the local user leaves.
        a.findViewById(R.id.callEnd).performClick();
        assertTrue(a.isFinishing());
        assertEquals(1, RtcEngineImpl.usersIn(channel).size());
        assertEquals(RatingActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
        // The call id is read from the metadata the navigator put in the launch intent, to find
        // the matching PATCH request.
        String callId = CallNavigator.parseCallMeta(intent.getStringExtra("CALL_META_DATA")).getVideoCallId();
        // Billing runs on the server after the hangup, so the test polls until the stub's balance
        // for 101 reaches 110.
        waitFor(() -> server.users.get("101").get("coins").getAsInt() == 110);
        StubServer.Req patch = server.last("/v1/video_calls/" + callId);
        assertEquals("PATCH", patch.method);
        // duration is the whole seconds shown on the timer, here 2, and call_end is 1.
        assertEquals("2", patch.q("duration"));
        assertEquals("1", patch.q("call_end"));
        c.destroy();
    }

    @Test
    public void callHangsUpWhenTheCoinsRunOut() {
        // With 15 coins the call cannot run long: after 61 seconds the screen hangs up by itself
        // and the stub leaves 5, so 10 coins were charged.
        server.users.get("101").addProperty("coins", 15);
        Peer peer = new Peer("102");
        CallNavigator.startCallWithUser(app, null, null, null, null, null, "102");
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, UiWait.nextStarted()).setup();
        peer.rtc.joinChannel(null, peer.invitation.getChannelId(), null, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> c.get().isFinishing());
        waitFor(() -> server.users.get("101").get("coins").getAsInt() == 5);
        c.destroy();
    }

    @Test
    public void unansweredOutgoingCallIsCancelledAndReportedAsFailed() {
        // User 103 has no Peer here, so nobody receives the invitation and the call can only time
        // out.
        CallNavigator.startCallWithUser(app, null, null, null, null, null, "103");
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, UiWait.nextStarted()).setup();
        // 31 seconds of idling passes the unanswered-call timeout, so the screen finishes and a
        // /failed report follows asynchronously.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(c.get().isFinishing());
        waitFor(() -> server.requests.stream().anyMatch(r -> r.path.endsWith("/failed")));
        c.destroy();
    }

    @Test
    public void callsEndedBeforeTheyConnectAreReportedFailedSoTheCalleeCanBeCalledAgain() {
        Peer peer = new Peer("102");
        CallNavigator.startCallWithUser(app, null, null, null, null, null, "102");
        ActivityController<CallActivity> cancelled = Robolectric.buildActivity(CallActivity.class, UiWait.nextStarted()).setup();
        cancelled.get().findViewById(R.id.callCancel).performClick();
        // waitFor polls because the report is sent in the background; the count goes to 1 here and
        // to 2 after the refusal, one per ended call.
        waitFor(() -> server.requests.stream().filter(r -> r.path.endsWith("/failed")).count() == 1);

        CallNavigator.startCallWithUser(app, null, null, null, null, null, "102");
        ActivityController<CallActivity> declined = Robolectric.buildActivity(CallActivity.class, UiWait.nextStarted()).setup();
        // The peer refusing the invitation ends the caller's screen once the looper runs.
        peer.rtm.getRtmCallManager().refuseRemoteInvitation(peer.invitation, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.get().isFinishing());
        waitFor(() -> server.requests.stream().filter(r -> r.path.endsWith("/failed")).count() == 2);

        CallNavigator.startCallWithUser(app, null, null, null, null, null, "102");
        // A third call to 102 still opens the call screen, so the two earlier failures left the
        // callee callable.
        assertEquals(CallActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
        cancelled.destroy();
        declined.destroy();
    }

    /** [caller] invites the app to a call on [channel]; the call screen that rings is returned. */
    private ActivityController<CallActivity> ring(Peer caller, String channel) {
        // The shadow media player must have media info registered for a data source before it can
        // prepare it; the ringtone gets a 1000 ms duration so the ringing screen can play it.
        Uri ringtone = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ringtone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        LocalInvitation invitation = caller.rtm.getRtmCallManager().createLocalInvitation("101");
        invitation.setChannelId(channel);
        // The invitation content is the JSON call metadata, and the incoming screen takes the
        // caller name shown from its first field.
        invitation.setContent(new Gson().toJson(new CallMetaModel("Ben", null, "Asha", null, "comet_101", "77")));
        caller.rtm.getRtmCallManager().sendLocalInvitation(invitation, null);
        Intent intent = UiWait.nextStarted();
        // IS_OUTGOING is read with a default of true, so this passes only when the launch intent
        // sets it to false.
        assertFalse(intent.getBooleanExtra("IS_OUTGOING", true));
        return Robolectric.buildActivity(CallActivity.class, intent).setup();
    }

    @Test
    public void incomingCallRingsAndAcceptJoinsIt() {
        Peer caller = new Peer("102");
        ActivityController<CallActivity> c = ring(caller, "in-accept");
        CallActivity a = c.get();
        assertEquals("Ben", text(a, R.id.tvCallerName));
        assertEquals(View.VISIBLE, a.findViewById(R.id.incomingCallView).getVisibility());
        // The ripple animation runs while the call is ringing.
        assertTrue(((RippleBackground) a.findViewById(R.id.rippleBackground)).isRippleAnimationRunning());

        a.findViewById(R.id.callAccept).performClick();
        // Accepting answers the caller with accepted and joins the channel named in the
        // invitation.
        assertEquals("accepted", caller.answer);
        assertEquals(1, RtcEngineImpl.usersIn("in-accept").size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlCallView).getVisibility());

        // A second invitation during the call is answered as busy.
        Peer other = new Peer("103");
        LocalInvitation second = other.rtm.getRtmCallManager().createLocalInvitation("101");
        second.setChannelId("in-other");
        other.rtm.getRtmCallManager().sendLocalInvitation(second, null);
        // The busy answer is matched with contains, so it may carry other text around the
        // user_busy string.
        assertTrue(other.answer.contains(app.getString(R.string.user_busy)));
        c.destroy();
    }

    @Test
    public void refuseAnswersTheCallerWithTheRefusal() {
        Peer caller = new Peer("102");
        ActivityController<CallActivity> c = ring(caller, "in-refuse");
        c.get().findViewById(R.id.callRefuse).performClick();
        // The refusal answer is parsed back through CallNavigator to read the message the caller
        // sees.
        assertEquals("The call was declined.", CallNavigator.parseRefuseMessage(caller.answer).getMessage());
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void acceptNeedsFortyCoins() {
        // 35 coins is below the 40 that accepting needs, so the click shows the dialog and joins
        // nothing.
        server.users.get("101").addProperty("coins", 35);
        Peer.openHome();
        ActivityController<CallActivity> c = ring(new Peer("102"), "in-poor");
        c.get().findViewById(R.id.callAccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call not available",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("A call needs at least 40 coins; you have 35.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Nobody joined the channel and the in-call view stays hidden.
        assertTrue(RtcEngineImpl.usersIn("in-poor").isEmpty());
        assertEquals(View.GONE, c.get().findViewById(R.id.rlCallView).getVisibility());
        c.destroy();
    }
}
