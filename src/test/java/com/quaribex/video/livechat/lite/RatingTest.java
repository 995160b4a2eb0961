/*
 * Robolectric tests of the post-call rating screen, with user 101 signed in and a fresh stub
 * server for each test. Moving the stars changes the title text and shows or hides the feedback
 * box. Submitting sends the rating, call id and comment to /v1/user_reactions in the background,
 * which the tests wait for; a top rating also marks the prompt as shown and opens the store page,
 * and a low one opens nothing.
 */
package com.quaribex.video.livechat.lite;

import static com.quaribex.video.livechat.lite.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;
import com.quaribex.video.livechat.lite.activities.RatingActivity;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private static final StubServer server = Stub.server();
    private final QuariBexApplication app = QuariBexApplication.instance;

    /**
     * Reads a TextView's current text by view id.
     */
    private String text(RatingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        server.reset();
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "101");
    }

    @Test
    public void starsSetTheTextsAndSubmitSendsTheRating() {
        Intent intent = new Intent(app, RatingActivity.class).putExtra("VIDEO_CALL_ID", "55");
        RatingActivity a = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
        RatingBar bar = a.findViewById(R.id.rating_bar);
        // A rating of 2 reads "Bad" and shows the feedback box.
        bar.setRating(2);
        assertEquals("Bad", text(a, R.id.tv_rating_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.et_feedback).getVisibility());
        // Setting 0 is raised to 1, which reads "Very bad", so the bar never sits below one star.
        bar.setRating(0);
        assertEquals(1f, bar.getRating(), 0f);
        assertEquals("Very bad", text(a, R.id.tv_rating_title));
        // At 5 stars the title reads "Excellent" and the feedback box is hidden.
        bar.setRating(5);
        assertEquals("Excellent", text(a, R.id.tv_rating_title));
        assertEquals(View.GONE, a.findViewById(R.id.et_feedback).getVisibility());

        // Submitting at 5 finishes the screen, sets KEY_RATING_SHOWN and opens the market link for
        // this package.
        a.findViewById(R.id.btn_rating_confirm).performClick();
        assertTrue(a.isFinishing());
        assertTrue(CHPreferenceManager.getInstance().getBoolean("KEY_RATING_SHOWN"));
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getData().toString());
        // The reaction is posted in the background, so the test waits for it to reach the server.
        waitFor(() -> server.last("/v1/user_reactions") != null);
        JsonObject sent = server.last("/v1/user_reactions").json();
        assertEquals(5, sent.get("rating").getAsInt());
        // videoCallId is the VIDEO_CALL_ID extra the screen was opened with.
        assertEquals("55", sent.get("videoCallId").getAsString());
    }

    @Test
    public void aLowRatingPostsItsFeedbackAndOpensNoStore() {
        Intent intent = new Intent(app, RatingActivity.class).putExtra("VIDEO_CALL_ID", "56");
        RatingActivity a = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
        ((RatingBar) a.findViewById(R.id.rating_bar)).setRating(2);
        ((EditText) a.findViewById(R.id.et_feedback)).setText("Video froze twice");
        a.findViewById(R.id.btn_rating_confirm).performClick();
        waitFor(() -> server.last("/v1/user_reactions") != null);
        JsonObject sent = server.last("/v1/user_reactions").json();
        assertEquals(2, sent.get("rating").getAsInt());
        assertEquals("Video froze twice", sent.get("comment").getAsString());
        // A low rating starts no activity, so no store page is opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
