/*
 * Robolectric tests of FavoritesFragment, the message list of user 101, hosted in
 * FragmentHostAndWaits.Host and fed from the StubServer's messages array. Before each test the
 * server is reset, the user id stored, the fragment mounted and the first five messages awaited.
 * The adapter puts one header item at position 0, so awaitRows asks for count plus one items and
 * row shifts every index by one. The tests cover row text and badges, loading the next page at the
 * end, tapping, deleting after a long press, and pull to refresh, reading server.data and server
 * requests to see what the fragment sent.
 */
package com.quaribex.video.livechat.lite;

import static com.quaribex.video.livechat.lite.UiWait.waitFor;
import static com.quaribex.video.livechat.lite.FragmentHostAndWaits.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.discover.FavoritesFragment;

import com.google.gson.JsonObject;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.quaribex.video.livechat.lite.service.NotificationsServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FavoritesFragmentTest {
    private static final StubServer server = Stub.server();
    /**
     * Both fields are replaced each time openList runs, so tests that reopen the list read the new
     * fragment.
     */
    private FavoritesFragment fragment;
    private ListView list;

    @Before
    public void open() {
        // Several tests add messages to server.data, so the reset must run before the list is
        // first loaded.
        server.reset();
        // Messages added by the tests are addressed "to" 101 to match this user id.
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "101");
        openList();
        awaitRows(5);
    }

    private void openList() {
        fragment = new FavoritesFragment();
        // Host.onCreate reads this static field, so it has to be set before the activity is built.
        FragmentHostAndWaits.Host.fragment = fragment;
        Robolectric.buildActivity(FragmentHostAndWaits.Host.class).setup();
        // requireView succeeds here because Host commits the fragment with commitNow during setup.
        list = fragment.requireView().findViewById(R.id.list_favorites);
    }

    /** Waits for [count] messages below the support header. */
    private void awaitRows(int count) {
        // Needs the header plus count messages in the adapter and at least one message row laid
        // out, so row(0) is not null.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count + 1 && list.getChildCount() > 1);
    }

    /**
     * Indexes laid-out children past the header, so it only reaches rows on screen while the
     * header is the first visible child.
     */
    private View row(int position) {
        return list.getChildAt(position + 1);
    }

    @Test
    public void listShowsTheServersMessagesNewestFirst() {
        // The first request to the root path asks for page 1.
        assertEquals("1", server.requests.stream().filter(r -> r.path.equals("/")).findFirst().get().q("page"));
        assertEquals("Elena", ((TextView) row(0).findViewById(R.id.smReceivers)).getText().toString());
        assertEquals("12:30", ((TextView) row(0).findViewById(R.id.createdAtTime)).getText().toString());
        // The hidden sender (type 6) is blurred; a read message has no unread badge.
        assertTrue(((TextView) row(3).findViewById(R.id.smReceivers)).getPaint().getMaskFilter() != null);
        assertEquals(View.GONE, row(2).findViewById(R.id.unreadSmsCount).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.unreadSmsCount).getVisibility());
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.empty).getVisibility());
        // Elena's summary has no text: a row used before for another message shows none.
        assertEquals("", ((TextView) list.getAdapter().getView(1, row(1), list).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theEndOfTheListLoadsTheNextPageBelowIt() {
        // Adds eight messages, ids 10 to 17, from user 103 to the server data before reopening;
        // with the five fixed ones that makes 13 once both pages are in.
        for (int id = 10; id < 18; id++) {
            JsonObject added = new JsonObject();
            added.addProperty("id", id);
            added.addProperty("to", "101");
            added.addProperty("userId", 103);
            added.addProperty("type", 5);
            added.addProperty("text", "Chloe is online");
            server.data.getAsJsonArray("messages").add(added);
        }
        openList();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // Selecting the last item scrolls to the end of the list, which starts the next page load.
        list.setSelection(list.getAdapter().getCount() - 1);
        awaitRows(13);
        // getView with a null row builds a fresh view, so positions outside the laid-out children
        // can be read: position 1 is an added message and position 13 the last of the original
        // ones.
        assertEquals("Chloe", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.smReceivers)).getText().toString());
        assertEquals("Ben", ((TextView) list.getAdapter().getView(13, null, list).findViewById(R.id.smReceivers)).getText().toString());
    }

    @Test
    public void tapMarksTheMessageReadAndOpensItsScreen() {
        // Taps the fifth message; the extras below give its sender, type, text and notification id
        // 1.
        row(4).performClick();
        Intent screen = UiWait.nextStarted();
        assertTrue(screen.getComponent().getClassName().endsWith("MessageTypeActivity"));
        assertEquals("Ben", screen.getStringExtra("fav_name"));
        assertEquals("2", screen.getStringExtra("fav_msg_type"));
        assertEquals("102", screen.getStringExtra("fav_user_id"));
        assertEquals("Ben sent you a friend request", screen.getStringExtra("fav_info_txt"));
        assertEquals("1", screen.getStringExtra("id"));

        // The tap also starts NotificationsServices with the notification id; Robolectric only
        // records that start, so the test runs the service itself next.
        Intent service = shadowOf(QuariBexApplication.instance).getNextStartedService();
        assertEquals("1", service.getStringExtra("notificationid"));
        Robolectric.buildService(NotificationsServices.class, service).create().startCommand(0, 1);
        JsonObject stored = server.data.getAsJsonArray("messages").get(0).getAsJsonObject();
        // The first stored message is notification 1; the test polls until the server has set its
        // isRead to true, and the request was a PUT.
        waitFor(() -> stored.has("isRead") && stored.get("isRead").getAsBoolean());
        assertEquals("PUT", server.last("/v1/notifications/1").method);
    }

    @Test
    public void longPressDeletesAfterConfirmation() {
        row(0).performLongClick();
        // Null accepts any showing dialog as the one to return.
        Dialog dialog = awaitDialog(null);
        assertEquals("Do you want to delete this message?", ((TextView) dialog.findViewById(R.id.popup_txt)).getText().toString());
        // The long press opens only the dialog, not the message.
        assertNull(shadowOf(QuariBexApplication.instance).getNextStartedActivity());
        dialog.findViewById(R.id.dialogButtonYes).performClick();
        // One row fewer: five messages become four.
        awaitRows(4);
        // Row 0 holds notification 5, so the confirmed delete sends DELETE for that id and the
        // next message moves up.
        assertEquals("DELETE", server.last("/v1/notifications/5").method);
        assertEquals("Gita", ((TextView) row(0).findViewById(R.id.smReceivers)).getText().toString());
    }

    @Test
    public void pullToRefreshLoadsTheListAgain() throws Exception {
        JsonObject added = new JsonObject();
        added.addProperty("id", 9);
        added.addProperty("to", "101");
        added.addProperty("userId", 103);
        added.addProperty("type", 5);
        added.addProperty("text", "Chloe is online");
        // Adds a sixth message, id 9, that only a fresh load can show.
        server.data.getAsJsonArray("messages").add(added);
        SwipeRefreshLayout refresh = fragment.requireView().findViewById(R.id.favorites_refresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection and calling onRefresh runs the fragment's reload as a pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        awaitRows(6);
        assertEquals("Chloe", ((TextView) row(0).findViewById(R.id.smReceivers)).getText().toString());
        // Refresh must end with the spinner stopped.
        assertTrue(!refresh.isRefreshing());
    }
}
