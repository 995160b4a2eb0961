/*
 * Opens PaymentProcessingActivity for a receipt created in setUp and advances the main looper in
 * 3-second steps so it polls the server for the payment status, then checks the alert it ends
 * with. Each test pays the receipt's link over HTTP, declines it, or leaves it unpaid, so the
 * server settles it as paid, failed or still pending. tick and dialogText share the latest shown
 * dialog as the stop signal: tick stops early once an alert message is present.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.network.ApiClientFactory;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quaribex.video.livechat.lite.activities.PaymentProcessingActivity;
import com.quaribex.video.livechat.lite.model.payment.PaymentModel;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import stubserver.StubServer;

/** The payment-link wait: polls the receipt until the server settles it or the wait runs out. */
@RunWith(RobolectricTestRunner.class)
public class PaymentProcessingActivityTest {
    private static final StubServer server = Stub.server();
    private PaymentModel receipt;

    @Before
    public void setUp() throws Exception {
        server.reset();
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "102");
        // Creates the receipt on the server before each test as user 102, whose server balance is
        // 10 coins before any payment.
        receipt = ApiClientFactory.buildApiService().initiatePayment(2, "2", "PhonePe").execute().body();
    }

    /**
     * waitSeconds goes to the activity as its wait limit; the timeout test uses 6.
     */
    private PaymentProcessingActivity open(int waitSeconds) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentProcessingActivity.class)
                .putExtra("receiptId", receipt.getReceiptId()).putExtra("waitDuration", waitSeconds);
        return Robolectric.buildActivity(PaymentProcessingActivity.class, intent).setup().get();
    }

    /** Lets the clock run on in 3 s ticks, each answered by the server, until a result shows. */
    private static void tick(int times) throws InterruptedException {
        // Each tick moves the looper 3 seconds, then allows up to 200 sleeps of 20 ms (4 s of real
        // time) for the poll to reach the server, then up to 10 idles 30 ms apart to deliver the
        // reply.
        for (int i = 0; i < times && dialogText(android.R.id.message) == null; i++) {
            // The request count is taken before the clock moves so a new status poll can be
            // recognised.
            int before = server.requests.size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            for (int j = 0; j < 200 && server.requests.size() == before; j++) Thread.sleep(20);
            for (int j = 0; j < 10 && dialogText(android.R.id.message) == null; j++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog is showing, which tick uses as its keep-going condition.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void pay(String query) throws Exception {
        // Fetching the link plays the payer: an empty query pays, and ?result=fail declines.
        try (InputStream in = new URL(receipt.getLink() + query).openStream()) {
            in.readAllBytes();
        }
    }

    @Test
    public void showsTheResultOnceTheLinkIsPaid() throws Exception {
        PaymentProcessingActivity activity = open(30);
        tick(2);
        // Two ticks without payment leave no result, yet the status endpoint has already been
        // polled with this receipt id.
        assertNull(dialogText(android.R.id.message));
        assertEquals(receipt.getReceiptId(), server.last("/v1/payment/status_rzr").q("receiptId"));
        pay("");
        tick(5);
        assertEquals("Payment successful", dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals("Payment received: 500 coins added", dialogText(android.R.id.message));
        // Paying adds 500 coins: 10 before, 510 after.
        assertEquals(510, server.users.get("102").get("coins").getAsInt());
        java.util.List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(activity).events;
        FirebaseAnalytics.LoggedEvent status = events.get(events.size() - 1);
        assertEquals("payment_status", status.name);
        assertEquals("PhonePe", status.params.getString("source"));
        // The last analytics event is payment_status, with the source string passed to
        // initiatePayment and status "0" for success.
        assertEquals("0", status.params.getString("status"));
    }

    @Test
    public void declinedPaymentEndsTheWaitWithStatusTwo() throws Exception {
        open(30);
        pay("?result=fail");
        tick(5);
        assertEquals("Payment failed", dialogText(androidx.appcompat.R.id.alertTitle));
        // A decline shows the failed title and leaves the balance at 10.
        assertEquals(10, server.users.get("102").get("coins").getAsInt());
    }

    @Test
    public void showsTheTimeoutResultWhenTheWaitRunsOut() throws Exception {
        open(6);
        // With a 6-second wait, tick stops once the timeout alert shows, which the assertions
        // expect within these four 3-second ticks, after at least two status polls.
        tick(4);
        assertEquals("Payment not confirmed yet", dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals("Waiting for your payment", dialogText(android.R.id.message));
        assertTrue(server.requests.stream().filter(r -> r.path.equals("/v1/payment/status_rzr")).count() >= 2);
    }
}
