/*
 * Robolectric tests of the random video call screen. Before each test the stub server is reset,
 * user 101 is signed in with 120 coins, and mic and camera access are granted. A partner is made
 * by having user 102 search first through Peer.get, so the app's own search matches him;
 * matchWithBen then finds the channel the app joined, and a Peer can join it. The tests count
 * search requests to see retries, advance the main looper clock for the 5 s and 11 s timeouts, and
 * answer the dialogs the screen shows.
 */
package com.quaribex.video.livechat.lite;

import static com.quaribex.video.livechat.lite.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.quaribex.video.livechat.lite.activities.NoPartnerAvailableActivity;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;
import com.quaribex.video.livechat.lite.activities.RandomCallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.agora.rtc.internal.RtcEngineImpl;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RandomCallTest {
    private static final StubServer server = Stub.server();
    private final QuariBexApplication app = QuariBexApplication.instance;

    @Before
    public void setUp() {
        server.reset();
        Peer.signIn("101", 120);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /**
     * gender is passed as the GENDER extra: 0 in most tests, 2 in the test that needs VIP.
     */
    private ActivityController<RandomCallActivity> start(int gender) {
        Intent intent = new Intent(app, RandomCallActivity.class).putExtra(RandomCallActivity.GENDER, gender);
        return Robolectric.buildActivity(RandomCallActivity.class, intent).setup();
    }

    /**
     * Counts requests whose path is exactly /v1/random_calls, whatever the method; the query is
     * not part of path, and polls to /v1/random_calls/<id> are not counted. Ben's own Peer.get
     * counts too.
     */
    private long searches() {
        return server.requests.stream().filter(r -> r.path.equals("/v1/random_calls")).count();
    }

    /** Ben waits for a partner; the app's search matches him; the channel the app joins is returned. */
    private String matchWithBen(ActivityController<RandomCallActivity> c) {
        // A one-element array lets the lambda hand the channel out.
        String[] channel = new String[1];
        waitFor(() -> {
            // Looks at every random_calls record on the server, and keeps a channelId only once
            // someone is in that RTC channel. A record that only waits stays ignored until the app
            // joins.
            for (JsonElement e : server.data.getAsJsonObject("random_calls").asMap().values()) {
                String id = e.getAsJsonObject().has("channelId") ? e.getAsJsonObject().get("channelId").getAsString() : null;
                // If several channels qualify, the last one found wins.
                if (id != null && !RtcEngineImpl.usersIn(id).isEmpty()) channel[0] = id;
            }
            return channel[0] != null;
        });
        return channel[0];
    }

    @Test
    public void matchJoinsTheCallAndShowsThePartner() {
        // Ben (102) searches before the app, so the app's search finds him waiting.
        Peer.get("/v1/random_calls?call_type=0", "102");
        ActivityController<RandomCallActivity> c = start(0);
        String channel = matchWithBen(c);
        Peer ben = new Peer("102");
        // Ben joins the app's channel with uid 0.
        ben.rtc.joinChannel(null, channel, null, 0);
        // Runs the main looper so the screen handles Ben joining before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        RandomCallActivity a = c.get();
        // One view in the remote container means Ben's video was attached.
        assertEquals(1, ((FrameLayout) a.findViewById(R.id.remote_video_view_container)).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cl_video_controls).getVisibility());
        // Ben's engine saw exactly one other user, the app.
        assertEquals(1, ben.remoteUsers.size());
        c.destroy();
    }

    @Test
    public void closingAfterAMatchNeitherReattachesTheCameraNorSearchesAgain() {
        Peer.get("/v1/random_calls?call_type=0", "102");
        ActivityController<RandomCallActivity> c = start(0);
        matchWithBen(c);
        FrameLayout local = c.get().findViewById(R.id.local_video_view_container);
        View preview = local.getChildAt(0);
        // Destroying the screen after a match must leave the same preview view in the local
        // container.
        c.destroy();
        assertSame(preview, local.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 2 searches are Ben's and the app's first one; none are added in the 5 s after the screen
        // is destroyed.
        assertEquals(2, searches());
    }

    @Test
    public void audioGrantedInTheDialogWithTheCameraAlreadyGrantedStartsTheSearch() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<RandomCallActivity> c = start(0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Request code 22 with grant result 0 (PERMISSION_GRANTED) for audio alone; the camera was
        // already granted in setUp.
        c.get().onRequestPermissionsResult(22, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        waitFor(() -> searches() == 1);
        c.destroy();
    }

    @Test
    public void withNoRemoteVideoInFiveSecondsItSearchesAgain() {
        Peer.get("/v1/random_calls?call_type=0", "102");
        ActivityController<RandomCallActivity> c = start(0);
        String channel = matchWithBen(c);
        // 2 is Ben's search plus the app's.
        assertEquals(2, searches());
        // With nobody joining for 5 s the app leaves the channel, which the emptiness check
        // confirms, and then searches a third time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(RtcEngineImpl.usersIn(channel).isEmpty());
        waitFor(() -> searches() == 3);
        c.destroy();
    }

    @Test
    public void withNoPartnerItAsksToTryAgainWithAnyone() {
        ActivityController<RandomCallActivity> c = start(0);
        waitFor(() -> searches() == 1);
        // After the first search the app polls /v1/random_calls/<id>; nobody is waiting, so no
        // match comes.
        waitFor(() -> server.requests.stream().anyMatch(r -> r.path.startsWith("/v1/random_calls/")));
        // 11 s with no match brings up the dialog that offers a search with anyone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.try_again_any),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> searches() == 2);
        // The retry searches with call_type 0.
        assertEquals("0", server.last("/v1/random_calls").q("call_type"));
        c.destroy();
    }

    @Test
    public void leavingWithoutAPartnerShowsTheRecommendedUsers() {
        ActivityController<RandomCallActivity> c = start(0);
        waitFor(() -> server.requests.stream().anyMatch(r -> r.path.startsWith("/v1/random_calls/")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
        c.destroy();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NoPartnerAvailableActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries JSON that contains user 102's userId.
        assertTrue(next.getStringExtra("NO_PARTNER_DATA").contains("\"userId\":\"102\""));
    }

    @Test
    public void genderFilterWithoutVipIsUnavailable() {
        // Gender 2 with a plain account of 120 coins gets the unavailable dialog instead of a
        // search.
        ActivityController<RandomCallActivity> c = start(2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.call_unavailable_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        c.destroy();
    }
}
