/*
 * Runs an onboarding screen where the user picks interests from a server-supplied list, can add
 * free-typed ones, and then sends both sets to the server before moving on to MainActivityTabs.
 * onCreate reads the sign-up extras, creates the Volley queue and calls loadInterests, which turns
 * each returned item into a toggle chip whose id is kept in selectedChipIds. Text confirmed with
 * the keyboard's Done action becomes a removable chip whose label is kept in customInterests. The
 * finish button checks that the two lists together reach minInterests and calls submitInterests,
 * whose "ok" reply starts the next screen. Every request is tagged with the activity so onDestroy
 * can cancel it.
 */
package com.quaribex.video.livechat.lite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in two parallel lists: selectedChipIds holds server ids of picked list chips,
 * customInterests holds labels of typed chips; both are read only when the finish button submits.
 */
public class InterestsSetUp extends BaseActivity {
    private ProgressBar progressBar;
    private ChipGroup interestChipGroup;

    private AppCompatEditText customInput;
    private LinearLayout finishButton;
    private ChipGroup customChipGroup;
    private RequestQueue requestQueue;
    private ArrayList<String> customInterests = new ArrayList<>();
    private ArrayList<Integer> selectedChipIds = new ArrayList<>();
    private int initialIndex = 0;
    /**
     * Lower bound on picked ids plus typed labels combined, e.g. 3 picked chips and 1 typed chip
     * give 4 and pass the check in the finish listener.
     */
    private int minInterests = 4;

    private ArrayList<String> pendingInterests;
    /**
     * Filled from the launching intent's extras in onCreate; any extra that is absent stays null.
     */
    private String userType, redirect, userToken, email, firstName, lastName, gender, avatar, accountId;

    /**
     * Builds one removable chip for a typed interest, adds it to the given group and records its
     * trimmed label in customInterests so the label list and the visible chips stay in step.
     */
    private void addCustomChip(String interestName, final ChipGroup chipGroupView) {
        Chip chip = new Chip(chipGroupView.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(5, 5, 5, 5);
        chip.setLayoutParams(layoutParams);
        // The label is trimmed here and again when stored, so the stored text matches the chip
        // text that the close listener later removes.
        chip.setText(interestName.trim());
        chip.setCloseIconEnabled(true);
        chip.setChipBackgroundColor(getResources().getColorStateList(R.color.Yellow));
        chip.setTextColor(getResources().getColorStateList(R.color.old_background_grey));
        chip.setCloseIconTint(getResources().getColorStateList(R.color.black));
        chip.setChipCornerRadius(15.0F);
        chip.setClickable(true);
        chip.setCheckable(false);
        chipGroupView.addView(chip);
        try {
            // Duplicates are not filtered: typing "music" twice gives two chips and two entries.
            customInterests.add(chip.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Closing a chip removes its view and the first list entry equal to its label, so with
        // duplicate labels one close removes exactly one entry.
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chipGroupView.removeView(chip);
                customInterests.remove(chip.getText().toString());
            }
        });
    }

