/*
 * Two helpers for Robolectric screen tests: awaitDialog polls through UiWait until a dialog other
 * than a given one is the latest and showing, and Host is an activity that mounts whichever
 * fragment sits in its static field into a frame of its own.
 */
package com.quaribex.video.livechat.lite;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.quaribex.video.livechat.lite.activities.BaseActivity;

import org.robolectric.shadows.ShadowDialog;

/** Helpers for the profile, Discover and Messages tests: waiting on the looper, a fragment host. */
final class FragmentHostAndWaits {
    private FragmentHostAndWaits() {
    }

    /** Waits for a dialog other than [before] to be the latest one shown. */
    static Dialog awaitDialog(Dialog before) {
        UiWait.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        // Read again after the wait; a dialog shown later could be returned instead of the one
        // that ended the wait.
        return ShadowDialog.getLatestDialog();
    }

    /** A plain screen of the app that shows one tab fragment. */
    public static class Host extends BaseActivity {
        /**
         * Static and never cleared, so each test sets it just before building Host and it stays
         * until overwritten.
         */
        static Fragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The fragment transaction needs a container id; content plus one gives the frame an
            // id apart from android.R.id.content.
            frame.setId(android.R.id.content + 1);
            setContentView(frame);
            // commitNow makes the fragment's view exist by the time activity setup returns.
            getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commitNow();
        }
    }
}
