/*
 * Lets a signed-in user complete or edit a profile: first and last name, gender, date of birth and
 * a profile picture. onCreate reads sign-up values from the intent extras, pre-fills the form and
 * loads the gender choices from the server before saving is offered. saveProfile then sends a
 * PATCH and, on success, moves on to InterestsSetUp. Picture changes run from camera or gallery
 * through onActivityResult to uploadImage, or go through removeImage, and each success calls
 * fetchProfile, whose JSON ProfileParseTask parses off the main thread to refresh the shown image.
 * All Volley requests share one queue and carry the activity as their tag so onDestroy can cancel
 * them together.
 */
package com.quaribex.video.livechat.lite.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.network.ApiClientFactory;
import app.ui.CallNavigator;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.model.MyAccountData.MyAccountValue;
import com.quaribex.video.livechat.lite.model.UploadProfileImg.UpdateProfileData;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import images.ImageLoader;
import config.AppConstants;
import files.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;


import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPersonalInfo extends BaseActivity {

    /**
     * Indexed by the zero-based month that DatePicker and Calendar report, so index 0 is Jan and
     * 11 is Dec; updateDobText relies on that range.
     */
    static String[] monthNames = {"Jan", "Feb", "Mar", "Apr",
            "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private ProgressBar progressBar;
    private LinearLayout saveContinueLayout;
    private ImageView uploadImageView;

    private TextView dobText;
    private EditText firstNameInput, lastNameInput, emailInput, interestInput;
    /**
     * Day, zero-based month and year of the chosen birth date, shared by both pickers and
     * updateDobText; onCreate seeds them with today's date.
     */
    private int selectedDay, selectedMonth, selectedYear;
    private MyAccountValue myAccountValue;
    /**
     * Last image URL taken from a parsed profile response; ProfileParseTask leaves the previous
     * value when no account object was parsed.
     */
    private String imageUrl;
    private RequestQueue requestQueue;
    /**
     * values read from the intent extras
     */
    private String firstName, lastName, email, gender, birthday, avatarUrl;
    /**
     * Kept after the extras are read so the online branch of onCreate can tell whether there is
     * anything to pre-fill.
     */
    private Bundle intentExtras;

    private String userToken, userType, redirect;
    private ImageView profileImageView;
    public String imageSource;

    /**
     * Gender names in the server's array order; saveProfile sends the spinner position plus one,
     * so this order decides which number is sent.
     */
    private ArrayList<String> genderList;
    private RelativeLayout dobLayout;
    private String selectedGender;
    private Spinner genderSpinner;



    /**
     * Serves the DatePickerDialog built in onCreateDialog for id 0; it performs the same steps as
     * the OK button in showDobPicker: store the date, then relabel.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener =

            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    selectedYear = year;
                    selectedMonth = monthOfYear;
                    selectedDay = dayOfMonth;
                    updateDobText();

                }
            };


    /**
     * Get the latest details of myaccount
     *
     * @param url
     */
    private void fetchProfile(final String url) {

        System.out.println("checking get profile url   -------   " + url + "       " + CHPreferenceManager.getInstance().getUserId());

        // GET with no body; the JSON reply is handed as text to ProfileParseTask on the thread
        // pool so the Jackson parse stays off the main thread, and its onPostExecute hides the
        // progress bar and sets the image.
        Request<JSONObject> profileRequest = new JsonObjectRequest(Request.Method.GET,

                url, null, new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {

                System.out.println("get profile User Details.onResponse " + response);
                new ProfileParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));

            }

        }, new Response.ErrorListener() {

            // Hides the progress bar, then picks a toast by comparing the error's toString text:
            // timeout or server error gives the server message, a no-connection error the internet
            // message, anything else no toast. Exceptions raised here are swallowed.
            public void onErrorResponse(VolleyError error) {
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                }
                try {
                    progressBar.setVisibility(View.GONE);

                    if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {

                        Toast.makeText(EditPersonalInfo.this, getString(R.string.server), Toast.LENGTH_LONG).show();
                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {

                        Toast.makeText(EditPersonalInfo.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                }
            }

        }) {


            @Override

            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/json; charset=utf-8");
                // Identifies the user by the stored id; loadGenders sends the same headers without
                // this one.
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");

                return headers;

            }

        };

        // In Volley's DefaultRetryPolicy a max retry count of -1 leaves no retry attempt, so the
        // first timeout goes straight to the error listener.
        profileRequest.setRetryPolicy(new DefaultRetryPolicy(

                AppConstants.DEFAULT_RETRY_TIMEOUT, -1,

                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The activity as tag lets onDestroy drop this request with cancelAll(this) if it is still
        // pending.
        profileRequest.setTag(this);

        requestQueue.add(profileRequest);

    }


    /**
     * Handles the PATCH reply from saveProfile. A message of success in any letter case opens
     * InterestsSetUp, forwarding the sign-up extras and user fields, and finishes this screen; any
     * other message is shown as a toast and the form stays open. A reply without a message key
     * throws JSONException, which is only printed.
     */
    private void handleSaveResponse(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            System.out.println("EditPersonalInfo activity.onResponse " + response);
            JSONObject json = new JSONObject(String.valueOf(response));
            String message = json.getString("message");
            if (message.equalsIgnoreCase("success")) {
                Intent intent = new Intent(EditPersonalInfo.this, InterestsSetUp.class);
                intent.putExtra("redirect", redirect);
                intent.putExtra("user_type", userType);
                intent.putExtra("user_token", userToken);
                intent.putExtra("email", userEmail);
                intent.putExtra("Fname", userFirstName);
                intent.putExtra("Lname", userLastName);
                intent.putExtra("account_id", accountId);
                intent.putExtra("gender", userGender);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(EditPersonalInfo.this, message, Toast.LENGTH_LONG).show();
                return;
            }
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Error path for saveProfile, using the same toast choice as the other requests but with the
     * application context.
     */
    private void handleSaveError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);

            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {

                Toast.makeText(getApplicationContext(), getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {

                Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * A connection is required first; the source dialog opens only when CallNavigator reports
     * storage permission. If permission is granted later, onRequestPermissionsResult for request
     * code 10 opens the dialog.
     */
    private void onUploadClicked(View view) {

        if (!isNetworkAvailable()) {
            Toast.makeText(EditPersonalInfo.this,
                    getString(R.string.internet), Toast.LENGTH_LONG).show();
        }else {
            if(CallNavigator.hasStoragePermission(EditPersonalInfo.this)){
                showImageSourceDialog();
            }

        }

    }
    private void updateDobText() {

        StringBuilder dobData;
        // Formats as day-Mon-year followed by a space, zero-padding days up to 9: day 5 with month
        // index 2 gives 05-Mar- then the year and a space. saveProfile trims that trailing space
        // before sending.
        if (selectedDay <= 9) {
            dobData = new StringBuilder().
                    append("0" + selectedDay).append("-")
                    .append(monthNames[selectedMonth]).append("-")
                    .append(selectedYear).append(" ");
        } else {

            dobData = new StringBuilder().
                    append(selectedDay).append("-")
                    .append(monthNames[selectedMonth]).append("-")
                    .append(selectedYear).append(" ");
        }
        dobText.setText(dobData.toString());

    }


    private void showImageSourceDialog() {
        // The order here fixes the click indexes below: 0 camera, 1 gallery, 2 remove, 3 cancel.
        final CharSequence[] items = {getString(R.string.camera_img), getString(R.string.gallery_img), getString(R.string.remove_img),
                getString(R.string.cancel_img)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.choose_from));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                if (item == 3) {
                    dialog.dismiss();
                } else {
                    // Without the permissions CallNavigator.hasPermissions checks, choices 0 to 2
                    // do nothing more, and the dialog closes through the builder's default item
                    // handling.
                    boolean result = CallNavigator.hasPermissions(EditPersonalInfo.this);
                    if (item == 0) //CAMERA
                    {
                        imageSource = "Camera";
                        if (result)
                            openCamera();
                    } else if (item == 1) {
                        imageSource = "Gallery";
                        if (result)
                            openGallery();
                    } else if (item == 2) {
                        if (result) {

                            // The bar is shown before the PATCH so that either listener of
                            // removeImage can hide it when the reply arrives.
                            progressBar.setVisibility(View.VISIBLE);
                            removeImage(AppConstants.UPDATE_PROFILE_URL);
                            dialog.dismiss();
                        }
                    }
                }
            }
        });
        builder.show();
    }
    private void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress);
        saveContinueLayout = (LinearLayout) findViewById(R.id.save_continue);
        firstNameInput = (EditText) findViewById(R.id.user_fb_fname);
        lastNameInput = (EditText) findViewById(R.id.user_fb_lname);
        genderSpinner = (Spinner) findViewById(R.id.spinner_gender);
        dobLayout = (RelativeLayout) findViewById(R.id.dob_lyt);
        dobText = (TextView) findViewById(R.id.perinfo_dob);
        emailInput = (EditText) findViewById(R.id.user_fb_email);
        interestInput = (EditText) findViewById(R.id.user_fb_interest);
        profileImageView = (ImageView) findViewById(R.id.profile_img);
        uploadImageView = (ImageView) findViewById(R.id.upload_img);
    }

    private void populateForm() {

        try {
            // Hides the bar that onCreate showed just before calling this method.
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null extras leave the name fields as the layout defines them.
        if (firstName != null) {
            firstNameInput.setText(firstName);
        }
        if (lastName != null) {
            lastNameInput.setText(lastName);

        }

        // With an account id the picture is loaded from the Graph picture URL for that id in large
        // size; otherwise the bundled default avatar is shown.
        if (accountId != null) {
            profileImageUrl = "https://graph.facebook.com/" + accountId + "/picture?type=large";
            ImageLoader.loadImage(profileImageView, profileImageUrl);
        } else {
            profileImageView.setImageResource(R.drawable.guy_avatars); // Default Image
        }


    }


    private void showDobPicker() {
        // Reuses a date-and-time dialog layout with the time picker hidden; the max date of now
        // stops a future birth date from being picked.
        final Dialog d = new Dialog(EditPersonalInfo.this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.customtimedate_dialog);
        final DatePicker datePicker = (DatePicker) d.findViewById(R.id.datePicker1);
        final TimePicker timePicker = (TimePicker) d.findViewById(R.id.timePicker1);
        datePicker.setMaxDate(System.currentTimeMillis());
        timePicker.setVisibility(View.GONE);
        TextView ok = (TextView) d.findViewById(R.id.dialogButtonYes);
        TextView cancel = (TextView) d.findViewById(R.id.dialogButtonNo);

        // OK copies the picker's date into the shared fields and relabels; Cancel only dismisses,
        // leaving the previous date and label.
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedDay = datePicker.getDayOfMonth();
                selectedMonth = datePicker.getMonth();
                selectedYear = datePicker.getYear();
                updateDobText();
                d.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }


    private void uploadImage(String sourcePath) {
       // The bar stays visible until the Retrofit callback hides it or fetchProfile's parse task
       // does.
       progressBar.setVisibility(View.VISIBLE);
        System.out.println("EditPersonalInfo.UploadImageTOserver uploading image to server   +++++++++++++      " + sourcePath);

        File imgFile = new File(sourcePath);
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("multipart/form-data"), imgFile);

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", imgFile.getName(), requestFile);


        // The relative path is resolved by the service from ApiClientFactory.buildApiService, and
        // the callback runs once the call completes.
        ApiClientFactory.buildApiService().uploadProfileImage("/v1/profiles/image", body)
                .enqueue(new retrofit2.Callback<UpdateProfileData>() {
                    @Override
                    public void onFailure(retrofit2.Call<UpdateProfileData> call, Throwable t) {
                        System.out.println("PendingFragment.onFailure------------- " + t.getMessage());
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(EditPersonalInfo.this, getString(R.string.server), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(retrofit2.Call<UpdateProfileData> call, retrofit2.Response<UpdateProfileData> response) {
                        try {
                            if (response != null) {

                                // A non-2xx reply hides the bar and shows the response's text as a
                                // toast.
                                if (!response.isSuccessful()) {

                                    try {
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(EditPersonalInfo.this, response.toString(), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {

                                    // On success the bar stays up while fetchProfile reloads the
                                    // profile, so the new server image URL replaces the old
                                    // picture.
                                    try {
                                        Toast.makeText(EditPersonalInfo.this, R.string.toast_image_uploaded_success, Toast.LENGTH_SHORT).show();
                                        progressBar.setVisibility(View.VISIBLE);
                                        fetchProfile(AppConstants.GET_PROFILE_URL);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            System.out.println("uploadvideo.onResponse from myaccount +=+=+=+=+=+=+=+=+=" + response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                });
    }

    public void openCamera() {
        try {
            // Without EXTRA_OUTPUT the camera app returns only a small bitmap in the data extra,
            // which onActivityResult reads for request code 1888.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            EditPersonalInfo.this.startActivityForResult(intent, 1888);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void openGallery() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 1889 routes the chosen content URI to onActivityResult, which resolves
            // it to a file path through FileUtils.
            EditPersonalInfo.this.startActivityForResult(Intent.createChooser(intent, "Select File"), 1889);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void removeImage(String url) {

        // PATCH to the profile-update URL with remove=1 in the query and no body.
        String urlString = url + "?remove=1";

        System.out.println("printing the final url for removing image quaribex  " + urlString);

        Request<JSONObject> removeRequest = new JsonObjectRequest(Request.Method.PATCH,

                urlString, null, new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {

                try {
                    progressBar.setVisibility(View.GONE);
                    System.out.println("Myaccount activity.onResponse " + response);
                    JSONObject json = new JSONObject(String.valueOf(response));
                    String message = json.getString("message");
                    if (message.equalsIgnoreCase("success")) {
                        Toast.makeText(getApplicationContext(), R.string.toast_profile_updated_success,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Whatever the message, the profile is fetched again so the shown picture
                    // follows the server's state.
                    progressBar.setVisibility(View.VISIBLE);
                    fetchProfile(AppConstants.GET_PROFILE_URL);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                try {
                    progressBar.setVisibility(View.GONE);
                    if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {

                        Toast.makeText(getApplicationContext(), getString(R.string.server), Toast.LENGTH_LONG).show();
                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {

                        Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }

            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }

        };

        removeRequest.setRetryPolicy(new DefaultRetryPolicy(

                AppConstants.DEFAULT_RETRY_TIMEOUT, -1,

                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        removeRequest.setTag(this);

        requestQueue.add(removeRequest);
    }


    /**
     * Compresses the bitmap to JPEG at quality 90 in memory, writes it to a QuariBexImage folder
     * in external storage as the current millis plus .jpg, registers it with the media scanner,
     * then starts the upload. Returns the absolute path, or an empty string when creating or
     * writing the file throws IOException.
     */
    public String saveBitmapToFile(Bitmap bitmap) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        String path = Environment.getExternalStorageDirectory() + "/QuariBexImage";
        File folder = new File(path);
        if (!folder.exists()) {

            folder.mkdirs();
        }
        try {
            File f = new File(folder,
                    Calendar.getInstance().getTimeInMillis() + ".jpg");
            f.createNewFile();
            //write the bytes in file
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
                // media scanner
                MediaScannerConnection.scanFile(this, new String[]{f.getPath()}, new String[]{"image/jpeg"}, null);
            } finally {
                // finally closes the stream even when write or the scan call throws.
                fo.close();
            }

            /**
             * This will call upload image method
             */
            Uri imageUri = Uri.fromFile(new File(f.getAbsolutePath()));
            // Keeps the URI string from its first letter s onward and drops everything before it;
            // this substring, not f's path, is what uploadImage receives.
            String imagePath = imageUri.toString().substring(imageUri.toString().indexOf('s'));


            System.out.println("EditPersonalInfo.captureImageCallback !!!!!!!!!!!!!!!!!!!!       " + imagePath);
            uploadImage(imagePath);

            return f.getAbsolutePath();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    public void loadGenders(String url) {
        // Called once from onCreate, so genderList is filled only once per screen.
        System.out.println("Editpersonalinfo. printing login url  -------   " + url);

        System.out.println("printing the final url for Editpersonalinfo in quaribex  " + url);

        Request<JSONObject> genderRequest = new JsonObjectRequest(Request.Method.GET,

                url, null, new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {

                try {
                    progressBar.setVisibility(View.GONE);

                    JSONObject json = new JSONObject(String.valueOf(response));

                    // Names are appended in array order; an entry without a name throws
                    // JSONException, which skips the adapter and the enabling of the save button
                    // below.
                    JSONArray genders = json.getJSONArray("genders");

                    for (int i = 0; i < genders.length(); i++) {

                        JSONObject jsonObject = genders.getJSONObject(i);

                        genderList.add(jsonObject.getString("name"));

                    }


                    ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_dropdown_wht,
                            genderList);
                    genderAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
                    genderSpinner.setAdapter(genderAdapter);
                    // Save and continue is made clickable, enabled and fully opaque only once the
                    // gender list has loaded.
                    saveContinueLayout.setClickable(true);
                    saveContinueLayout.setEnabled(true);
                    saveContinueLayout.setAlpha(1);

                } catch (JSONException e) {
                    e.getMessage();
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                System.out.println("Editpersonalinfo.onErrorResponse checking errors             " + error);

                try {
                    progressBar.setVisibility(View.GONE);
                    if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {

                        Toast.makeText(getApplicationContext(), getString(R.string.server), Toast.LENGTH_LONG).show();
                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {

                        Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }

            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("appversion", "5");
                headers.put("platform", "8");

                return headers;
            }

        };


        genderRequest.setRetryPolicy(new DefaultRetryPolicy(

                AppConstants.DEFAULT_RETRY_TIMEOUT, -1,

                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        genderRequest.setTag(this);

        requestQueue.add(genderRequest);

    }

    /**
     * Sends every field in the query string of a PATCH with no body. Gender is the spinner
     * position plus one, so the first entry sends gender=1; names are URI-encoded and the date
     * label goes as shown. The save button's click handler has already checked the date and names.
     */
    public void saveProfile(final String url) {
        final String dob, first_name, last_name;

        first_name = firstNameInput.getText().toString().trim();
        last_name = lastNameInput.getText().toString().trim();
        dob = dobText.getText().toString().trim();
        String finalUrl = url + "?gender=" + (genderSpinner.getSelectedItemPosition() + 1) + "&first_name=" + Uri.encode(first_name) + "&last_name=" + Uri.encode(last_name) + "&dob=" + dob;
        System.out.println("printing the final url for facebook login in quaribex  " + finalUrl);

        Request<JSONObject> saveProfile = new JsonObjectRequest(Request.Method.PATCH,

                finalUrl, null, response -> handleSaveResponse(response), error -> handleSaveError(error)) {


            @Override

            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;

            }

        };


        saveProfile.setRetryPolicy(new DefaultRetryPolicy(

                AppConstants.DEFAULT_RETRY_TIMEOUT, -1,

                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        saveProfile.setTag(this);
        requestQueue.add(saveProfile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // 1888 is the camera launch and 1889 the gallery chooser; cancelled results and null
            // data do nothing.
            if (requestCode == 1888 && resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }

                // The thumbnail from the data extra is what gets saved and uploaded.
                Bitmap captureImageFull = (Bitmap) data.getExtras().get("data");
                if (captureImageFull != null) {
                    saveBitmapToFile(captureImageFull);
                }
            } else if (requestCode == 1889 && resultCode == RESULT_OK) {
                if (data != null) {
                    // Any exception from resolving or uploading the path is caught below and only
                    // printed.
                    String path = FileUtils.getPathFromUri(data.getData(), this);
                    System.out.println("EditPersonalInfo.onSelectFromGalleryResult " + path);
                    uploadImage(path);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_personal_info);
        // The queue must exist before loadGenders or any click handler adds a request.
        requestQueue = Volley.newRequestQueue(this);
        bindViews();
        // Created before loadGenders so its reply has a list to append to.
        genderList = new ArrayList<>();


        try {
            intentExtras = getIntent().getExtras();
            if (intentExtras != null) {

                userToken = intentExtras.getString("user_token");
                userType = intentExtras.getString("user_type");
                redirect = intentExtras.getString("redirect");
                email = intentExtras.getString("email");
                firstName = intentExtras.getString("Fname");
                lastName = intentExtras.getString("Lname");
                accountId = intentExtras.getString("account_id");
                gender = intentExtras.getString("gender");
                birthday = intentExtras.getString("birthday");
                avatarUrl = intentExtras.getString("avatar");
                System.out.println("Editpersonalinfo.onCreate get data from facebook login........ " + intentExtras);


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            // Offline, neither the pre-fill nor the gender load happens, so the spinner stays
            // empty.
            if (!isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                // populateForm hides this bar at once, and the genders reply hides it again.
                progressBar.setVisibility(View.VISIBLE);
                if (intentExtras != null) {
                    populateForm();
                }

                loadGenders(AppConstants.GENDERS_URL);

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        uploadImageView.setOnClickListener(view -> onUploadClicked(view));
        //Spinner onclick navigation
        try {
            // Tints the spinner's background white; any failure here only skips the tint and the
            // listener.
            genderSpinner.getBackground().setColorFilter(getResources().getColor(R.color.White), PorterDuff.Mode.SRC_ATOP);
            genderSpinner.requestFocus();

            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedGender = genderSpinner.getItemAtPosition(genderSpinner.getSelectedItemPosition()).toString();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }


        dobLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    if (!isNetworkAvailable()) {
                        Toast.makeText(EditPersonalInfo.this,
                                getString(R.string.internet), Toast.LENGTH_LONG).show();
                    } else {
                        showDobPicker();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Seeds the date fields with today, so a DatePickerDialog from onCreateDialog first opens
        // on today.
        final Calendar c = Calendar.getInstance();

        selectedYear = c.get(Calendar.YEAR);
        selectedMonth = c.get(Calendar.MONTH);
        selectedDay = c.get(Calendar.DAY_OF_MONTH);

        saveContinueLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    if (!isNetworkAvailable()) {
                        Toast.makeText(EditPersonalInfo.this,
                                getString(R.string.internet), Toast.LENGTH_LONG).show();
                    } else if (dobText.getText().toString().equalsIgnoreCase("dd-mm-yyyy")) {

                        Toast.makeText(EditPersonalInfo.this,
                                R.string.dob_validation, Toast.LENGTH_SHORT).show();
                    } else if (firstNameInput.getText().toString().trim().equalsIgnoreCase("") ||
                            lastNameInput.getText().toString().trim().equalsIgnoreCase("")) {

                        Toast.makeText(EditPersonalInfo.this,
                                R.string.blank_field_validation, Toast.LENGTH_SHORT).show();

                    } else {

                        progressBar.setVisibility(View.VISIBLE);
                        saveProfile(AppConstants.UPDATE_PROFILE_URL);

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancelAll(this) drops every Volley request tagged with this activity so their listeners
        // don't run after destroy; stop then halts the queue's dispatchers.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed-dialog hook: id 0 yields a DatePickerDialog opened on the shared date fields and
        // reporting through dateSetListener; any other id returns null.
        switch (id) {
            case 0:
                return new DatePickerDialog(this,
                        dateSetListener, selectedYear, selectedMonth,
                        selectedDay);
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10:
                // Only request code 10 with its first permission granted reopens the image source
                // dialog; a denial leaves the screen as is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showImageSourceDialog();
                }
                break;
        }
    }

    /**
     * doInBackground writes myAccountValue on a worker thread, and onPostExecute reads it
     * afterwards on the main thread, so the field is set before the views are touched.
     */
    private class ProfileParseTask extends AsyncTask<String, String, String> {
        protected String doInBackground(String... args) {

            String result = args[0];
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();

            JsonParser parser = null;

            try {
                // Arrays map to Java arrays and unknown properties are ignored, so extra response
                // fields don't fail the parse; a failed parse leaves myAccountValue as it was.
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);

                parser = factory.createJsonParser(result);

                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                myAccountValue = mapper.readValue(parser, MyAccountValue.class);

            } catch (Exception ex) {
                ex.printStackTrace();

            }
            // The raw text is returned unchanged and used only for logging in onPostExecute.
            return result;
        }

        protected void onProgressUpdate(String... resultString) {
            super.onProgressUpdate(resultString);

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                System.out.println("getExploreResultsInfo.onPostExecute" + result);
                progressBar.setVisibility(View.GONE);
                if (myAccountValue != null) {
                    imageUrl = myAccountValue.getImage();
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (imageUrl != null) {
                    // The stored URL is decoded as UTF-8 before loading; with no URL the default
                    // avatar is shown.
                    String decodedUrl = URLDecoder.decode(imageUrl, "UTF-8");
                    ImageLoader.loadImage(profileImageView, decodedUrl);
                } else {
                    profileImageView.setImageResource(R.drawable.guy_avatars);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

}