    /**
     * Sends the picked ids and typed labels as query parameters of a PATCH to the given url and,
     * when the server answers with message "ok", forwards the saved extras to MainActivityTabs.
     */
    public void submitInterests(String url) {
        // Turns the list into a comma-joined value: ["music", "art"] prints as "[music, art]",
        // loses its brackets and becomes "music,art"; an empty list yields "", so the query ends
        // in "custom=".
        String customParam = customInterests.toString().trim().replaceAll("\\[|\\]", "").replaceAll(", ", ",");
        try {
            // user-typed interests are encoded so they cannot alter the query
            customParam = URLEncoder.encode(customParam, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The interests value is built the same way but is not encoded. Interest ids [12, 34]
        // become "interests=12,34".
        final StringBuffer buffer = new StringBuffer(url).append("?").append("interests").append("=").append(selectedChipIds.toString().trim().replaceAll("\\[|\\]", "").replaceAll(", ", ",")).append("&").append("custom").append("=").append(customParam);
        System.out.println("printing the final url for Interestsetup in quaribex  " + buffer);
        // No JSON body is passed; all data travels in the query string built above.
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.PATCH, buffer.toString(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("Interestsetup.onResponse " + response);
                try {
                    /*
                     Expected response: {"message":"ok"}
                     */
                    InterestsSetUp.this.progressBar.setVisibility(View.GONE);
                    // getString throws JSONException when "message" is missing, which lands in the
                    // catch below and leaves the user on this screen.
                    String message = new JSONObject(String.valueOf(response)).getString("message");
                    // Any message other than "ok" (case ignored) ends the handler quietly without
                    // navigation or a toast.
                    if (message == null || !message.equalsIgnoreCase("ok")) {
                        return;
                    }
                    Intent intent = new Intent(InterestsSetUp.this, MainActivityTabs.class);
                    intent.putExtra("redirect", InterestsSetUp.this.redirect);
                    intent.putExtra("user_type", InterestsSetUp.this.userType);
                    intent.putExtra("user_token", InterestsSetUp.this.userToken);
                    // These four extras come from fields not declared in this class rather than
                    // from the email, name and gender values read in onCreate.
                    intent.putExtra("email", InterestsSetUp.this.baseEmail);
                    intent.putExtra("Fname", InterestsSetUp.this.baseFirstName);
                    intent.putExtra("Lname", InterestsSetUp.this.baseLastName);
                    intent.putExtra("account_id", InterestsSetUp.this.accountId);
                    intent.putExtra("gender", InterestsSetUp.this.baseGender);
                    InterestsSetUp.this.startActivity(intent);
                    // Finishing removes this screen from the back stack so Back from the main tabs
                    // does not return to interest setup.
                    InterestsSetUp.this.finish();
                } catch (JSONException e) {
                    e.getMessage();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /*
                 * VolleyError [com.android.volley.TimeoutError, com.android.volley.ServerError, com.android.volley.NoConnectionError]
                 * */
                System.out.println("Interestsetup.onErrorResponse checking errors             " + error);
                try {
                    InterestsSetUp.this.progressBar.setVisibility(View.GONE);
                    // Only the exact string forms of timeout and server errors show the server
                    // message; a NoConnectionError shows the internet message, and any other error
                    // only hides the spinner.
                    if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                        Toast.makeText(InterestsSetUp.this.getApplicationContext(), InterestsSetUp.this.getString(R.string.server), Toast.LENGTH_LONG).show();
                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                        Toast.makeText(InterestsSetUp.this.getApplicationContext(), InterestsSetUp.this.getString(R.string.internet), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }
        };
        // With a retry count of -1 Volley makes a single attempt and reports the first timeout or
        // failure straight to the error listener.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(config.AppConstants.DEFAULT_RETRY_TIMEOUT, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag pairs with cancelAll(this) in onDestroy, which drops any pending reply meant for
        // this activity.
        jsObjRequest.setTag(this);
        this.requestQueue.add(jsObjRequest);
    }

    /**
     * Fetches the interest list with a GET and adds one toggle chip per item to interestChipGroup;
     * the reply is expected to hold an "interests" array of objects each with "name" and integer
     * "id".
     */
    public void loadInterests(String url) {
        final StringBuffer buffer = new StringBuffer(url);
        System.out.println("printing the final url for Interestsetup in quaribex  " + url + "      " + buffer);
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, buffer.toString(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("HomeFragment.onResponse " + response);
                try {
                    InterestsSetUp.this.progressBar.setVisibility(View.GONE);
                    JSONObject jsonObject = new JSONObject(String.valueOf(response));
                    JSONArray jsonArray = jsonObject.getJSONArray("interests");
                    // Chips are added in array order; if an item lacks "name" or "id" the
                    // JSONException ends the loop, leaving the chips already added in place.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        String name = object.getString("name");
                        final int interestId = object.getInt("id");
                        // interestId and chip are captured by the click listener, so each chip
                        // toggles only its own id.
                        final Chip chip = new Chip(interestChipGroup.getContext());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        layoutParams.setMargins(5, 5, 5, 5);
                        chip.setLayoutParams(layoutParams);
                        chip.setText(name);
                        chip.setCloseIconEnabled(false);
                        chip.setChipBackgroundColor(getResources().getColorStateList(R.color.colorAccent));
                        chip.setTextColor(getResources().getColorStateList(R.color.White));
                        chip.setChipCornerRadius(15.0F);
                        chip.setClickable(true);
                        // Chips are made non-checkable, so selection is tracked by the listener's
                        // own counter and by colour instead of the chip's checked state.
                        chip.setCheckable(false);
                        interestChipGroup.addView(chip);
                        chip.setOnClickListener(new View.OnClickListener() {
                            // Per-chip state: 1 means not picked (accent colour), 0 means picked
                            // (yellow); each click flips it.
                            int selectedState = 1;

                            @Override
                            public void onClick(View v) {
                                if (selectedState == 1) {
                                    chip.setChipBackgroundColor(getResources().getColorStateList(R.color.Yellow));
                                    chip.setTextColor(getResources().getColorStateList(R.color.old_background_grey));
                                    // Records the server's id of the interest. These ids are
                                    // the values submitInterests sends as "interests".
                                    selectedChipIds.add(interestId);
                                    selectedState = 0;
                                } else {
                                    chip.setChipBackgroundColor(getResources().getColorStateList(R.color.colorAccent));
                                    chip.setTextColor(getResources().getColorStateList(R.color.White));
                                    // The id is located first and removed by position, because
                                    // remove(int) treats its argument as an index, not as the id
                                    // value.
                                    int index = selectedChipIds.indexOf(interestId);
                                    if (index >= 0) {
                                        selectedChipIds.remove(index);
                                    }
                                    selectedState = 1;
                                }
                                if (selectedChipIds.isEmpty()) {

                                }
                                chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                    }
                                });

                            }
                        });
                    }
                } catch (JSONException e) {
                    e.getMessage();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /*
                 * VolleyError [com.android.volley.TimeoutError, com.android.volley.ServerError, com.android.volley.NoConnectionError]
                 * */
                System.out.println("HomeFragment.onErrorResponse checking errors             " + error);
                try {
                    InterestsSetUp.this.progressBar.setVisibility(View.GONE);
                    if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                        Toast.makeText(InterestsSetUp.this.getApplicationContext(), InterestsSetUp.this.getString(R.string.server), Toast.LENGTH_LONG).show();
                    } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                        Toast.makeText(InterestsSetUp.this.getApplicationContext(), InterestsSetUp.this.getString(R.string.internet), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }
        };
        // Same single-attempt policy as submitInterests: a failure goes straight to the error
        // listener.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(config.AppConstants.DEFAULT_RETRY_TIMEOUT, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setTag(this);
        this.requestQueue.add(jsObjRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interests_set_up);
        // The queue must exist before loadInterests or submitInterests run, since both add their
        // requests to it.
        this.requestQueue = Volley.newRequestQueue(this);
        try {
            // Each extra is read independently; a missing key yields null rather than an
            // exception.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.userType = extras.getString("user_type");
                this.redirect = extras.getString("redirect");
                this.userToken = extras.getString("user_token");
                this.email = extras.getString("email");
                this.firstName = extras.getString("Fname");
                this.lastName = extras.getString("Lname");
                this.accountId = extras.getString("account_id");
                this.gender = extras.getString("gender");
                this.avatar = extras.getString("avatar");
                System.out.println("Interest setup.checking bundle data........ " + extras.keySet());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pendingInterests = new ArrayList<String>();
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        this.interestChipGroup = (ChipGroup) findViewById(R.id.chip_group);
        this.customChipGroup = (ChipGroup) findViewById(R.id.custom_chip);
        this.customInput = (AppCompatEditText) findViewById(R.id.edit_chip_value);
        this.finishButton = (LinearLayout) findViewById(R.id.finish_setup);
        final ArrayList<String> checkedLabels = new ArrayList<>();
        // The loop runs over whatever chips interestChipGroup holds at this moment, and keeps
        // checkedLabels in step with their checked state, adding a label when checked and removing
        // it when unchecked.
        for (int i = 0; i < this.interestChipGroup.getChildCount(); i++) {
            ((Chip) this.interestChipGroup.getChildAt(i)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedLabels.add(buttonView.getText().toString());
                    } else {
                        checkedLabels.remove(buttonView.getText().toString());
                    }
                    if (checkedLabels.isEmpty()) {
                    }
                }
            });
        }

