/*
 * Robolectric tests of ShareUtil's share routes: plain text through the system chooser, text or an
 * image to WhatsApp with a fallback to the chooser, and a link through the Facebook share dialog.
 * Each test builds its own bare Activity and reads the intents it started through the Robolectric
 * shadow. The image test also checks that the drawable is saved as a file under the cache and that
 * an analytics event is logged; the link test checks what the share dialog received.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.ui.ShareUtil;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
    private static final StubServer server = Stub.server();

    /**
     * JUnit makes a new instance per test, so every test gets a fresh activity and its own queue
     * of started intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);

    /**
     * Checks that the intent is a chooser titled "Share via" with NEW_TASK set, wrapping a
     * text/plain send of the given text.
     */
    private static void assertChooserOfText(Intent chooser, String text) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void textGoesToTheSystemChooser() {
        ShareUtil.INSTANCE.shareTextViaChooser(activity, "Join me on QuariBex");
        assertChooserOfText(shadow.getNextStartedActivity(), "Join me on QuariBex");
    }

    @Test
    public void textGoesToWhatsAppAndFallsBackToTheChooserWithoutIt() {
        // With no image URI, the text goes straight to the com.whatsapp package as text/plain.
        ShareUtil.INSTANCE.shareOnWhatsApp(activity, "Hi there", null);
        Intent whatsApp = shadow.getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals("text/plain", whatsApp.getType());
        assertEquals("Hi there", whatsApp.getStringExtra(Intent.EXTRA_TEXT));

        // Only the chooser can be started: WhatsApp is not installed.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        ShareUtil.INSTANCE.shareOnWhatsApp(activity, "Hi there", Uri.parse("content://x/y.png"));
        // The fallback shares only the text, even though an image URI was passed.
        assertChooserOfText(shadow.getNextStartedActivity(), "Hi there");
    }

    @Test
    public void drawableIsSavedAndSharedToWhatsAppWithTheText() throws Exception {
        // Clears earlier events so that index 0 is the one this call logs.
        FirebaseAnalytics.getInstance(activity).events.clear();
        ShareUtil.INSTANCE.shareDrawableOnWhatsApp(activity, android.R.drawable.ic_menu_share, "Try QuariBex");
        // nextStarted waits for the start rather than reading it at once.
        Intent intent = UiWait.nextStarted();
        assertNotNull(intent);
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("*/*", intent.getType());
        assertEquals("Try QuariBex", intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("com.quaribex.video.livechat.lite.fileprovider", image.getAuthority());
        // The image was written under cacheDir/shared_images with the URI's last path segment as
        // its name, and it is not empty.
        assertTrue(new File(activity.getCacheDir(), "shared_images/" + image.getLastPathSegment()).length() > 0);
        FirebaseAnalytics.LoggedEvent first = FirebaseAnalytics.getInstance(activity).events.get(0);
        assertEquals("creating_share_link", first.name);
        assertEquals("WhatsApp Share", first.params.getString("source"));
    }

    @Test
    public void linkIsPostedThroughTheFacebookShareDialogWithTheAppsHashtag() {
        ShareDialog.shown.clear();
        // A null link shows no dialog.
        ShareUtil.INSTANCE.shareLinkViaDialog(activity, null);
        assertEquals(0, ShareDialog.shown.size());
        ShareUtil.INSTANCE.shareLinkViaDialog(activity, "https://quaribex.example/invite/42");
        ShareLinkContent content = (ShareLinkContent) ShareDialog.shown.get(0);
        assertEquals("https://quaribex.example/invite/42", content.getContentUrl().toString());
        // The post carries the fixed hashtag "#QuariBex Lite".
        assertEquals("#QuariBex Lite", content.getShareHashtag().getHashtag());
    }
}
