/*
 * Robolectric checks of app helpers: resource id holders, the consent store's preferences file,
 * and the advertising id fetch. The fetch tests empty gaid first, then poll until the background
 * fetch has stored a value.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.res.ids.LayoutIdConstants;
import app.res.ids.StringIdConstants;
import app.res.ids.ViewIdConstants;
import app.ui.ConsentHelper;
import app.ui.UserUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private static final StubServer server = Stub.server();

    /**
     * A fresh Activity for each test, since JUnit makes a new instance for every test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void resourceIdHoldersNameTheVoiceCallLayoutItsCountButtonAndTheHint() {
        // Inflating the layout by the held id proves the id is valid; the view lookup then checks
        // its type.
        View screen = activity.getLayoutInflater().inflate(LayoutIdConstants.VOICE_CALLS_LAYOUT, null);
        assertTrue(screen.findViewById(ViewIdConstants.PARTICIPANT_COUNT_BUTTON) instanceof Button);
        assertEquals("Tap to add more people", activity.getString(StringIdConstants.TAP_TO_ADD_MORE));
    }

    @Test
    public void consentStoreKeepsAnswersInTheAppsConsentPreferences() {
        // commit writes synchronously, so the read just after it sees the value.
        ConsentHelper.INSTANCE.getConsentStore(activity).getPreferences().edit().putBoolean("ads", true).commit();
        assertTrue(activity.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE)
                .getBoolean("ads", false));
    }

    @Test
    public void adIdIsFetchedInTheBackgroundAndStoredUnderGaidForTheSignIns() throws Exception {
        AdvertisingIdClient.deviceAdvertisingId = "38400000-8cf0-11bd-b23e-10b96e40000d";
        CHPreferenceManager.getSharedInstance().putString("gaid", "");
        // The first check answers false and starts the fetch that the wait below observes.
        assertFalse(UserUtils.INSTANCE.isGoogleAdIdExists());
        // Polls until the background thread has stored the id.
        UiWait.waitFor(() -> !CHPreferenceManager.getSharedInstance().getString("gaid").isEmpty());
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", CHPreferenceManager.getSharedInstance().getString("gaid"));
        assertTrue(UserUtils.INSTANCE.isGoogleAdIdExists());
    }

    @Test
    public void withoutPlayServicesNoAdIdIsStoredAndALaterCallFetchesIt() {
        Throwable[] crash = new Throwable[1];
        // Catches any exception thrown through the test thread by the fetch, instead of letting it
        // end the run.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        CHPreferenceManager.getSharedInstance().putString("gaid", "");
        // The client reports itself unavailable for one start.
        AdvertisingIdClient.unavailableStarts = 1;
        // The first call meets the unavailable client and stores nothing. The second still answers
        // false but starts a fetch that succeeds.
        assertFalse(UserUtils.INSTANCE.isGoogleAdIdExists());
        assertFalse(UserUtils.INSTANCE.isGoogleAdIdExists());
        UiWait.waitFor(() -> !CHPreferenceManager.getSharedInstance().getString("gaid").isEmpty());
        // Restores the default handler before the asserts, so later tests are not affected.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // 0 shows that the one unavailable start was used up.
        assertEquals(0, AdvertisingIdClient.unavailableStarts);
        assertNull(crash[0]);
    }
}