        // Without a network only a toast is shown and no list is requested, so the chip group
        // stays empty until the screen is recreated.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_LONG).show();
        } else {
            // The spinner shown here is hidden by either listener of loadInterests once the
            // request ends.
            progressBar.setVisibility(View.VISIBLE);
            loadInterests(config.AppConstants.LOAD_INTERESTS_URL);
        }
        this.customInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Other actions return false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String inputText = textView.getText().toString().trim();
                    // Done with blank input still returns true, so the keyboard event is consumed
                    // without adding a chip.
                    if (inputText != null && !inputText.equals("")) {
                        addCustomChip(inputText, customChipGroup);
                        // The field is cleared after each chip so the next Done does not add the
                        // same text again.
                        InterestsSetUp.this.customInput.setText("");
                        InterestsSetUp.this.customInput.setHint("Type your interest and press enter");
                        InterestsSetUp.this.customInput.setHintTextColor(InterestsSetUp.this.getResources().getColor(R.color.whitesmoke));
                        return true;
                    }
                    return true;
                }
                return false;
            }
        });
        this.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Network availability is checked again at submit time, since it may have
                    // changed after the list loaded.
                    if (!InterestsSetUp.this.isNetworkAvailable()) {
                        Toast.makeText(InterestsSetUp.this, InterestsSetUp.this.getString(R.string.internet), Toast.LENGTH_LONG).show();
                    } else {
                        System.out.println("InterestsSetUp.onClick printing the added chips by choice           " + selectedChipIds.toString() + "    " + selectedChipIds.size() + "  finalcustomechip     " + customInterests.toString() + "   &&&   " + customInterests.size());
                        // Picked list chips and typed chips count together, e.g. 2 ids plus 1
                        // label gives 3, below minInterests of 4, so only the validation toast
                        // appears.
                        if (selectedChipIds.size() + customInterests.size() < minInterests) {
                            Toast.makeText(InterestsSetUp.this, R.string.toast_interest_validation, Toast.LENGTH_LONG).show();
                        } else {
                            // The spinner stays visible until one of submitInterests' listeners
                            // hides it.
                            progressBar.setVisibility(View.VISIBLE);
                            submitInterests(config.AppConstants.SUBMIT_INTERESTS_URL);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The picked ids are cleared only while no interest chip is shown, so picks made before
            // the app went to the background stay with their highlighted chips.
            if (interestChipGroup.getChildCount() == 0) {
                selectedChipIds.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by the activity tag stops Volley from delivering replies that would touch
        // this destroyed screen's views; stopping the queue then ends its dispatch threads.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }
}
