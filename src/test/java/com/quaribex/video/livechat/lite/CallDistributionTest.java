/*
 * Tests the screen that shows another user's call request and lets the local user call them back.
 * The screen reads the name, URL-encoded image, message and user id from its intent extras; the
 * call card starts a call at once, while redial asks the server to initiate the call and acts on
 * the status it returns. Each test resets the stub server and signs in user 101.
 */
package com.quaribex.video.livechat.lite;

import static com.quaribex.video.livechat.lite.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.discover.CallDistributionActivity;

import com.quaribex.video.livechat.lite.activities.CallActivity;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallDistributionTest {
    private static final StubServer server = Stub.server();
    private final QuariBexApplication app = QuariBexApplication.instance;

    @Before
    public void setUp() {
        server.reset();
        Peer.signIn("101", 120);
    }

    /**
     * The image extra is given URL-encoded; the four extras are all the screen needs to show the
     * request.
     */
    private CallDistributionActivity open() {
        Intent intent = new Intent(app, CallDistributionActivity.class)
                .putExtra("NAME", "Ben").putExtra("IMAGE", "https%3A%2F%2Fexample.com%2Fben.png")
                .putExtra("MESSAGE", "Ben wants to talk").putExtra("USERID", "102");
        return Robolectric.buildActivity(CallDistributionActivity.class, intent).setup().get();
    }

    /**
     * Takes the next started activity and fails unless it is the call screen.
     */
    private Intent callScreen() {
        Intent started = UiWait.nextStarted();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void showsTheCallerAndCallStartsACallWithThem() {
        Peer ben = new Peer("102");
        CallDistributionActivity a = open();
        assertEquals("Ben", ((TextView) a.findViewById(R.id.nameText)).getText().toString());
        assertEquals("Ben wants to talk", ((TextView) a.findViewById(R.id.messageText)).getText().toString());
        // Clicking the card finishes this screen and launches the call; the channel in the launch
        // intent must be the one the peer's invitation carries.
        a.findViewById(R.id.callCard).performClick();
        assertTrue(a.isFinishing());
        Intent call = callScreen();
        assertEquals("102", call.getStringExtra("PEER_USER_ID"));
        assertTrue(call.getStringExtra("CALL_META_DATA").contains("\"calleeName\":\"Ben\""));
        assertEquals(call.getStringExtra("CHANNEL_NAME"), ben.invitation.getChannelId());
    }

    @Test
    public void redialReactsToTheServersAnswer() {
        new Peer("102");
        open().findViewById(R.id.redialText).performClick();
        assertEquals("102", callScreen().getStringExtra("PEER_USER_ID"));
        // Redial goes through the initiate endpoint with 101 as userid; its appversion header is
        // -1, which differs from the value the requests in ApplicationTest carry.
        StubServer.Req req = server.last("/v1/video_calls/initiate/102");
        assertEquals("101", req.header("userid"));
        assertEquals("-1", req.header("appversion"));

        // Status 2: Ben is in that call now, so nothing opens.
        open().findViewById(R.id.redialText).performClick();
        // Nothing should open here, so the test waits for the second request and then half a
        // second more for any late launch before checking that no activity started.
        waitFor(() -> server.requests.stream().filter(r -> r.path.endsWith("/initiate/102")).count() == 2);
        long sent = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - sent > 500);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Status 1: the server's message.
        server.users.get("101").addProperty("coins", 5);
        open().findViewById(R.id.redialText).performClick();
        waitFor(() -> "You need at least 10 coins to call".equals(ShadowToast.getTextOfLatestToast()));
    }
}
