/*
 * Polling helpers that let tests wait for work from other threads to land on Robolectric's main
 * looper. waitFor alternates running the main looper with short sleeps until a condition holds or
 * about 10 s pass. nextStarted and answer build on it for started activities and open dialogs.
 */
package com.quaribex.video.livechat.lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Waits for background work (Volley, Retrofit, AsyncTask) to show its result on the main thread. */
final class UiWait {
    private UiWait() {
    }

    /** Runs the main looper until [done] holds (at most 10 s). */
    static void waitFor(BooleanSupplier done) {
        // 400 rounds with a 25 ms sleep each is about 10 s of sleeping, plus the time spent
        // idling.
        for (int i = 0; i < 400; i++) {
            // Runs posted main-thread work before each check, so results handed over from other
            // threads are applied.
            shadowOf(Looper.getMainLooper()).idle();
            // Returns without sleeping when the condition already holds.
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the app (any of its screens) starts an activity, and returns that intent. */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        // The lambda both stores the started intent and tests it; getNextStartedActivity takes it
        // off the queue.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Answers the latest AlertDialog with its positive (true) or negative button. */
    static void answer(boolean positive) {
        // Runs the looper first so a dialog still being posted is showing before the search.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            // Keeps the last androidx AlertDialog that is still showing, in the order dialogs were
            // shown; one must be open when this is called.
            if (shown instanceof AlertDialog && shown.isShowing()) dialog = (AlertDialog) shown;
        }
        dialog.getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the looper again so the button's click handlers finish before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
