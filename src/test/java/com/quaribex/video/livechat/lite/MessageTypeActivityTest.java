/*
 * Drives MessageTypeActivity under Robolectric for each message type it can be opened with, taps
 * its positive or negative action, and checks both the screen and the stub server's records. Every
 * test starts from signIn, which resets the shared static server and signs in as user 101 with 120
 * coins in local preferences. open must run before any view lookup because it sets the activity
 * field. Results are read back through text for view strings and hasMessage for the server's
 * message list, while awaitDialog, waitFor and UiWait.nextStarted wait for dialogs, conditions and
 * started intents.
 */
package com.quaribex.video.livechat.lite;

import static com.quaribex.video.livechat.lite.UiWait.waitFor;
import static com.quaribex.video.livechat.lite.FragmentHostAndWaits.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.quaribex.video.livechat.lite.activities.MessageTypeActivity;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessageTypeActivityTest {
    /**
     * Static, so one server serves every test in the class; the reset in signIn is what keeps one
     * test's changes from reaching the next.
     */
    private static final StubServer server = Stub.server();
    private MessageTypeActivity activity;

    @Before
    public void signIn() {
        // Clears state the previous test left behind, such as friends, messages and coin balances
        // changed on the server.
        server.reset();
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "101");
        // The local "coin" preference is separate from the server's "coins" field: the type 1 call
        // test changes only this one, while the type 5, 6 and 7 tests change only the server
        // value.
        CHPreferenceManager.getInstance().putString("coin", "120");
    }

    /**
     * Passes the message type, sender name and sender id as extras; setup() takes the activity
     * through create, start and resume, so its views are bound when this returns.
     */
    private void open(String type, String name, String fromId) {
        Intent intent = new Intent(QuariBexApplication.instance, MessageTypeActivity.class)
                .putExtra("fav_msg_type", type).putExtra("fav_name", name).putExtra("fav_user_id", fromId)
                .putExtra("fav_info_txt", "info").putExtra("fav_msg_txt", "");
        activity = Robolectric.buildActivity(MessageTypeActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Linear scan of the server's messages array, which must be present; each entry must carry to,
     * type and userId or the Gson lookups throw. For example, hasMessage("102", 5, 101) is true
     * once user 101 has accepted a request from 102.
     */
    private boolean hasMessage(String to, int type, int from) {
        for (JsonElement e : server.data.getAsJsonArray("messages")) {
            if (e.getAsJsonObject().get("to").getAsString().equals(to) && e.getAsJsonObject().get("type").getAsInt() == type
                    && e.getAsJsonObject().get("userId").getAsInt() == from) return true;
        }
        return false;
    }

    @Test
    public void acceptingAFriendRequestMakesFriendsAndCloses() {
        open("2", "Ben", "102");
        assertEquals("Accept", text(R.id.positive_action));
        // Accepting goes through a confirmation dialog first; the server's user_action is checked
        // only after its Yes button is pressed.
        activity.findViewById(R.id.positive_lyt).performClick();
        Dialog dialog = awaitDialog(null);
        assertEquals("Accept this friend request?", ((TextView) dialog.findViewById(R.id.popup_txt)).getText().toString());
        dialog.findViewById(R.id.dialogButtonYes).performClick();
        // Waiting for isFinishing comes before the server assertions, so the accept request has
        // been recorded when they run.
        waitFor(() -> activity.isFinishing());
        assertEquals("accept", server.last("/v1/friend_requests").q("user_action"));
        // Accepting adds 102 to 101's friends list and posts a type 5 message from 101 back to
        // 102.
        assertTrue(server.users.get("101").getAsJsonArray("friends").toString().contains("102"));
        assertTrue(hasMessage("102", 5, 101));
    }

    @Test
    public void rejectingAFriendRequestDropsIt() {
        open("2", "Ben", "102");
        activity.findViewById(R.id.negative_lyt).performClick();
        Dialog dialog = awaitDialog(null);
        assertEquals("Reject this friend request?", ((TextView) dialog.findViewById(R.id.popup_txt)).getText().toString());
        dialog.findViewById(R.id.dialogButtonYes).performClick();
        waitFor(() -> activity.isFinishing());
        // After a rejection there is no type 2 message from 102 to 101 and user 101 has no friends
        // field at all.
        assertTrue(!hasMessage("101", 2, 102));
        assertTrue(!server.users.get("101").has("friends"));
    }

    @Test
    public void sendingAFriendRequestReachesTheOtherUser() {
        open("3", "Dmitri", "104");
        assertEquals("Send request", text(R.id.positive_action));
        activity.findViewById(R.id.positive_lyt).performClick();
        waitFor(() -> activity.isFinishing());
        // Type 3 shows no dialog in this test: one tap posts a type 2 message from 101 to 104 and
        // closes the screen.
        assertTrue(hasMessage("104", 2, 101));
    }

    @Test
    public void aHiddenSenderIsRevealedForCoins() {
        open("6", "Elena", "105");
        // The hidden sender's name is drawn with a mask filter, which the reveal removes along
        // with switching the action to a video call.
        assertNotNull(((TextView) activity.findViewById(R.id.msg_name)).getPaint().getMaskFilter());
        assertEquals("Find who", text(R.id.positive_action));
        activity.findViewById(R.id.positive_lyt).performClick();
        waitFor(() -> text(R.id.positive_action).equals("Video call"));
        assertEquals("Elena", text(R.id.msg_name));
        assertNull(((TextView) activity.findViewById(R.id.msg_name)).getPaint().getMaskFilter());
        // The reveal costs 20 server coins: 120 before, 100 after.
        assertEquals(100, server.users.get("101").get("coins").getAsInt());
    }

    @Test
    public void revealWithTooFewCoinsOffersThePlans() {
        // Five server coins is below the reveal price, so the tap shows a popup asking for more
        // coins instead.
        server.users.get("101").addProperty("coins", 5);
        open("6", "Elena", "105");
        activity.findViewById(R.id.positive_lyt).performClick();
        Dialog dialog = awaitDialog(null);
        assertEquals("You need more coins to see who this is.", ((TextView) dialog.findViewById(R.id.popup_txt)).getText().toString());
        dialog.findViewById(R.id.dialogButtonYes).performClick();
        // Yes starts GoProActivity and the screen is already finishing, with no wait needed.
        assertTrue(UiWait.nextStarted().getComponent().getClassName().endsWith("GoProActivity"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoCallChecksFortyCoinsFirstThenStartsTheCall() {
        // Type 1 checks the local coin preference before any request; 39 is one short of the 40 a
        // call needs.
        CHPreferenceManager.getInstance().putString("coin", "39");
        open("1", "Gita", "107");
        activity.findViewById(R.id.positive_lyt).performClick();
        AlertDialog low = (AlertDialog) awaitDialog(null);
        assertEquals("You have 39 coins, not enough for a video call.", ((TextView) low.findViewById(android.R.id.message)).getText().toString());
        // No request to the favourite-partner call path is made while the balance is too low.
        assertNull(server.last("/v1/favourite_partner_calls/107"));

        CHPreferenceManager.getInstance().putString("coin", "120");
        // The same activity is tapped again after raising the balance, so no reopen is needed.
        activity.findViewById(R.id.positive_lyt).performClick();
        Intent call = UiWait.nextStarted();
        assertEquals("107", call.getStringExtra("PEER_USER_ID"));
    }

    @Test
    public void serverCreditRefusalShowsTheCreditsPopup() {
        // Type 5 leaves the check to the server: local preferences still show 120, yet 10 server
        // coins yields a refusal popup whose button reads Subscribe.
        server.users.get("101").addProperty("coins", 10);
        open("5", "Gita", "107");
        activity.findViewById(R.id.positive_lyt).performClick();
        Dialog dialog = awaitDialog(null);
        assertEquals("You need at least 40 coins for a video call", ((TextView) dialog.findViewById(R.id.popup_txt)).getText().toString());
        assertEquals("Subscribe", ((TextView) dialog.findViewById(R.id.dialogButtonYes)).getText().toString());
    }

    @Test
    public void unavailablePartnerOffersRecommendedPartners() {
        open("4", "Farah", "106");
        activity.findViewById(R.id.positive_lyt).performClick();
        Dialog dialog = awaitDialog(null);
        assertEquals("Farah is not available right now", ((TextView) dialog.findViewById(R.id.no_video_msg)).getText().toString());
        RecyclerView partners = dialog.findViewById(R.id.partner_recyclerView);
        // Rows are bound asynchronously, so the test waits until position 3, which holds user 107,
        // has a view holder.
        waitFor(() -> partners.findViewHolderForAdapterPosition(3) != null);
        partners.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.chat_partner_img).performClick();
        // The picture opens a profile with the id extra and the video button starts a call with
        // PEER_USER_ID; both carry 107.
        assertEquals("107", UiWait.nextStarted().getStringExtra("id"));
        partners.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.video_chat_lyt).performClick();
        assertEquals("107", UiWait.nextStarted().getStringExtra("PEER_USER_ID"));
    }

    @Test
    public void cancelledCallAnswerNeedsCoinsOnTheServerThenCallsBack() {
        server.users.get("101").addProperty("coins", 10);
        open("7", "Gita", "107");
        // The first tap hits /v1/cancelled_calls/107, which refuses while the server holds 10
        // coins.
        activity.findViewById(R.id.positive_lyt).performClick();
        Dialog dialog = awaitDialog(null);
        assertEquals("You need at least 40 coins to call back", ((TextView) dialog.findViewById(R.id.popup_txt)).getText().toString());
        assertEquals("/v1/cancelled_calls/107", server.last("/v1/cancelled_calls/107").path);

        // After the server balance is raised, the same button starts CallActivity and the server's
        // video_calls table records callee 107.
        server.users.get("101").addProperty("coins", 120);
        activity.findViewById(R.id.positive_lyt).performClick();
        Intent call = UiWait.nextStarted();
        assertTrue(call.getComponent().getClassName().endsWith("CallActivity"));
        assertTrue(server.table("video_calls").toString().contains("\"callee\":\"107\""));
    }
}
