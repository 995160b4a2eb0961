/*
 * Shows the signed-in user's profile and lets the user edit it. On creation it binds the views and
 * shows the app version. When online, it fetches the profile with a Volley GET, and
 * ProfileParseTask parses the JSON off the main thread before it fills the fields. Saving sends
 * the edited fields as query parameters of a PATCH. The photo can be replaced from the camera or
 * the gallery through a Retrofit multipart upload, or removed by a PATCH, and both paths reload
 * the profile afterwards. Every Volley request is tagged with the activity, so onDestroy can
 * cancel whatever is still pending.
 */
package com.quaribex.video.livechat.lite.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.network.ApiClientFactory;
import app.ui.CallNavigator;
import ui.PhotoPopup;
import app.ui.ShowToastTask;
import app.ui.UserUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.model.MyAccountData.MyAccountValue;
import com.quaribex.video.livechat.lite.model.UploadProfileImg.UpdateProfileData;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.textfield.TextInputLayout;

import images.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import config.AppConstants;

import files.FileUtils;

public class MyAccountActivity extends BaseActivity {
    /**
     * Indexed by the zero-based month from DatePicker and Calendar, so 0 gives "Jan" and 11 gives
     * "Dec". updateDobLabel relies on there being exactly twelve entries.
     */
    static String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    private ImageView profileImage;
    private EditText firstNameField, lastNameField,  emailField, genderField, interestField, aboutMeField;
    private TextView dobText, logoutText;
    private ImageView closeButton, saveButton;
    /**
     * The date the picker opens on and the last date chosen. onCreate sets them to today, and each
     * pick overwrites them before updateDobLabel formats them.
     */
    private int year, month, day;
    public String imageSource;
    public TextView versionText;
    /**
     * Copies of the last parsed profile. They keep their earlier values when a later parse fails,
     * and imageUrl is also what the full-screen photo popup receives.
     */
    private String imageUrl, firstName, lastName, gender,  bio, email, userId;
    private ImageView uploadProfile;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    /**
     * Written by ProfileParseTask on a pool thread and read in onPostExecute on the main thread.
     * It stays null until the first parse succeeds.
     */
    private MyAccountValue accountValue;
    private LinearLayout logoutLayout, facebookLoginLayout;
    private RelativeLayout dobLayout, versionLayout;
    private TextInputLayout genderInputLayout, emailInputLayout;
    private TextView disclaimerText;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Handed to the DatePickerDialog built in onCreateDialog for id 0. It stores the chosen date
     * the same way applyPickedDate does.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            MyAccountActivity.this.year = year;
            MyAccountActivity.this.month = monthOfYear;
            MyAccountActivity.this.day = dayOfMonth;
            updateDobLabel();
        }
    };
    /**
     * Raw date-of-birth string from the server. When it is null, the label shows the dd-mm-yyyy
     * placeholder, which onSaveClicked refuses to save.
     */
    private String dob;

    /**
     * Fetches the profile as JSON. Success goes to handleProfileResponse and failure to
     * handleProfileError, both on the main thread.
     */
    private void loadProfile(String profileUrl) {
        JsonObjectRequest profileRequest = new JsonObjectRequest(Request.Method.GET, profileUrl, null, response -> {
            handleProfileResponse(response);
        }, error -> {
            handleProfileError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // Identifies the user to the server by the id kept in preferences, read at the
                // moment Volley builds the headers.
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }
        };
        // With a retry count of -1, Volley makes a single attempt and gives up after the default
        // timeout instead of retrying.
        profileRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets onDestroy cancel this request with cancelAll(this).
        profileRequest.setTag(this);
        requestQueue.add(profileRequest);
    }
    /**
     * Hides both progress indicators first, then picks a toast from the error's text.
     */
    private void handleProfileError(com.android.volley.VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        try {
            progressBar.setVisibility(View.GONE);
            // Throwable.toString gives only the class name when the error has no message, so these
            // equality tests match only message-less timeout and server errors. NoConnectionError
            // is matched with contains, so it matches with or without a message. Any other error
            // shows nothing, and a null error reaches the else-if, throws and ends in the empty
            // catch.
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                ShowToastTask.INSTANCE.show(getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                ShowToastTask.INSTANCE.show(getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }
    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * When online but CallNavigator.hasStoragePermission returns false, nothing more happens here.
     * onRequestPermissionsResult opens the dialog if a request with code 10 is later granted.
     */
    private void onUploadClicked(View view) {
        if (isNetworkAvailable()) {
            if (CallNavigator.hasStoragePermission(MyAccountActivity.this))
                showImageSourceDialog();
        } else {
            ShowToastTask.INSTANCE.show(getString(R.string.internet));
        }
    }

    private void onDobClicked(View view) {
        try {
            if (isNetworkAvailable())
                showDatePicker();
            else {
                ShowToastTask.INSTANCE.show(getString(R.string.internet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the first name, then the last name, then the date of birth, and stops at the first
     * failure. The PATCH is sent only when all three pass.
     */
    private void onSaveClicked(View view) {
        try {
            if (isNetworkAvailable()) {
                // A blank or whitespace-only first name gets an error mark. A blank last name only
                // receives focus, with no error text.
                if (firstNameField.getText().toString().trim().length() == 0) {
                    firstNameField.requestFocus();
                    firstNameField.setError(getString(R.string.noName));
                    firstNameField.setFocusable(true);
                } else if (lastNameField.getText().toString().trim().length() == 0) {
                    lastNameField.requestFocus();
                    lastNameField.setFocusable(true);
                } else if (dobText.getText().toString().equalsIgnoreCase("dd-mm-yyyy")) {
                    ShowToastTask.INSTANCE.show(getString(R.string.dob_validation));
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    updateProfile(AppConstants.UPDATE_PROFILE_URL);
                }
            } else {
                ShowToastTask.INSTANCE.show(getString(R.string.internet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs the user out.
     *
     * @param view the clicked logout layout
     */
    private void onLogoutClicked(View view) {
        // The bar is not hidden here; what follows the logout is left to UserUtils.logout.
        progressBar.setVisibility(View.VISIBLE);

        UserUtils.INSTANCE.logout(MyAccountActivity.this);
    }

    /**
     * Opens the Facebook login, an option shown to guests only.
     *
     * @param view the clicked Facebook login layout
     */
    private void onFacebookLoginClicked(View view) {
        if (isNetworkAvailable()) {
            // The stored user id is passed on as the guest token. onPostExecute shows this row for
            // profiles that report a guest.
            String guestToken = CHPreferenceManager.getInstance().getUserId();
            Intent i = new Intent(MyAccountActivity.this, FacebookActivity.class);
            i.putExtra("guest_token", guestToken);
            startActivity(i);
        } else {
            ShowToastTask.INSTANCE.show(getString(R.string.internet));
        }
    }

    /**
     * Shows the profile image full screen.
     *
     * @param view the clicked profile image
     */
    private void onPhotoClicked(View view) {
        try {
            // imageUrl is null until a profile load has set it.
            new PhotoPopup(MyAccountActivity.this, R.layout.popup_photo_full, profileImage, imageUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the response back into text and maps it on the thread pool, so the Jackson mapping
     * stays off the main thread. The task writes accountValue and fills the views when it
     * finishes.
     */
    private void handleProfileResponse(JSONObject response) {
        ProfileParseTask profileParseTask = new ProfileParseTask();
        profileParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
    }

    /**
     * Runs for a successful HTTP reply to updateProfile. The indicators are hidden first, so they
     * clear whatever the message says.
     */
    private void handleUpdateResponse(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            JSONObject json = new JSONObject(String.valueOf(response));
            // Only a "success" message closes the screen; any other message is shown and the
            // edits stay on screen. If the response has no "message" key, getString throws and the
            // screen stays open with the progress bar hidden.
            if (json.getString("message").equalsIgnoreCase("success")) {
                ShowToastTask.INSTANCE.show(getString(R.string.toast_image_uploaded_success));
            } else {
                ShowToastTask.INSTANCE.show(json.getString("message"));
                return;
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors handleProfileError for the profile update: the same toast choice, and the same
     * silent end for other or null errors.
     */
    private void handleUpdateError(com.android.volley.VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                ShowToastTask.INSTANCE.show(getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                ShowToastTask.INSTANCE.show(getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }

    /**
     * item is the index into the list built in showImageSourceDialog: 0 is camera, 1 is gallery, 2
     * is remove and 3 is cancel.
     */
    private void onImageSourceChosen(DialogInterface d, int item) {
        if (item == 3) {
            d.dismiss();
        } else {
            // When CallNavigator.hasPermissions returns false, the camera, gallery or removal step
            // is skipped. For items 0 and 1, imageSource is still recorded.
            boolean result = CallNavigator.hasPermissions(this);
            if (item == 0) {
                imageSource = "Camera";
                if (result)
                    openCamera();
            } else if (item == 1) {
                imageSource = "Gallery";
                if (result)
                    openGallery();
            } else if (item == 2) {
                // Removal shows the progress bar, and removeImage's callbacks hide it. Only this
                // branch and cancel dismiss the dialog explicitly.
                if (result) {
                    progressBar.setVisibility(View.VISIBLE);
                    removeImage(AppConstants.UPDATE_PROFILE_URL);
                    d.dismiss();
                }
            }
        }
    }

    /**
     * Maps the profile JSON into MyAccountValue on a pool thread, then copies the values into
     * fields and views on the main thread.
     */
    private class ProfileParseTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the JSON text from handleProfileResponse. It is returned unchanged, and
            // onPostExecute does not use it.
            String result = params[0];
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            try {
                // Unknown properties are ignored, so extra server fields do not fail the mapping.
                // JSON arrays map to Java arrays.
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                JsonParser parser = factory.createJsonParser(result);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                accountValue = mapper.readValue(parser, MyAccountValue.class);

            } catch (Exception e) {
                // A parse failure leaves accountValue as it was, which is null on the first load,
                // so onPostExecute reuses the previous values.
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (accountValue != null) {

                    firstName = accountValue.getFirstName();
                    lastName = accountValue.getLastName();
                    imageUrl = accountValue.getImage();
                    email = accountValue.getEmail();
                    gender = accountValue.getGender();
                    bio = accountValue.getBio();
                    dob = accountValue.getDob();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Guests see the Facebook login row instead of logout. With accountValue null this
                // line throws, the catch absorbs it, and both rows keep their current visibility.
                if (accountValue.getIsGuest()) {
                    logoutText.setVisibility(View.GONE);
                    facebookLoginLayout.setVisibility(View.VISIBLE);
                } else {
                    logoutText.setVisibility(View.VISIBLE);
                    facebookLoginLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A null email hides the whole email input. A null name or bio leaves whatever the
                // field already holds.
                if (email != null) {
                    emailInputLayout.setVisibility(View.VISIBLE);
                    emailField.setText(email);
                } else {
                    emailInputLayout.setVisibility(View.GONE);
                }
                if (firstName != null) {
                    firstNameField.setText(firstName);
                }
                if (lastName != null) {
                    lastNameField.setText(lastName);
                }
                if (bio != null) {
                    aboutMeField.setText(bio);
                }
                // Gender is hidden both when it is null and when it is empty.
                if (gender != null && !gender.equalsIgnoreCase("")) {
                    genderInputLayout.setVisibility(View.VISIBLE);
                    genderField.setText(gender);
                } else {
                    genderInputLayout.setVisibility(View.GONE);
                }
                if (dob != null) {
                    dobText.setText(dob);
                } else {
                    dobText.setText("dd-mm-yyyy");
                }
                try {
                    if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
                        // The stored URL is percent-decoded before loading, so %2F becomes /. A
                        // null or empty URL shows the bundled avatar instead.
                        String imagesUrl = URLDecoder.decode(imageUrl, "UTF-8");
                        ImageLoader.loadImage(profileImage, imagesUrl);
                    } else {
                        profileImage.setImageResource(R.drawable.guy_avatars);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The indicators are hidden last, in their own try block, so a failure while filling
            // views still clears them.
            try {
                progressBar.setVisibility(View.GONE);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_my_account);
        // The queue must exist before loadProfile runs below. onDestroy stops it.
        requestQueue = Volley.newRequestQueue(MyAccountActivity.this);

        // Builds a Google sign-in client that asks for the email address and keeps it in
        // mGoogleSignInClient.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(MyAccountActivity.this, signInOptions);

        // Views must be bound before the version text, progress bar and listeners below touch
        // them.
        bindViews();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // The version shows as name.code: versionName "2.1" with versionCode 15 gives
            // "2.1.15". A missing name or a failed lookup hides the row.
            String versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            if (version != null && !version.equals("") && versionCode != null && !versionCode.equalsIgnoreCase("")) {
                versionText.setText(version + "." + versionCode);
            } else {
                versionLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            versionLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }

        try {
            if (isNetworkAvailable()) {
                try {
                    // The dialog is cancellable, so the user can dismiss it while the GET keeps
                    // running.
                    progressDialog = new ProgressDialog(MyAccountActivity.this);
                    progressDialog.setMessage(getResources().getString(R.string.loading_personal_detail));
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                } catch (Exception e) {
                }
                // Only the dialog marks this first load; the inline bar stays hidden.
                progressBar.setVisibility(View.GONE);
                loadProfile(AppConstants.GET_PROFILE_URL);
            } else {
                // Offline, the profile is not loaded and the fields keep their layout defaults.
                ShowToastTask.INSTANCE.show(getString(R.string.internet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeButton.setOnClickListener(v -> onBackClicked(v));
        uploadProfile.setOnClickListener(v -> onUploadClicked(v));
        dobLayout.setOnClickListener(v -> onDobClicked(v));
        // The picker opens on today's date until a date is chosen.
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        saveButton.setOnClickListener(v -> onSaveClicked(v));
        logoutLayout.setOnClickListener(v -> onLogoutClicked(v));
        facebookLoginLayout.setOnClickListener(v -> onFacebookLoginClicked(v));
        profileImage.setOnClickListener(v -> onPhotoClicked(v));
        // Builds the clickable terms and privacy text once the listeners are in place.
        setupTermsText();
    }

    /**
     * Looks up every view once. The ids come from activity_my_account, so renaming one in the
     * layout requires a matching change here.
     */
    private void bindViews() {
        progressBar = findViewById(R.id.progress);
        closeButton = findViewById(R.id.cross);
        saveButton = findViewById(R.id.save_profile);
        firstNameField = findViewById(R.id.user_fb_fname);
        lastNameField = findViewById(R.id.user_fb_lname);
        genderInputLayout = findViewById(R.id.info_gender);
        genderField = findViewById(R.id.user_fb_gender);
        dobLayout = findViewById(R.id.dob_lyt);
        dobText = findViewById(R.id.perinfo_dob);
        emailInputLayout = findViewById(R.id.info_email);
        emailField = findViewById(R.id.user_fb_email);
        interestField = findViewById(R.id.user_fb_interest);
        aboutMeField = findViewById(R.id.user_fb_aboutme);
        profileImage = findViewById(R.id.profile_img);
        uploadProfile = findViewById(R.id.upload_profile);
        logoutLayout = findViewById(R.id.logout_lyt);
        logoutText = findViewById(R.id.logout);
        facebookLoginLayout = findViewById(R.id.login_with_facebook);
        versionLayout = findViewById(R.id.versionLayout);
        versionText = findViewById(R.id.version_no);
        disclaimerText = findViewById(R.id.disclaimer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every pending Volley request tagged with this activity, so their listeners are
        // not delivered after destruction. It then stops the queue's threads.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return new DatePickerDialog(this, dateSetListener, year, month, day);
        }
        return null;
    }

    /**
     * Uses a custom dialog whose date picker is capped at the current time, so future dates cannot
     * be chosen. The time picker in the same layout is hidden.
     */
    private void showDatePicker() {
        final Dialog dialogCustom = new Dialog(MyAccountActivity.this);
        dialogCustom.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCustom.setContentView(R.layout.customtimedate_dialog);
        final DatePicker datePicker = dialogCustom.findViewById(R.id.datePicker1);
        TimePicker timePicker = dialogCustom.findViewById(R.id.timePicker1);
        datePicker.setMaxDate(System.currentTimeMillis());
        timePicker.setVisibility(View.GONE);
        TextView yesBtn = dialogCustom.findViewById(R.id.dialogButtonYes);
        TextView noBtn = dialogCustom.findViewById(R.id.dialogButtonNo);
        yesBtn.setOnClickListener(v -> applyPickedDate(datePicker, dialogCustom, v));
        noBtn.setOnClickListener(v -> dismissDialog(dialogCustom, v));
        dialogCustom.show();
    }

    /**
     * Copies the picker's day, zero-based month and year into the fields, updates the label, then
     * closes the dialog.
     */
    private void applyPickedDate(DatePicker datePicker, Dialog d, View view) {
        day = datePicker.getDayOfMonth();
        month = datePicker.getMonth();
        year = datePicker.getYear();
        updateDobLabel();
        d.dismiss();
    }

    private static void dismissDialog(Dialog d, View view) {


        d.dismiss();
    }

    /**
     * Only request code 10 is handled. If the first permission in the result is granted, the image
     * source dialog opens; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showImageSourceDialog();
                }
            }
        }
    }

    /**
     * Formats the stored date as dd-Mon-yyyy with a trailing space: day 5, month 2, year 1990
     * gives "05-Mar-1990 ". The trim in updateProfile removes the space before sending.
     */
    private void updateDobLabel() {
        StringBuilder builder;
        // Days up to 9 get a leading zero, so the day always has two digits.
        if (day <= 9) {
            builder = new StringBuilder();
            builder.append("0" + day).append("-").append(monthNames[month]).append("-").append(year).append(" ");
        } else {
            builder = new StringBuilder();
            builder.append(day).append("-").append(monthNames[month]).append("-").append(year).append(" ");
        }
        dobText.setText(builder.toString());
    }

    /**
     * The order of these items fixes the indices that onImageSourceChosen tests.
     */
    private void showImageSourceDialog() {
        CharSequence[] items = {getString(R.string.camera_img), getString(R.string.gallery_img), getString(R.string.remove_img), getString(R.string.cancel_img)
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(MyAccountActivity.this);
        builder.setTitle(getResources().getString(R.string.choose_from));
        builder.setItems(items, (dialog, item) -> {
            onImageSourceChosen(dialog, item);
        });
        builder.show();
    }

    /**
     * Request code 1888 marks camera results in onActivityResult. With no output URI given, the
     * camera returns a small bitmap in the "data" extra.
     */
    public void openCamera() {
        try {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 1888);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1889 marks gallery results. The chooser limits the pick to image types.
     */
    public void openGallery() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select File"), 1889);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the image returned by the camera or the gallery.
     *
     * @param requestCode Indicated a request Code
     * @param resultCode  Indicated a result Code
     * @param data        Indicated a Data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK, or that have other request codes, are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        String path;
        try {
          if (requestCode == 1888 && (resultCode == RESULT_OK)) {
                if(data != null){
                    // saveBitmap writes the camera thumbnail to a file and also starts the upload.
                    Bitmap photo = (Bitmap) data.getExtras().get("data");
                    if (photo != null) {
                        try {
                            saveBitmap(photo);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            } else if (requestCode == 1889 && resultCode == RESULT_OK) {
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    // FileUtils turns the returned URI into a file path before uploading. Any
                    // exception along the way ends in the outer catch.
                    path = FileUtils.getPath(selectedImageUri, this);
                    uploadImage(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Refreshes userId from preferences each time the screen returns to the foreground.
            userId = CHPreferenceManager.getInstance().getUserId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeImage(final String removeUrl) {
        // Sends a PATCH to the profile URL with remove=1 to clear the photo, then reloads the
        // profile.
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.PATCH, removeUrl + "?remove=1", null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressBar.setVisibility(View.GONE);
                    JSONObject json = new JSONObject(String.valueOf(response));
                    // Only a "success" message shows a toast, but any parsed reply reloads the
                    // profile, with the bar shown again until that load hides it. A reply without
                    // "message" throws before the reload.
                    if (json.getString("message").equalsIgnoreCase("success")) {
                        ShowToastTask.INSTANCE.show(getString(R.string.toast_image_uploaded_success));
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    loadProfile(AppConstants.GET_PROFILE_URL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                try {
                    progressBar.setVisibility(View.GONE);
                    // Uses the same toast selection as handleProfileError. The image dialog was
                    // already dismissed when this request was queued.
                    if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                        ShowToastTask.INSTANCE.show(getString(R.string.server));
                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                        ShowToastTask.INSTANCE.show(getString(R.string.internet));
                    }
                } catch (Exception e) {
                }
            }

        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }

        };
        // Same single-attempt policy and activity tag as loadProfile.
        request.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into ExampleAppImage on external storage and
     * registers it with the media scanner. It then uploads the file and returns its absolute path,
     * or "" when writing fails.
     */
    public String saveBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + "/ExampleAppImage");
        if (!wallpaperDirectory.exists()) {
            wallpaperDirectory.mkdirs();
        }

        try {
            // The file is named by the current time in milliseconds, e.g. 1234567890123.jpg.
            File f = new File(wallpaperDirectory, Calendar.getInstance().getTimeInMillis() + ".jpg");
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
                // The scan lets galleries see the new file. The stream is closed in finally even
                // when the write throws.
                MediaScannerConnection.scanFile(this, new String[]{f.getPath()}, new String[]{"image/jpeg"}, null);
            } finally {
                fo.close();
            }

            Uri fileUri = Uri.fromFile(new File(f.getAbsolutePath()));
            String uriString = fileUri.toString();
            String path = uriString.substring(uriString.indexOf('s'));
            uploadImage(path);
            return f.getAbsolutePath();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * Sends the file as a multipart part named "image" through the Retrofit service. On Android,
     * Retrofit delivers the callbacks on the main thread, so they update views directly.
     */
    private void uploadImage(String path) {
        progressBar.setVisibility(View.VISIBLE);
        File myFile = new File(path);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), myFile);
        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", myFile.getName(), requestFile);
        Call<UpdateProfileData> upload = ApiClientFactory.buildApiService().uploadProfileImage("/v1/profiles/image", body);
        upload.enqueue(new Callback<UpdateProfileData>() {
            @Override
            public void onResponse(Call<UpdateProfileData> apiResponseApiCall, retrofit2.Response<UpdateProfileData> response) {
                if (response != null) {
                    try {
                        // Any status other than 2xx is a failure. A success shows the success
                        // toast and reloads the profile.
                        if (!response.isSuccessful()) {
                            try {
                                progressBar.setVisibility(View.GONE);
                                // A non-2xx reply hides the bar and shows the response's toString
                                // as the toast text.
                                ShowToastTask.INSTANCE.show(response.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                            	// The success toast, the profile reload and the server message run
                            	// in that order. A null body makes getMessage throw after the
                            	// reload has already been queued.
                            	ShowToastTask.INSTANCE.show(getString(R.string.toast_image_uploaded_success));
                                progressBar.setVisibility(View.GONE);
                                loadProfile(AppConstants.GET_PROFILE_URL);
                                ShowToastTask.INSTANCE.show(response.body().getMessage());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<UpdateProfileData> apiResponseApiCall, Throwable t) {
                // Network and conversion failures end here with the server toast.
                progressBar.setVisibility(View.GONE);
                ShowToastTask.INSTANCE.show(getString(R.string.server));
            }
        });
    }

    // Encodes a query parameter value; falls back to the raw value if encoding fails.
    private static String encodeQueryValue(String value) {
        try {
            // UTF-8 is always available in Java, so the fallback is not expected to run. Spaces
            // become plus signs, so "Ann Lee" becomes "Ann+Lee".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Sends the name, email, gender, date and bio as URL query parameters on a PATCH with no body.
     * handleUpdateResponse and handleUpdateError handle the reply.
     */
    public void updateProfile(final String profileUrl) {

        String firstname = firstNameField.getText().toString().trim();
        String lastname = lastNameField.getText().toString().trim();
        String e_mail = emailField.getText().toString().trim();
        String sex = genderField.getText().toString().trim();
        String selectDate = dobText.getText().toString().trim();
        String aboutMe = aboutMeField.getText().toString().trim();

        // First name "Ann", last name "Lee" and date "05-Mar-1990" give
        // ?first_name=Ann&last_name=Lee&email=...&dob=05-Mar-1990&bio=... An empty field is sent
        // as an empty value.
        String updateUrl = profileUrl + "?first_name=" + encodeQueryValue(firstname) + "&last_name=" + encodeQueryValue(lastname) + "&email=" + encodeQueryValue(e_mail) + "&gender=" + encodeQueryValue(sex) + "&dob=" + encodeQueryValue(selectDate) + "&bio=" + encodeQueryValue(aboutMe);

        final JsonObjectRequest profileRequest = new JsonObjectRequest(Request.Method.PATCH, updateUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handleUpdateResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                handleUpdateError(error);
            }

        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }
        };
        // Same single-attempt policy and activity tag as loadProfile.
        profileRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.DEFAULT_RETRY_TIMEOUT, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        profileRequest.setTag(this);
        requestQueue.add(profileRequest);
    }

    /**
     * Builds the disclaimer from a fixed prefix and two clickable links joined by " and ", with
     * colour spans at fixed offsets.
     */
    private void setupTermsText() {
        try {
            String termsPrefix = "By logging into our platform, you agree to have read and accepted our ";
            String termsLink = "Terms of usage";
            SpannableStringBuilder ssb = new SpannableStringBuilder(termsPrefix);
            ssb.append(termsLink);
            int linkColor = getResources().getColor(R.color.BLue);
            // The terms span covers exactly the termsLink text at the current end of the builder.
            ssb.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://terms.example/home"));
                            startActivity(intent);
                        }
                    },
                    ssb.length() - termsLink.length(),
                    ssb.length(),
                    0);
            // The prefix is 70 characters long, so offset 70 is where "Terms of usage" begins.
            // Editing the prefix requires changing this number and the 88 below.
            ssb.setSpan(new ForegroundColorSpan(linkColor), 70, ssb.length(), 0);
            String andText = " and ";
            ssb.append(andText);
            // 70 plus the 14 characters of the link plus 4 characters of " and " gives 88, which
            // falls on the final space of " and ".
            ssb.setSpan(new ForegroundColorSpan(Color.WHITE), 88, ssb.length(), 0);
            String privacyLink = "Privacy Policy";
            ssb.append(privacyLink);
            ssb.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://privacy.example"));
                            startActivity(intent);
                        }
                    },
                    ssb.length() - 15,
                    ssb.length(),
                    0);
            ssb.setSpan(new ForegroundColorSpan(linkColor), 88, ssb.length(), 0);
            // LinkMovementMethod is what makes the ClickableSpans respond to taps.
            disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
            disclaimerText.setText(ssb, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
