/*
 * Robolectric tests of GoProActivity, the screen selling coin packs and VIP plans, against the
 * StubServer and the PlayStoreStandIn billing client. setUp resets both, signs in user 102 and
 * picks USD; open builds the screen for a plan_type and waits until coin cards or a VIP fare
 * appear. With USD a tap goes to Play billing, whose launched, consumed and acknowledged lists
 * show each step before the server verifies and credits the purchase. With INR a tap opens a sheet
 * of payment modes whose link flow starts a processing screen and a view intent. Offline every
 * action only toasts.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quaribex.video.livechat.lite.UiWait.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClientFactory;

import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quaribex.video.livechat.lite.model.GoProData.PaymentSuccessReqModel;
import com.quaribex.video.livechat.lite.activities.GoProActivity;
import com.quaribex.video.livechat.lite.activities.PaymentProcessingActivity;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import stubserver.StubServer;

/** The coins and VIP plans screen and its Play billing and payment-link paths. */
@RunWith(RobolectricTestRunner.class)
public class GoProActivityTest {
    private static final StubServer server = Stub.server();

    @Before
    public void setUp() {
        server.reset();
        PlayStoreStandIn.reset();
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "102");
        // USD sends a tap straight to Play billing; tests that set INR get the payment sheet
        // instead.
        CHPreferenceManager.getInstance().putString("currency", "USD");
    }

    /** Opens the screen with this plan_type (or none) and waits for the plans. */
    private GoProActivity open(String planType) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoProActivity.class);
        // With no extra the screen opens on the coin tab.
        if (planType != null) intent.putExtra("plan_type", planType);
        GoProActivity activity = Robolectric.buildActivity(GoProActivity.class, intent).setup().get();
        RecyclerView coins = activity.findViewById(R.id.recyclerView);
        TextView monthly = activity.findViewById(R.id.vip_monthly_plan_fare);
        // Either tab's content counts as loaded: a laid-out coin card or a non-empty monthly fare.
        waitFor(() -> (coins.getAdapter() != null && coins.getChildCount() > 0) || monthly.length() > 0);
        return activity;
    }

    /**
     * Accepts either a View or an Activity as the root, so the text and shown helpers work on
     * cards and screens alike.
     */
    private static View find(Object root, int id) {
        return root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private static boolean shown(Object root, int id) {
        return find(root, id).getVisibility() == View.VISIBLE;
    }

    private static View coinCard(GoProActivity activity, int position) {
        // Reads laid-out children, so position has to be on screen.
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(position);
    }

    /**
     * Builds a Play Billing Purchase from JSON whose productId, purchaseToken and purchaseState
     * come from the arguments, with a fixed order id GPA.1.
     */
    private static Purchase purchase(String sku, String token, int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.quaribex.video.livechat.lite\",\"productId\":\""
                + sku + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\""
                + token + "\",\"acknowledged\":false}", "sig");
    }

    /**
     * Returns null while no dialog is showing, so waitFor on a non-null result waits for a visible
     * dialog.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int coins(String user) {
        // Server balance of a user; user 102 starts with 10 coins.
        return server.users.get(user).get("coins").getAsInt();
    }

    @Test
    public void opensTheTabThatThePlanTypeNames() throws Exception {
        GoProActivity coins = open("coin");
        assertTrue(shown(coins, R.id.coin_grid_lyt));
        // Four coin packs; card 1 is 500 coins at $199 with a banner and discount, card 0 has
        // neither.
        assertEquals(4, ((RecyclerView) coins.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        View card = coinCard(coins, 1);
        assertEquals("500", text(card, R.id.no_of_coins));
        assertEquals("$199", text(card, R.id.coin_rate));
        assertEquals("Popular", text(card, R.id.banner));
        assertEquals("20% OFF", text(card, R.id.discount_text));
        assertTrue(!shown(coinCard(coins, 0), R.id.discount_text) && !shown(coinCard(coins, 0), R.id.banner));

        GoProActivity vip = open("vip");
        assertTrue(shown(vip, R.id.vip_monthly_plan_lyt) && shown(vip, R.id.vip_yearly_plan_lyt));
        assertTrue(!shown(vip, R.id.coin_grid_lyt));
        assertEquals("$", text(vip, R.id.vip_currency_symbol_monthly));
        assertEquals("299", text(vip, R.id.vip_monthly_plan_fare));
        assertEquals("1999", text(vip, R.id.vip_yearly_plan_fare));
        assertTrue(text(vip, R.id.vip_info_txt).startsWith("\u2713 See who wants to talk to you.\n\n"));

        // Without a plan_type the coin tab shows the coin feature text.
        GoProActivity plain = open(null);
        assertTrue(shown(plain, R.id.coin_grid_lyt) && !shown(plain, R.id.vip_monthly_plan_lyt));
        assertEquals(plain.getString(R.string.coin_feature), text(plain, R.id.features));
    }

    @Test
    public void tabsSwitchBetweenCoinsAndVip() throws Exception {
        GoProActivity activity = open(null);
        activity.findViewById(R.id.mBtm_Tab2).performClick();
        // VIP fares load after the tab switch, so the test waits for the monthly fare.
        waitFor(() -> ((TextView) activity.findViewById(R.id.vip_monthly_plan_fare)).length() > 0);
        assertTrue(shown(activity, R.id.vip_monthly_plan_lyt) && shown(activity, R.id.viewtab2));
        assertTrue(!shown(activity, R.id.coin_grid_lyt) && !shown(activity, R.id.viewtab1));
        assertEquals(activity.getString(R.string.vip_feature), text(activity, R.id.features));
        // Switching back to coins needs no wait.
        activity.findViewById(R.id.mBtm_Tab1).performClick();
        assertTrue(shown(activity, R.id.coin_grid_lyt) && !shown(activity, R.id.vip_monthly_plan_lyt));
    }

    @Test
    public void unpaidPlayPurchaseBuysNothing() throws Exception {
        GoProActivity activity = open("coin");
        // No purchase was set as the next result, so billing launches for coins_500 but nothing is
        // consumed, verified or credited and no dialog shows.
        coinCard(activity, 1).performClick();
        waitFor(() -> !PlayStoreStandIn.launched.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("coins_500", PlayStoreStandIn.launched.get(0));
        assertTrue(PlayStoreStandIn.consumed.isEmpty());
        assertNull(server.last("/v1/payment/verify"));
        assertEquals(10, coins("102"));
        assertNull(dialogText(android.R.id.message));
    }

    @Test
    public void paidCoinPurchaseIsConsumedVerifiedAndCredited() throws Exception {
        // The next purchase of coins_500 comes back with token tok-500.
        PlayStoreStandIn.setNextPurchase(purchase("coins_500", "tok-500", 0));
        GoProActivity activity = open("coin");
        coinCard(activity, 1).performClick();
        waitFor(() -> dialogText(android.R.id.message) != null);
        // A coin pack is consumed by its token before the credit.
        assertEquals("tok-500", PlayStoreStandIn.consumed.get(0));
        JsonObject sent = server.last("/v1/payment/verify").json();
        // Card 1 is plan 2; the verify body also carries the sku, order id and a payment type of
        // 1.
        assertEquals(2, sent.get("planId").getAsInt());
        assertEquals("coins_500", sent.get("sku").getAsString());
        assertEquals("GPA.1", sent.get("orderId").getAsString());
        assertEquals(1, sent.get("purchaseState").getAsInt());
        assertEquals(1, sent.get("paymentType").getAsInt());
        // 10 coins plus the 500 bought make 510.
        assertEquals(510, coins("102"));
        assertEquals("Payment successful", dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals("500 coins added", dialogText(android.R.id.message));
        // The last analytics event is a purchase whose value is the 199 price.
        java.util.List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(activity).events;
        FirebaseAnalytics.LoggedEvent event = events.get(events.size() - 1);
        assertEquals("purchase", event.name);
        assertEquals(199.0, event.params.getDouble("value"), 0);

        // The same purchase verified again is not credited twice.
        assertEquals("2", ApiClientFactory.buildApiService().verifyPayment(
                new Gson().fromJson(sent, PaymentSuccessReqModel.class)).execute().body().getStatus());
        assertEquals(510, coins("102"));
    }

    @Test
    public void paidVipPurchaseIsAcknowledgedAndMakesTheUserVip() throws Exception {
        PlayStoreStandIn.setNextPurchase(purchase("vip_yearly", "tok-vip", 0));
        GoProActivity activity = open("vip");
        activity.findViewById(R.id.vip_yearly_plan_lyt).performClick();
        waitFor(() -> dialogText(android.R.id.message) != null);
        // A VIP plan is acknowledged rather than consumed.
        assertEquals("tok-vip", PlayStoreStandIn.acknowledged.get(0));
        assertTrue(PlayStoreStandIn.consumed.isEmpty());
        assertEquals("VIP is active", dialogText(android.R.id.message));
        // The yearly plan is stored as vip_plan 12, and reopening the screen marks the yearly plan
        // as selected.
        assertEquals(12, server.users.get("102").get("vip_plan").getAsInt());

        GoProActivity again = open("vip");
        assertEquals(again.getString(R.string.txt_selected), text(again, R.id.vip_yearly_btn_select_txt));
    }

    @Test
    public void pendingPurchaseOfThePlanShowsThePendingStatus() throws Exception {
        // An owned purchase of the same pack in state 4 makes the tap show the pending dialog
        // without launching billing or verifying.
        PlayStoreStandIn.addOwnedPurchase("inapp", purchase("coins_500", "tok-wait", 4));
        GoProActivity activity = open("coin");
        coinCard(activity, 1).performClick();
        waitFor(() -> dialogText(android.R.id.message) != null);
        assertEquals("Payment pending", dialogText(androidx.appcompat.R.id.alertTitle));
        assertTrue(PlayStoreStandIn.launched.isEmpty());
        assertNull(server.last("/v1/payment/verify"));
    }

    @Test
    public void ownedUnconsumedPurchaseIsConsumedBeforeBuyingAgain() throws Exception {
        // An owned purchase in state 0 is consumed first, then billing launches again; the old
        // token is never verified.
        PlayStoreStandIn.addOwnedPurchase("inapp", purchase("coins_500", "tok-old", 0));
        GoProActivity activity = open("coin");
        coinCard(activity, 1).performClick();
        waitFor(() -> !PlayStoreStandIn.launched.isEmpty());
        assertEquals("tok-old", PlayStoreStandIn.consumed.get(0));
        assertEquals("coins_500", PlayStoreStandIn.launched.get(0));
        assertNull(server.last("/v1/payment/verify"));
    }

    @Test
    public void paymentLinkOpensTheProcessingScreenWithTheReceipt() throws Exception {
        // INR shows the ₹ price and makes a tap open the payment sheet.
        CHPreferenceManager.getInstance().putString("currency", "INR");
        GoProActivity activity = open("coin");
        assertEquals("\u20b9199", text(coinCard(activity, 1), R.id.coin_rate));
        coinCard(activity, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.payment_modes);
        assertEquals("500 Coins", text((View) sheet.getParent(), R.id.payment_plan_title));
        ViewGroup modes = (ViewGroup) sheet;
        // Child 1 of the modes picks the mode the server receives as paytype, together with plan
        // id 2.
        modes.getChildAt(1).performClick();
        // Peeking leaves both started intents in place for the reads below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        StubServer.Req req = server.last("/v1/payment/initiate_rzr");
        assertEquals("2", req.q("id"));
        assertEquals("PhonePe", req.q("paytype"));
        // The link opens over the processing screen: the last started comes first.
        Intent link = shadowOf(activity).getNextStartedActivity();
        Intent processing = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentProcessingActivity.class.getName(), processing.getComponent().getClassName());
        assertTrue(processing.getStringExtra("receiptId").startsWith("rcpt_"));
        // The processing screen gets the rcpt_ receipt id and a waitDuration of 30; the link URL
        // ends with that same receipt id.
        assertEquals(30, processing.getIntExtra("waitDuration", 0));
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("/v1/payment/pay/" + processing.getStringExtra("receiptId")));
    }

    @Test
    public void playStoreModeInTheSheetGoesToPlayBilling() throws Exception {
        CHPreferenceManager.getInstance().putString("currency", "INR");
        GoProActivity activity = open("coin");
        coinCard(activity, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup modes = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.payment_modes);
        // The last mode is Playstore; choosing it launches billing and never asks for a payment
        // link.
        assertEquals("Playstore", ((TextView) modes.getChildAt(modes.getChildCount() - 1)).getText().toString());
        modes.getChildAt(modes.getChildCount() - 1).performClick();
        waitFor(() -> !PlayStoreStandIn.launched.isEmpty());
        assertEquals("coins_500", PlayStoreStandIn.launched.get(0));
        assertNull(server.last("/v1/payment/initiate_rzr"));
    }

    @Test
    public void refusedPaymentLinkToastsTheServerMessage() throws Exception {
        CHPreferenceManager.getInstance().putString("currency", "INR");
        GoProActivity activity = open("coin");
        // The user id is emptied after the screen loads, so the link request goes out without a
        // signed-in user and the refusal message is toasted with no screen started.
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "");
        coinCard(activity, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.payment_modes)).getChildAt(0).performClick();
        waitFor(() -> "Please sign in to buy".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineEveryActionToastsAndSendsNothing() throws Exception {
        GoProActivity activity = open("coin");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the screen sees as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Requests made before going offline are counted so only later ones would change the
        // total.
        int sent = server.requests.size();
        String offline = activity.getString(R.string.internet);
        for (View v : new View[]{coinCard(activity, 1), activity.findViewById(R.id.mBtm_Tab2),
                activity.findViewById(R.id.vip_monthly_plan_lyt), activity.findViewById(R.id.vip_yearly_plan_lyt)}) {
            // Reset before each click so the toast checked is the one this click made.
            ShadowToast.reset();
            v.performClick();
            assertEquals(offline, ShadowToast.getTextOfLatestToast());
        }
        // Opening a fresh screen offline also toasts.
        Robolectric.buildActivity(GoProActivity.class).setup();
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        // Gives any background request time to reach the server, and runs queued main-thread work,
        // before the request count is compared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, server.requests.size());
        assertTrue(PlayStoreStandIn.launched.isEmpty());
    }
}
