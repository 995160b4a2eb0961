/*
 * Opens NoPartnerAvailableActivity with a JSON payload holding a message and a list of recommended
 * users, and checks the dialog it shows. With recommendations, the dialog shows the message and
 * lists the users, and each row can open a profile or start a call. With an empty list the screen
 * closes without a dialog.
 */
package com.quaribex.video.livechat.lite;

import static com.quaribex.video.livechat.lite.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaribex.video.livechat.lite.activities.CallActivity;
import com.quaribex.video.livechat.lite.activities.NoPartnerAvailableActivity;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NoPartnerTest {
    private static final StubServer server = Stub.server();
    private final QuariBexApplication app = QuariBexApplication.instance;

    private NoPartnerAvailableActivity open(String data) {
        Intent intent = new Intent(app, NoPartnerAvailableActivity.class).putExtra("NO_PARTNER_DATA", data);
        NoPartnerAvailableActivity a = Robolectric.buildActivity(NoPartnerAvailableActivity.class, intent).setup().get();
        // 300 ms of looper time lets work posted during setup run before the test looks for the
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return a;
    }

    @Test
    public void recommendedUsersAreListedAndATapCallsThem() throws Exception {
        // Signs in as 101 with 120 coins and creates a Peer for 102; 103 is also recommended but
        // has no Peer.
        Peer.signIn("101", 120);
        new Peer("102");
        // The first entry has a percent-encoded image URL; the second carries only a user id.
        NoPartnerAvailableActivity a = open("{\"message\":\"No one is free\",\"recommended\":"
                + "[{\"userId\":\"102\",\"imageUrl\":\"https%3A%2F%2Fexample.com%2Fben.png\"},{\"userId\":\"103\"}]}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No one is free", ((TextView) dialog.findViewById(R.id.no_video_msg)).getText().toString());
        RecyclerView grid = dialog.findViewById(R.id.partner_recyclerView);
        // The list is measured at 720 px wide and laid out by hand, since findViewByPosition
        // returns only rows that have been laid out.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 720, 1000);
        View row = grid.getLayoutManager().findViewByPosition(0);

        // Tapping the picture opens the profile of 102 through the id extra.
        row.findViewById(R.id.chat_partner_img).performClick();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals("102", profile.getStringExtra("id"));

        row.findViewById(R.id.video_chat_lyt).performClick();
        Thread.sleep(300); // the answer for 102 waits on the main looper
        // A second call tap, on 103, while the first is pending starts no call of its own: the
        // next started intent is the call to 102 and the screen is finishing.
        grid.getLayoutManager().findViewByPosition(1).findViewById(R.id.video_chat_lyt).performClick();
        Intent started = UiWait.nextStarted();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("102", started.getStringExtra("PEER_USER_ID"));
        assertTrue(a.isFinishing());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After more time has passed, no further activity has been started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noRecommendedUserClosesIt() {
        NoPartnerAvailableActivity a = open("{\"message\":\"No one is free\",\"recommended\":[]}");
        // An empty recommended array finishes the screen without showing any dialog.
        assertTrue(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
