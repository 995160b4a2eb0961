package com.quaribex.video.livechat.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.quaribex.video.livechat.lite.activities.BaseActivity;
import com.quaribex.video.livechat.lite.activities.QuariBexApplication;

import org.robolectric.shadows.ShadowDialog;

/** Helpers for the profile, Discover and Messages tests: waiting on the looper, a fragment host. */
final class FragmentHostAndWaits {
    private FragmentHostAndWaits() {
    }

    /** Waits for a dialog other than [before] to be the latest one shown. */
    static Dialog awaitDialog(Dialog before) {
        UiWait.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the next activity started from the app and returns its intent. */
    static Intent awaitStarted() {
        Intent[] next = new Intent[1];
        UiWait.waitFor(() -> (next[0] = shadowOf(QuariBexApplication.instance).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A plain screen of the app that shows one tab fragment. */
    public static class Host extends BaseActivity {
        static Fragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(android.R.id.content + 1);
            setContentView(frame);
            getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commitNow();
        }
    }
}
