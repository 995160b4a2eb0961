/*
 * Robolectric tests of the profile form and the interests screen, with user 102 signed in and the
 * stub server checked afterwards. form() opens the form with name extras and waits for its save
 * button before any test interacts with it. The tests click through validation toasts, the date
 * picker dialog and the photo source dialog, then read the user record the server stored.
 * pickFromGallery and failedUploadsAreReported are package helpers, so another screen's test can
 * reuse the same picking and failure checks.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;
import com.quaribex.video.livechat.lite.activities.EditPersonalInfo;
import com.quaribex.video.livechat.lite.activities.InterestsSetUp;
import com.quaribex.video.livechat.lite.activities.MainActivityTabs;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileFormTest {
    /**
     * Created in a static field, so the server exists before the first activity is built. It is
     * not reset per test, so records from earlier tests in this class remain.
     */
    private static final StubServer server = Stub.server();

    @Before
    public void signedIn() {
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "102");
    }

    private static EditPersonalInfo form() {
        // Fname, Lname and user_token are the extras the form opens with; the first test confirms
        // that "Ben" is prefilled.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPersonalInfo.class)
                .putExtra("Fname", "Ben").putExtra("Lname", "Okafor").putExtra("user_token", "t");
        EditPersonalInfo form = Robolectric.buildActivity(EditPersonalInfo.class, intent).setup().get();
        // Waits, for up to about 10 s, until save_continue is enabled, so every test starts from a
        // loaded form.
        UiWait.waitFor(() -> form.findViewById(R.id.save_continue).isEnabled());
        return form;
    }

    @Test
    public void theFormLoadsGendersChecksItsFieldsAndSavesThenAsksForInterests() {
        EditPersonalInfo form = form();
        Spinner genders = form.findViewById(R.id.spinner_gender);
        // The gender spinner holds three entries once it has loaded.
        assertEquals(3, genders.getCount());
        assertEquals("Ben", ((EditText) form.findViewById(R.id.user_fb_fname)).getText().toString());
        // No birth date has been picked yet, so saving is refused with the date validation toast.
        form.findViewById(R.id.save_continue).performClick();
        assertEquals(form.getString(R.string.dob_validation), ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.dob_lyt).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(1999, 0, 5);
        picker.findViewById(R.id.dialogButtonYes).performClick();
        assertEquals("05-Jan-1999", ((TextView) form.findViewById(R.id.perinfo_dob)).getText().toString().trim());

        ((EditText) form.findViewById(R.id.user_fb_lname)).setText(" ");
        form.findViewById(R.id.save_continue).performClick();
        assertEquals(form.getString(R.string.blank_field_validation), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.user_fb_lname)).setText("Okafor");
        // Index 1 is the entry the server later stores as "Female".
        genders.setSelection(1);
        form.findViewById(R.id.save_continue).performClick();
        // The form opens InterestsSetUp only after a successful save, and nextStarted waits for
        // that start.
        Intent next = UiWait.nextStarted();
        assertEquals(InterestsSetUp.class.getName(), next.getComponent().getClassName());
        // server.users is keyed by user id, so "102" is the signed-in user's record.
        assertEquals("Female", server.users.get("102").get("gender").getAsString());
        assertEquals("05-Jan-1999", server.users.get("102").get("dob").getAsString());
    }

    @Test
    public void aGalleryPhotoIsUploadedAndCanBeRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so the photo flow goes straight to the source
        // dialog without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES");
        EditPersonalInfo form = form();
        File photo = new File(app.getCacheDir(), "me.jpg");
        // Writes three bytes, enough for a non-empty file to upload.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        form.findViewById(R.id.upload_img).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        // Answering the started picker with RESULT_OK and the file's URI stands for the user
        // choosing that file.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        UiWait.waitFor(() -> form.getString(R.string.toast_image_uploaded_success).equals(ShadowToast.getTextOfLatestToast()));
        // The stored image URL ends in the user id and the original file name, for example
        // /uploads/102/me.jpg.
        assertTrue(server.users.get("102").get("image").getAsString().endsWith("/uploads/102/me.jpg"));

        form.findViewById(R.id.upload_img).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        UiWait.waitFor(() -> form.getString(R.string.toast_profile_updated_success).equals(ShadowToast.getTextOfLatestToast()));
        // Removing the photo deletes the image key from the record rather than emptying it.
        assertFalse(server.users.get("102").has("image"));
    }

    /**
     * Grants the permissions, picks the gallery item in the dialog the button opens, and returns
     * photo as the chosen file.
     */
    static void pickFromGallery(Activity screen, int button, File photo) {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES");
        screen.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Shared with AccountScreenTest: an upload that fails, then one the server refuses, is told as such. */
    static void failedUploadsAreReported(Activity screen, int button) throws Exception {
        View progress = screen.findViewById(R.id.progress);
        // The file is not created yet, so the first upload fails before it reaches the server.
        File photo = new File(screen.getCacheDir(), "unsaved.jpg");
        pickFromGallery(screen, button, photo);
        // The progress view going GONE marks the end of the attempt, whether it succeeded or
        // failed.
        UiWait.waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(screen.getString(R.string.server), ShadowToast.getTextOfLatestToast());

        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The next upload is sent as user 999, which the server refuses.
        CHPreferenceManager.getInstance().putString("KEY_MY_UID", "999");
        pickFromGallery(screen, button, photo);
        UiWait.waitFor(() -> progress.getVisibility() == View.GONE);
        // Only the success message is ruled out; no particular error text is required.
        assertNotEquals(screen.getString(R.string.toast_image_uploaded_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedPhotoUploadIsReported() throws Exception {
        failedUploadsAreReported(form(), R.id.upload_img);
    }

    @Test
    public void interestsNeedFourPicksBeforeHome() {
        // A first InterestsSetUp is opened and its eight chips loaded before the screen under test
        // is built; only the second screen is used afterwards.
        InterestsSetUp earlier = Robolectric.buildActivity(InterestsSetUp.class).setup().get();
        UiWait.waitFor(() -> ((ChipGroup) earlier.findViewById(R.id.chip_group)).getChildCount() == 8);
        ActivityController<InterestsSetUp> screen = Robolectric.buildActivity(InterestsSetUp.class).setup();
        InterestsSetUp setUp = screen.get();
        ChipGroup chips = setUp.findViewById(R.id.chip_group);
        UiWait.waitFor(() -> chips.getChildCount() == 8);
        // Clicks chips 1 to 3, which is three picks, one short of four. The server later stores
        // "2,3,4", so the chip at index i sends id i+1.
        for (int i = 1; i < 4; i++) chips.getChildAt(i).performClick();
        setUp.findViewById(R.id.finish_setup).performClick();
        assertEquals(setUp.getString(R.string.toast_interest_validation), ShadowToast.getTextOfLatestToast());
        // The refused finish sent nothing to /v1/user_interests.
        assertNull(server.last("/v1/user_interests"));
        // The picks outlast a trip to another app.
        screen.pause().stop().restart().start().resume();
        EditText own = setUp.findViewById(R.id.edit_chip_value);
        own.setText("Chess");
        // IME_ACTION_DONE turns the typed text into a custom pick, making four.
        own.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        setUp.findViewById(R.id.finish_setup).performClick();
        Intent next = UiWait.nextStarted();
        assertEquals(MainActivityTabs.class.getName(), next.getComponent().getClassName());
        assertEquals("Chess", server.users.get("102").get("customInterests").getAsString());
        // Built-in picks are sent as a comma-separated list of ids; custom text goes separately in
        // customInterests.
        assertEquals("2,3,4", server.users.get("102").get("interests").getAsString());
    }
}
