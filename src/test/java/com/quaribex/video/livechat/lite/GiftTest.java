/*
 * Robolectric tests of sending and receiving gifts during a call in CallActivity. setUp signs user
 * 101 in with 120 coins, opens home, creates Peer 102 whose messages list collects what it
 * receives, and starts a call on a channel of its own. pick opens the gift dialog, lays out its
 * grid at a fixed size, checks the coin labels 20, 80 and 300, and taps one gift. The tests then
 * compare server coin balances, the gift the peer received and the title of the latest dialog, and
 * destroy the call at the end.
 */
package com.quaribex.video.livechat.lite;

import static com.quaribex.video.livechat.lite.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quaribex.gifts.models.Gift;
import com.quaribex.video.livechat.lite.activities.CallActivity;
import com.quaribex.video.livechat.lite.activities.GoProActivity;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;
import com.quaribex.video.livechat.lite.model.Call.CallMetaModel;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Gifts in a call: Asha (101) calls Ben (102). */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {
    private static final StubServer server = Stub.server();
    private final QuariBexApplication app = QuariBexApplication.instance;
    private Peer ben;
    /**
     * Kept so each test can destroy the call it started.
     */
    private ActivityController<CallActivity> call;

    @Before
    public void setUp() {
        server.reset();
        // With 120 coins, a 20-coin gift leaves 100, which the first test checks.
        Peer.signIn("101", 120);
        Peer.openHome();
        ben = new Peer("102");
        // The nanoTime suffix gives each test's call a channel no earlier test used.
        Intent intent = new Intent(app, CallActivity.class).putExtra("PEER_USER_ID", "102")
                .putExtra("CHANNEL_NAME", "gifts-" + System.nanoTime())
                .putExtra("CALL_META_DATA", new Gson().toJson(new CallMetaModel("Asha", null, "Ben", null, "comet_102", "9")));
        call = Robolectric.buildActivity(CallActivity.class, intent).setup();
        // The gift button is only tapped once it is enabled.
        waitFor(() -> call.get().findViewById(R.id.llGift).isEnabled());
    }

    /** Opens the gift dialog and taps the gift at [position]. */
    private void pick(int position) {
        call.get().findViewById(R.id.llGift).performClick();
        // Runs the queued work so the gift dialog fragment is added and can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) call.get().getSupportFragmentManager().findFragmentByTag("Gifts Dialog");
        RecyclerView grid = dialog.requireView().findViewById(R.id.rv_gifts);
        // Measuring at an exact 1080 width and then laying out makes the RecyclerView create its
        // item views; without this pass findViewByPosition would find no item.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, 2000);
        assertEquals(3, grid.getAdapter().getItemCount());
        View item = grid.getLayoutManager().findViewByPosition(position);
        // Labels follow position: 20, 80 and 300 coins.
        assertEquals(app.getString(R.string.gift_coins, new int[]{20, 80, 300}[position]),
                ((TextView) item.findViewById(R.id.tv_gift_coins)).getText().toString());
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String latestDialogTitle() {
        // Casts the latest dialog to the appcompat AlertDialog, whose title view has the id
        // alertTitle.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void affordableGiftIsBoughtAndSentToThePeer() {
        pick(0);
        // Waits until the peer has received the gift message.
        waitFor(() -> !ben.messages.isEmpty());
        Gift sent = new Gson().fromJson(ben.messages.get(0), Gift.class);
        assertEquals("Rose", sent.getName());
        assertEquals("Asha", sent.getSenderName());
        // 120 minus the 20-coin gift leaves 100 on the server.
        assertEquals(100, server.users.get("101").get("coins").getAsInt());
        assertEquals(app.getString(R.string.gift_sent), latestDialogTitle());
        call.destroy();
    }

    @Test
    public void giftBeyondTheCoinsOpensBuyCoins() {
        // 50 local coins is below the 80 that gift 1 costs, so the dialog appears and no purchase
        // request is made.
        CHPreferenceManager.getInstance().putString("coin", "50");
        pick(1);
        assertEquals(app.getString(R.string.low_coins_title), latestDialogTitle());
        assertNull(server.last("/v1/gifts/purchase"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent plans = shadowOf(app).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals("coin", plans.getStringExtra("plan_type"));

        // The phone thinks there are coins enough, the server knows better (status 2).
        CHPreferenceManager.getInstance().putString("coin", "500");
        // Clears the earlier dialog so the wait below only ends on the dialog caused by this pick.
        ShadowDialog.reset();
        pick(2);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(app.getString(R.string.low_coins_title), latestDialogTitle());
        // The refused purchase leaves the server balance at 120 and sends the peer nothing.
        assertEquals(120, server.users.get("101").get("coins").getAsInt());
        assertFalse(ben.messages.size() > 0);
        call.destroy();
    }

    @Test
    public void peersGiftRequestShowsTheRequest() {
        // The peer sends a gift whose image lives on the StubServer; the request dialog names the
        // sender and the cost of 20 coins.
        ben.sendMessage("101", new Gson().toJson(new Gift(1, "Rose", "http://localhost:" + server.port + "/gifts/rose.png", 20, "Ben")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ben is requesting a gift", latestDialogTitle());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This gift costs 20 coins", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The gift image is then fetched from the server.
        waitFor(() -> server.last("/gifts/rose.png") != null);
        call.destroy();
    }
}
