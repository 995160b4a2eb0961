package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.res.ids.LayoutIdConstants;
import app.res.ids.StringIdConstants;
import app.res.ids.ViewIdConstants;
import app.ui.ConsentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private static final StubServer server = Stub.server();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void resourceIdHoldersNameTheVoiceCallLayoutItsCountButtonAndTheHint() {
        View screen = activity.getLayoutInflater().inflate(LayoutIdConstants.resId, null);
        assertTrue(screen.findViewById(ViewIdConstants.resId) instanceof Button);
        assertEquals("Tap to add more people", activity.getString(StringIdConstants.resId));
    }

    @Test
    public void consentStoreKeepsAnswersInTheAppsConsentPreferences() {
        ConsentHelper.INSTANCE.getConsentStore(activity).getPreferences().edit().putBoolean("ads", true).commit();
        assertTrue(activity.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE)
                .getBoolean("ads", false));
    }
}
