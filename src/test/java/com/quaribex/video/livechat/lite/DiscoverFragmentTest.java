/*
 * Tests the discover grid fragment, hosted in a test activity, against the six other users the
 * stub server holds. open() puts the fragment in the host's static slot before building the
 * activity, so the host attaches it; the tests then wait for the grid to load, act on cards,
 * filters and dialogs, and check the requests the stub recorded and the activities that started.
 * The local user id, coin balance and free-message count live in preferences, set before each
 * test, and decide whether a call or message reaches the server or stops at a dialog.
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
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.discover.DiscoverFragment;

import com.google.gson.JsonObject;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DiscoverFragmentTest {
    private static final StubServer server = Stub.server();
    private DiscoverFragment fragment;

    @Before
    public void signIn() {
        server.reset();
        CHPreferenceManager prefs = CHPreferenceManager.getInstance();
        prefs.putString("KEY_MY_UID", "101");
        prefs.putString("coin", "120");
        // message holds the free-message count; 0 leaves messaging dependent on coins.
        prefs.putString("message", "0");
    }

    private RecyclerView grid() {
        return fragment.requireView().findViewById(R.id.rv_discover);
    }

    private ActivityController<FragmentHostAndWaits.Host> open() {
        fragment = new DiscoverFragment();
        // The slot must be filled before the host is built, because setup runs the host's creation
        // at once.
        FragmentHostAndWaits.Host.fragment = fragment;
        return Robolectric.buildActivity(FragmentHostAndWaits.Host.class).setup();
    }

    private void awaitCards(int count) {
        // Loaded means exactly count items and the progress view no longer shown, so a partly
        // loaded page does not pass.
        waitFor(() -> grid().getAdapter().getItemCount() == count && !fragment.requireView().findViewById(R.id.progress).isShown());
    }

    /** Clicks a card's button: the card of [userName] in the grid. */
    private void clickCard(String userName, int buttonId) {
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Rows off screen have no view holder, so each position is scrolled to and waitFor is
            // called once before the holder is read.
            grid.scrollToPosition(i);
            waitFor(() -> true);
            View card = grid.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) card.findViewById(R.id.tv_discover_name)).getText().toString().equals(userName)) {
                card.findViewById(buttonId).performClick();
                return;
            }
        }
        // No card showed that name.
        throw new AssertionError("no card for " + userName);
    }

    @Test
    public void gridPagesThroughTheServersUsers() {
        open();
        // Six others in pages of four: the grid asks for page 2 when it shows its last cards.
        awaitCards(6);
        // Six users in pages of four take two requests; this checks that the second one carried
        // pagination=2.
        assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/v1/discovers") && "2".equals(r.q("pagination"))));
        grid().scrollToPosition(5);
        // The sixth card, index 5, has a holder only after the scroll lays it out.
        waitFor(() -> grid().findViewHolderForAdapterPosition(5) != null);
        assertEquals("Gita", ((TextView) grid().findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.tv_discover_name)).getText().toString());
    }

    @Test
    public void filterChipAndCountryQueryAgain() {
        open();
        awaitCards(6);
        RecyclerView filters = fragment.requireView().findViewById(R.id.rv_filters);
        // Filter chip 1 sorts by online, which the sort_by parameter of the last query confirms.
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Online: Ben, Dmitri, Elena and Gita.
        awaitCards(4);
        assertEquals("online", server.last("/v1/discovers").q("sort_by"));

        RecyclerView countries = fragment.requireView().findViewById(R.id.rv_countries);
        // The country list loads separately with three entries; its panel is made visible by hand
        // so its rows lay out.
        waitFor(() -> countries.getAdapter() != null && countries.getAdapter().getItemCount() == 3);
        fragment.countriesLayout.setVisibility(View.VISIBLE);
        waitFor(() -> countries.findViewHolderForAdapterPosition(1) != null);
        TextView uk = countries.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_country);
        assertEquals("United Kingdom", uk.getText().toString());
        uk.performClick();
        awaitCards(2);
        // Choosing a country sends its code as country_code and hides the panel again.
        assertEquals("GB", server.last("/v1/discovers").q("country_code"));
        assertEquals(View.GONE, fragment.countriesLayout.getVisibility());
    }

    @Test
    public void pullToRefreshReloadsAndAnEmptyResultShowsTheEmptyText() throws Exception {
        open();
        awaitCards(6);
        // Marking the four online users offline makes the online filter return nothing, so the
        // empty text shows.
        for (String id : new String[]{"102", "104", "105", "107"}) server.users.get(id).addProperty("online", false);
        ((RecyclerView) fragment.requireView().findViewById(R.id.rv_filters)).findViewHolderForAdapterPosition(1).itemView.performClick();
        TextView empty = fragment.requireView().findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, grid().getAdapter().getItemCount());

        // One user comes back online; the refresh listener is a private field of
        // SwipeRefreshLayout, read by reflection to trigger a refresh as a pull would.
        server.users.get("107").addProperty("online", true);
        SwipeRefreshLayout refresh = fragment.requireView().findViewById(R.id.discover_refresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        awaitCards(1);
        // A non-empty result hides the empty text again and the spinner stops.
        assertEquals(View.GONE, empty.getVisibility());
        assertTrue(!refresh.isRefreshing());
    }

    @Test
    public void tooFewCoinsOpenTheLowCoinsDialog() {
        open();
        awaitCards(6);
        // 39 coins is one short of 40, so the dialog opens without any request: the count taken
        // before the click is unchanged at the end.
        CHPreferenceManager.getInstance().putString("coin", "39");
        int before = server.requests.size();
        clickCard("Ben", R.id.btn_discover_video);
        AlertDialog dialog = (AlertDialog) awaitDialog(null);
        assertEquals("You have 39 coins, not enough for a video call.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the purchase screen with plan_type coin.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("coin", UiWait.nextStarted().getStringExtra("plan_type"));
        assertEquals(before, server.requests.size());
    }

    @Test
    public void serverVipAnswerOpensTheVipDialogWithItsTwoPlans() {
        // Ben's record holds 10 coins, whatever the app has stored: the server asks for VIP or coins.
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "102");
        open();
        awaitCards(6);
        clickCard("Gita", R.id.btn_discover_video);
        Dialog dialog = awaitDialog(null);
        dialog.findViewById(R.id.become_vip).performClick();
        Intent vip = UiWait.nextStarted();
        // Only the simple class name is compared; the regex strips the package prefix.
        assertEquals("GoProActivity", vip.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals("vip", vip.getStringExtra("plan_type"));

        clickCard("Gita", R.id.btn_discover_video);
        // awaitDialog is given the earlier dialog so it waits for a new one, which this time leads
        // through get_coins to the coin plan.
        awaitDialog(dialog).findViewById(R.id.get_coins).performClick();
        assertEquals("coin", UiWait.nextStarted().getStringExtra("plan_type"));
    }

    @Test
    public void busyPartnerOpensRecommendationsThatOpenProfilesOrCallAgain() {
        open();
        awaitCards(6);
        // The stub reports this user busy, so the server's answer opens the not-available dialog
        // with four recommended partners.
        clickCard("Farah", R.id.btn_discover_video);
        Dialog dialog = awaitDialog(null);
        assertEquals("Farah is not available right now", ((TextView) dialog.findViewById(R.id.no_video_msg)).getText().toString());
        RecyclerView partners = dialog.findViewById(R.id.partner_recyclerView);
        waitFor(() -> partners.findViewHolderForAdapterPosition(0) != null);
        assertEquals(4, partners.getAdapter().getItemCount());
        // Tapping the first partner's picture opens the profile of 102.
        partners.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_partner_img).performClick();
        Intent profile = UiWait.nextStarted();
        assertEquals("102", profile.getStringExtra("id"));

        // The second partner's video button closes the dialog and starts a call to 104 through the
        // initiate_calls endpoint.
        partners.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.video_chat_lyt).performClick();
        Intent call = UiWait.nextStarted();
        assertTrue(!dialog.isShowing());
        assertEquals("104", call.getStringExtra("PEER_USER_ID"));
        assertEquals("/v1/initiate_calls/104", server.last("/v1/initiate_calls/104").path);
    }

    @Test
    public void availablePartnerStartsTheVideoCall() {
        open();
        awaitCards(6);
        clickCard("Gita", R.id.btn_discover_video);
        Intent call = UiWait.nextStarted();
        assertTrue(call.getComponent().getClassName().endsWith("CallActivity"));
        assertEquals("107", call.getStringExtra("PEER_USER_ID"));
        // The stub stores the created call under video_calls; the only entry's channelId must
        // match the channel in the launch intent.
        JsonObject stored = server.data.getAsJsonObject("video_calls").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(stored.get("channelId").getAsString(), call.getStringExtra("CHANNEL_NAME"));
        // A partner who is free leads straight to the call, with no dialog shown at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingTheScreenDropsTheAnswerOfAPendingCall() throws InterruptedException {
        ActivityController<FragmentHostAndWaits.Host> host = open();
        awaitCards(6);
        clickCard("Gita", R.id.btn_discover_video);
        // The host is destroyed while the call request is pending; after a second of real time for
        // the reply and a looper pass, nothing has started, so the answer was dropped with the
        // screen.
        host.pause().stop().destroy();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void messageButtonNeedsCoinsOrFreeMessagesThenChecksTheProfile() {
        open();
        awaitCards(6);
        // With no coins and no free messages the low-coins dialog opens before any profile check
        // is sent.
        CHPreferenceManager.getInstance().putString("coin", "0");
        clickCard("Chloe", R.id.btn_discover_message);
        AlertDialog low = (AlertDialog) awaitDialog(null);
        assertNull(server.last("/v1/profile_status/103"));
        // A free message is enough; Chloe's profile is for VIP members, so the server asks for VIP.
        CHPreferenceManager.getInstance().putString("message", "2");
        clickCard("Chloe", R.id.btn_discover_message);
        assertTrue(awaitDialog(low).findViewById(R.id.become_vip) != null);
        // The profile check is sent as the local user 101.
        assertEquals("101", server.last("/v1/profile_status/103").header("userid"));
        // Gita's profile is open to all: the check goes on to the call.
        clickCard("Gita", R.id.btn_discover_message);
        // A profile open to all leads straight to the call screen for 107.
        assertEquals("107", UiWait.nextStarted().getStringExtra("PEER_USER_ID"));
    }
}
