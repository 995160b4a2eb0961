/*
 * Exercises the application object under Robolectric: its startup state, the foreground flag and
 * wake lock that follow activity start and stop, the forty-coin check, the gift confirmation
 * dialog and the headers every Retrofit request carries. The tests share one stub server and the
 * preference store, so each test writes the preference keys it reads before it acts. The chat
 * session is created at startup and reused, so later calls see the same session, and it logs in
 * with whatever user id is stored when connect runs.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClientFactory;

import com.quaribex.common.models.StatusMessageModel;
import com.quaribex.gifts.models.Gift;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.atomic.AtomicReference;

import io.agora.rtm.RtmClient;
import retrofit2.Response;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /**
     * Created once for the class; its request log and user records are what the last test reads
     * back.
     */
    private static final StubServer server = Stub.server();

    @Test
    public void startSetsUpTheAppAndOneChatSession() {
        QuariBexApplication app = QuariBexApplication.instance;
        assertNotNull(app);
        assertSame(app, QuariBexApplication.appContext);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Calls and messages", nm.getNotificationChannel("2").getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("2").getImportance());
        assertNotNull(app.getSession().getRtmClient());
        // getSession hands back one object, and a later startChatClient call keeps it, so a second
        // chat client never replaces the one already set up.
        assertSame(app.getSession(), app.getSession());
        Object first = app.getSession();
        app.startChatClient();
        assertSame(first, app.getSession());

        // connect() logs the session in as the stored user.
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "101");
        app.getSession().connect();
        assertTrue(RtmClient.isOnline("101"));
    }

    @Test
    public void foregroundFollowsStartedAndStoppedActivities() {
        // Foreground tracks how many activities are started: with two started, stopping the first
        // leaves the app in the foreground, and only stopping the second clears it.
        ActivityController<Activity> one = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(QuariBexApplication.isInForeground());
        ActivityController<Activity> two = Robolectric.buildActivity(Activity.class).setup();
        one.pause().stop();
        assertTrue(QuariBexApplication.isInForeground());
        two.pause().stop();
        assertFalse(QuariBexApplication.isInForeground());
        // The app keeps the device awake only while one of its screens is shown.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Restarting one activity takes the wake lock again, so the lock follows the same started
        // count as the foreground flag.
        one.start();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void coinCheckNeedsFortyCoins() {
        QuariBexApplication app = QuariBexApplication.instance;
        // The balance is kept as a string preference; 39 fails and 40 passes, so the check is at
        // least 40, and an empty string fails instead of throwing.
        CHPreferenceManager.getInstance().putString("coin", "39");
        assertFalse(app.hasEnoughCoins());
        CHPreferenceManager.getInstance().putString("coin", "40");
        assertTrue(app.hasEnoughCoins());
        CHPreferenceManager.getInstance().putString("coin", "");
        assertFalse(app.hasEnoughCoins());
    }

    @Test
    public void giftRequestDialogHandsTheAnswerOn() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AtomicReference<Boolean> answer = new AtomicReference<>();
        Gift gift = new Gift(7, "Rose", "rose.png", 25, null);
        // The callback gets true when the positive button is pressed; it returns kotlin.Unit
        // because it is a Kotlin function type called from Java.
        QuariBexApplication.instance.showGiftRequest(activity, gift, "Asha", sent -> {
            answer.set(sent);
            return kotlin.Unit.INSTANCE;
        });
        // The dialog is posted to the main looper, so it exists only after the looper has been
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message comes from the gift's price, the fourth constructor argument, 25.
        assertEquals("This gift costs 25 coins", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Send gift", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, answer.get());
    }

    @Test
    public void everyRetrofitRequestCarriesTheCommonHeaders() throws Exception {
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "102");
        // The call runs synchronously through the built service; the stub answers status 0 in the
        // body and records the request.
        Response<StatusMessageModel> response = ApiClientFactory.buildApiService().updateStatus(0).execute();
        assertEquals(0, response.body().getStatus());
        StubServer.Req req = server.last("/v1/status");
        assertEquals("application/json; charset=utf-8", req.header("Content-Type"));
        // userid comes from the KEY_MY_UID preference set just above, while appversion and
        // platform are checked against fixed values.
        assertEquals("102", req.header("userid"));
        assertEquals("5", req.header("appversion"));
        assertEquals("8", req.header("platform"));
        // The stub also applies the update: status 0 leaves user 102 marked offline.
        assertFalse(server.users.get("102").get("online").getAsBoolean());
    }
}
