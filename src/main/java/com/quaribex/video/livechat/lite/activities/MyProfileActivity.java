/*
 * Shows another user's profile, fetched by id from the server, and offers video call, message,
 * follow and report actions from it. onCreate reads the id from the intent and queues a Volley
 * GET. ProfileTask parses the JSON into profileBean off the main thread, then applyProfileState
 * picks the member, unlocked VIP or locked VIP layout, and the bind helpers fill the views from
 * profileBean. While resumed, the activity joins a channel named by userId through the session
 * from AuthSessionProvider and shows remote video when the engine reports it; a live profile stops
 * this after 30 seconds. Call requests return a status that selects a subscribe popup, a popup of
 * recommended partners or the call screen, while reports, follows and unfollows go through the
 * Retrofit service and answer with toasts.
 */
package com.quaribex.video.livechat.lite.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.CallNavigator;
import app.ui.Logger;

import app.network.ApiClientFactory;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.model.FollowUnfollow.FollowUnfollowModel;
import com.quaribex.video.livechat.lite.model.MyProfileData.MyProfileBean;
import com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerBean;
import com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerInfo;
import com.quaribex.video.livechat.lite.model.ReportProfile.ReportResponseModel;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConstants;
import common.ProfileImageAdapter;

import app.discover.BaseCallActivity;

import dialogs.FollowDialogFragment;

import session.AuthSessionProvider;

import images.ImageLoader;

/**
 * Overrides the engine callbacks onRemoteVideoStateChanged and onConnectionStateChanged from
 * BaseCallActivity, calling super first in each before touching this screen's views.
 */
public class MyProfileActivity extends BaseCallActivity {

    /**
     * Volley queue owned by this activity; every request added to it is tagged with the activity,
     * so onDestroy can cancel them all before stopping the queue.
     */
    private RequestQueue requestQueue;
    /**
     * Free-message allowance of a non-VIP user, reloaded from the "message" preference on each
     * send tap; for VIP users it is not refreshed and keeps its last value, which starts at zero.
     */
    private int messageCount = 0;
    private RelativeLayout memberLyt;
    private TextView followBtn;
    private TextView unfollowBtn;

    private TextView onlineText;
    private AlphaAnimation fadeAnimation;
    private RatingBar ratingBar;
    private TextView videoCountText;
    private LinearLayout interestLyt;
    private ChipGroup interestChipGroup;
    private TextView cautionText;
    private LinearLayout aboutMeLyt;
    private TextView aboutMeText;
    private ImageView myProfileFlag;
    private TextView startVideoBtn;
    private TextView sendMessageBtn;
    private TextView newBadgeText;
    private FrameLayout remoteVideoContainer;
    private ImageView videoCallIcon;
    private TextView profileName;
    private TextView profileAge;
    private TextView profileGender;
    private RelativeLayout sendLyt;
    private ImageView vipBadge;
    private RecyclerView photoRecycler;
    private RelativeLayout vipLockedLyt;
    private TextView lockedName;
    private TextView lockedAge;
    private TextView lockedText;
    private LinearLayout lockedUpgradeLyt;
    private RelativeLayout blockReportIcon;
    /**
     * Partner row most recently bound or tapped in the no-partner list; the click handlers
     * reassign it from their own captured position before use, so binding other rows in between
     * does not change which partner is acted on.
     */
    private NoPartnerInfo selectedPartner;
    /**
     * userId starts as the intent's "id" extra and is replaced by the parsed profile's id; it
     * names the channel joined and left, the message request and the reported user. profileUserId
     * is set only from the parsed profile, so it stays null until the profile has loaded.
     */
    private String age, sex, name, imageUrl, userId, profileUserId, videoCountStr;
    private Bundle extras;
    /**
     * statusCode holds the profile response's "status" as text; a value of "1" makes the
     * send-message tap open the subscribe popup instead of sending.
     */
    private String statusCode, responseMessage, responseStatus;
    private Integer onlineStatus;
    private Dialog noPartnerDialog;
    private Dialog reportDialog;
    /**
     * Parsed profile, written by ProfileTask on a background thread and read by every bind helper;
     * it is null until the first parse succeeds, which applyProfileState checks before binding.
     */
    private MyProfileBean profileBean;
    private String countryCode;
    private RecyclerView partnerRecycler;
    private NoPartnerBean noPartnerBean;
    /**
     * List the partner adapter reads; the adapter constructor points it at the list passed in, so
     * it refers to the same list as recommendedList rather than a copy.
     */
    private ArrayList<NoPartnerInfo> noPartnerList;
    /**
     * Recommended partners copied from the last no-partner response; NoPartnerTask sets it just
     * before building the popup.
     */
    ArrayList<NoPartnerInfo> recommendedList;
    private String reportReason;
    private RadioButton reasonIncorrectBtn, reasonDemandBtn, reasonSexualBtn, reasonHarassmentBtn;
    private EditText customReasonEdit;
    private String subscribeMessage;
    private PartnerAdapter noPartnerAdapter;
    private String aboutMe;
    /**
     * Raw body of the last video-call response, stored before it is parsed.
     */
    private JSONObject lastResponse;
    /**
     * Main-thread handler that runs the live-profile timeout; onDestroy removes everything posted
     * to it.
     */
    private final Handler handler = new Handler();
    /**
     * Set once the live timeout fires and not cleared anywhere in this class; once true, onResume
     * no longer starts playback or the engine, startFade does nothing and remote video events are
     * ignored.
     */
    private boolean timedOut = false;
    /**
     * Posted by scheduleTimeout; holding one instance lets the handler drop it along with anything
     * else queued.
     */
    private final Runnable refreshRunnable = this::onTimeout;

    /**
     * Reads the extras, binds views and listeners, then starts the profile download; the layouts
     * stay unfilled until ProfileTask finishes. Without a connection only a toast is shown. If
     * there are no extras, userId stays null and the request URL ends in "/null".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_profile);
        requestQueue = Volley.newRequestQueue(this);
        extras = getIntent().getExtras();
        if (extras != null) {
            // Partner taps in the no-partner popup put only "id", so every other extra read here
            // can be null on that path.
            userId = extras.getString("id");
            name = extras.getString("name");
            age = extras.getString("age");
            sex = extras.getString("sex");
            imageUrl = extras.getString("imgurl");
        }
        bindViews();
        bindClickListeners();

        try {
            if (!isNetworkAvailable()) {
                Toast.makeText(MyProfileActivity.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                fetchProfile(AppConstants.GET_PROFILE_URL, userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Built after the request is queued; that is still early enough, because the profile
        // callback that reaches startFade is delivered on the main thread and cannot run before
        // onCreate returns.
        createFadeAnimation();
    }

    /**
     * On first start profileBean is still null, so applyProfileState returns at once and
     * ProfileTask applies the state instead; on later starts the whole bind runs again with the
     * VIP flag read afresh, and a live profile posts another timeout each time.
     */
    @Override
    public void onStart() {
        super.onStart();
        applyProfileState();
    }

    /**
     * Once the live timeout has fired, returning to the screen does not rejoin the channel.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (timedOut) {
            return;
        }
        startPlaybackCheck();
        // Joins the channel named by the current userId, which before the profile loads is still
        // the intent's id.
        startVideoEngine();
    }

    /**
     * Hides the preview and stops the engine whenever the screen leaves the foreground; onResume
     * configures and joins again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideRemoteVideo();
        stopVideoEngine();
    }

    /**
     * Leaves the channel, drops a pending live timeout so onTimeout cannot run on a destroyed
     * activity, and cancels all tagged requests so their callbacks are not delivered to released
     * views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        leaveCall();
        handler.removeCallbacksAndMessages(null);
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    /**
     * Lets the activity finish first, then closes an open no-partner dialog and removes the remote
     * surface view from its container.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (noPartnerDialog != null) {
            noPartnerDialog.dismiss();
        }
        remoteVideoContainer.removeAllViews();
    }

    /**
     * Must run after setContentView and before bindClickListeners, which dereferences these
     * fields.
     */
    private void bindViews() {
        memberLyt = findViewById(R.id.rl_member);
        followBtn = findViewById(R.id.follow);
        unfollowBtn = findViewById(R.id.unfollow);
        startVideoBtn = findViewById(R.id.tv_start_video);
        sendMessageBtn = findViewById(R.id.tv_send_message);
        sendLyt = findViewById(R.id.send_lyt);
        blockReportIcon = findViewById(R.id.block_report_icon);

        profileName = findViewById(R.id.profile_name);
        profileAge = findViewById(R.id.profile_age);
        profileGender = findViewById(R.id.profile_gender);
        onlineText = findViewById(R.id.online);
        newBadgeText = findViewById(R.id.tv_new);
        videoCountText = findViewById(R.id.profile_video_count);

        myProfileFlag = findViewById(R.id.my_profile_flag);
        vipBadge = findViewById(R.id.iv_vip_badge);

        aboutMeLyt = findViewById(R.id.aboutme_lyt);
        aboutMeText = findViewById(R.id.aboutme);
        cautionText = findViewById(R.id.tv_caution);

        videoCallIcon = findViewById(R.id.iv_video_call);
        remoteVideoContainer = findViewById(R.id.remote_video_view_container);

        ratingBar = findViewById(R.id.rating_bar);
        interestLyt = findViewById(R.id.interest_lyt);
        interestChipGroup = findViewById(R.id.interest_chip_group);

        photoRecycler = findViewById(R.id.horizontal_grid);

        vipLockedLyt = findViewById(R.id.vip_locked);
        lockedName = findViewById(R.id.locked_name);
        lockedAge = findViewById(R.id.locked_age);
        lockedText = findViewById(R.id.locked_text);
        lockedUpgradeLyt = findViewById(R.id.ll_locked_upgrade);
    }

    /**
     * The message row and the message button share one listener, as do the start-video button and
     * the video icon, so each pair behaves identically.
     */
    private void bindClickListeners() {
        View.OnClickListener sendMessageClick = this::onSendMessageClick;
        sendLyt.setOnClickListener(sendMessageClick);
        sendMessageBtn.setOnClickListener(sendMessageClick);

        startVideoBtn.setOnClickListener(createVideoClickListener());
        videoCallIcon.setOnClickListener(createVideoClickListener());

        cautionText.setOnClickListener(this::onCautionClick);
        blockReportIcon.setOnClickListener(this::onBlockReportClick);
        followBtn.setOnClickListener(this::onFollowClick);
        unfollowBtn.setOnClickListener(this::onUnfollowClick);
    }

    /**
     * Returns a new method reference on each call; both video views end up in onVideoCallClick.
     */
    private View.OnClickListener createVideoClickListener() {
        return this::onVideoCallClick;
    }

    /**
     * Checks in order: connection, the subscription status from the profile response, then
     * balance. Example: coin preference "" and message preference "3" give coin 0 and messageCount
     * 3, so the chat request is sent; coin "0" and message "0" open the low-balance dialog with 0.
     */
    private void onSendMessageClick(View v) {
        if (!isNetworkAvailable()) {
            Toast.makeText(MyProfileActivity.this, R.string.internet, Toast.LENGTH_SHORT).show();
            return;
        }

        // A profile status of "1" blocks messaging with the subscribe popup; when subscribeMessage
        // is null the popup keeps its layout text.
        if (statusCode != null && statusCode.equalsIgnoreCase("1")) {
            showSubscribePopup(subscribeMessage);
            return;
        }

        if (!CHPreferenceManager.getInstance().isVip()) {
            // The "message" preference must hold digits here; parseInt throws on empty or other
            // text.
            messageCount = Integer.parseInt(CHPreferenceManager.getInstance().getString("message"));
        }

        String tempCoin = CHPreferenceManager.getInstance().getString("coin");
        // An empty coin preference counts as zero coins.
        Integer coin = tempCoin.isEmpty() ? 0 : Integer.parseInt(tempCoin);

        if (coin > 0 || messageCount > 0) {
            fetchChatDetails(AppConstants.SEND_MESSAGE_URL, userId);
        } else {
            showLowBalanceDialog(coin);
        }
    }

    /**
     * Requires at least QuariBexApplication.VIDEO_CALL_MIN_COINS coins. The request uses
     * profileUserId, so a tap before the profile has loaded is stopped by the empty-id guard in
     * fetchVideoCallInfo.
     */
    private void onVideoCallClick(View v) {
        if (!isNetworkAvailable()) {
            Toast.makeText(MyProfileActivity.this, R.string.internet, Toast.LENGTH_SHORT).show();
            return;
        }

        String coinStr = CHPreferenceManager.getInstance().getString("coin");
        Integer coin = coinStr.isEmpty() ? 0 : Integer.parseInt(coinStr);

        if (coin < QuariBexApplication.VIDEO_CALL_MIN_COINS) {
            showLowBalanceDialog(coin);
        } else {
            fetchVideoCallInfo(AppConstants.INITIATE_CALL_URL, profileUserId, imageUrl);
        }
    }

    /**
     * Opens chat through CallNavigator, the same target as the upgrade row of the locked layout.
     */
    private void onCautionClick(View v) {
        CallNavigator.openChat(this);
    }

    private void onBlockReportClick(View v) {
        showReportDialog();
    }

    /**
     * Reads profileBean, so it relies on the profile having loaded; the dialog receives the first
     * name, the id as text and the literals "follow" and "profile".
     */
    private void onFollowClick(View v) {
        if (!isNetworkAvailable()) {
            Logger.toast.show(getResources().getString(R.string.internet));
            return;
        }
        FollowDialogFragment dialog = FollowDialogFragment.newInstance(
                profileBean.getFirstName(),
                String.valueOf(profileBean.getUserId()),
                "follow",
                "profile");
        dialog.show(getSupportFragmentManager(), "follow_profile");
    }

    /**
     * Mirrors onFollowClick but passes "unfollow" and shows the dialog under its own fragment tag.
     */
    private void onUnfollowClick(View v) {
        if (!isNetworkAvailable()) {
            Logger.toast.show(getResources().getString(R.string.internet));
            return;
        }
        FollowDialogFragment dialog = FollowDialogFragment.newInstance(
                profileBean.getFirstName(),
                String.valueOf(profileBean.getUserId()),
                "unfollow",
                "profile");
        dialog.show(getSupportFragmentManager(), "unfollow_profile");
    }

    /**
     * Called from onStart and after each parse; it does nothing until profileBean exists.
     */
    private void applyProfileState() {
        if (profileBean == null) {
            return;
        }

        // Non-exclusive profiles always get the plain member view without the VIP badge; exclusive
        // ones are shown in full only when CHPreferenceManager.getInstance().isVip() is true,
        // otherwise behind the VIP lock.
        if (!profileBean.isExclusive()) {
            showMemberProfile();
            return;
        }

        if (CHPreferenceManager.getInstance().isVip()) {
            showUnlockedProfile();
        } else {
            showVipLocked();
        }
    }

    /**
     * Full layout without the VIP badge; the send row is hidden in both unlocked states.
     */
    private void showMemberProfile() {
        vipLockedLyt.setVisibility(View.GONE);
        memberLyt.setVisibility(View.VISIBLE);
        sendLyt.setVisibility(View.GONE);
        vipBadge.setVisibility(View.GONE);
        bindProfile();
    }

    /**
     * Hides the full profile and fills only the locked name, age and an unlock message; the
     * upgrade row gets its click listener here, each time this state is applied.
     */
    private void showVipLocked() {
        vipLockedLyt.setVisibility(View.VISIBLE);
        memberLyt.setVisibility(View.GONE);
        onlineText.setVisibility(View.GONE);

        showNameAndAge(lockedName, lockedAge);

        // unlock_vip_profile is a format string that takes the first name.
        lockedText.setText(String.format(getString(R.string.unlock_vip_profile), profileBean.getFirstName()));

        lockedUpgradeLyt.setOnClickListener(this::onUnlockVipClick);
    }

    private void onUnlockVipClick(View view) {
        CallNavigator.openChat(this);
    }

    /**
     * Identical to showMemberProfile except that the VIP badge is shown.
     */
    private void showUnlockedProfile() {
        vipLockedLyt.setVisibility(View.GONE);
        memberLyt.setVisibility(View.VISIBLE);
        sendLyt.setVisibility(View.GONE);
        vipBadge.setVisibility(View.VISIBLE);
        bindProfile();
    }

    /**
     * Fills every view of the full layout from profileBean; each helper reads profileBean directly
     * and assumes it is non-null. The photo pager is not part of this and is set up once per parse
     * by ProfileTask.
     */
    private void bindProfile() {
        loadCountryCode();
        showOnlineStatus();
        updateCallButton();
        showNameAndAge(profileName, profileAge);
        showGender();
        showVideoCount();
        showInterests();
        showAboutMe();
        showCaution();
        showRating();
        updateFollowButtons();
    }

    private void loadCountryCode() {
        // Only stores the country code in its field; no view is filled here.
        countryCode = profileBean.getCountryCode();

    }

    /**
     * Shows exactly one of follow and unfollow based on isFollowing; followUser and unfollowUser
     * swap them again after a successful call.
     */
    private void updateFollowButtons() {
        if (profileBean.isFollowing()) {
            followBtn.setVisibility(View.GONE);
            unfollowBtn.setVisibility(View.VISIBLE);
        } else {
            followBtn.setVisibility(View.VISIBLE);
            unfollowBtn.setVisibility(View.GONE);
        }
    }

    /**
     * A live profile overrides the online status: it gets the online colour and the live label,
     * and starts the 30 second timeout and the blinking fade. Otherwise status 1 shows online, 2
     * on call, 3 away, and any other value offline.
     */
    private void showOnlineStatus() {
        onlineStatus = profileBean.getOnlineStatus();
        if (profileBean.getIsLive() == 1) {
            onlineText.setTextColor(getResources().getColor(R.color.online));
            onlineText.setText(getString(R.string.live));
            scheduleTimeout();
            startFade();
        } else if (onlineStatus.equals(1)) {
            onlineText.setTextColor(getResources().getColor(R.color.online));
            onlineText.setText(getString(R.string.online));
        } else if (onlineStatus.equals(2)) {
            onlineText.setTextColor(getResources().getColor(R.color.oncall));
            onlineText.setText(getString(R.string.oncall));
        } else if (onlineStatus.equals(3)) {
            onlineText.setTextColor(getResources().getColor(R.color.away));
            onlineText.setText(getString(R.string.away));
        } else {
            onlineText.setTextColor(getResources().getColor(R.color.offline));
            onlineText.setText(getString(R.string.offline));
        }
    }

    /**
     * Shared by the full and locked layouts. The name is hidden when null, empty or the text
     * "null". The age is shown with a leading comma only from 18 up, so an age of 25 gives ", 25"
     * and 17 hides the view.
     */
    private void showNameAndAge(TextView nameView, TextView ageView) {
        if (profileBean.getFirstName() != null && !profileBean.getFirstName().equals("") && !profileBean.getFirstName().equals("null")) {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(profileBean.getFirstName());
        } else {
            nameView.setVisibility(View.GONE);
        }

        // Replaces the age taken from the intent with the profile's value.
        this.age = String.valueOf(profileBean.getAge());
        if (!ImageLoader.isEmpty(this.age) && Integer.parseInt(this.age) >= 18) {
            ageView.setVisibility(View.VISIBLE);
            ageView.setText(", " + this.age);
        } else {
            ageView.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden when the gender is null, empty or "null" in any letter case; otherwise shown exactly
     * as received.
     */
    private void showGender() {
        sex = profileBean.getGender();
        if (sex != null && !sex.equals("") && !sex.equalsIgnoreCase("null")) {
            profileGender.setVisibility(View.VISIBLE);
            profileGender.setText(sex);

        } else {
            profileGender.setVisibility(View.GONE);

        }
    }

    /**
     * If getVideo returns null, String.valueOf yields "null" and the view keeps its layout
     * visibility; any other value, including "0", is shown.
     */
    private void showVideoCount() {
        videoCountStr = String.valueOf(profileBean.getVideo());
        if (!videoCountStr.equalsIgnoreCase("null")) {
            videoCountText.setVisibility(View.VISIBLE);
            videoCountText.setText(videoCountStr);
        }
    }

    /**
     * A score of zero marks a new profile, so the new badge replaces the rating bar; a null score
     * hides both, and any other value becomes the bar's rating, so 4 sets a rating of 4.
     */
    private void showRating() {
        if (profileBean.getFeedbackScore() != null) {
            if (profileBean.getFeedbackScore() == 0) {
                newBadgeText.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.GONE);
            } else {
                newBadgeText.setVisibility(View.GONE);
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(profileBean.getFeedbackScore());
            }
        } else {
            newBadgeText.setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Removes old chips first so a repeated bind does not duplicate them, then adds one
     * non-checkable chip per interest; the margins of 5 and corner radius of 15 are raw pixel
     * values. A null or empty list hides the whole interest section.
     */
    private void showInterests() {
        interestChipGroup.removeAllViews();
        if (profileBean.getInterest() != null && profileBean.getInterest().size() > 0) {
            for (int i = 0; i < profileBean.getInterest().size(); i++) {
                Chip chip = new Chip(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(5, 5, 5, 5);
                chip.setLayoutParams(layoutParams);
                chip.setText(profileBean.getInterest().get(i));
                chip.setCloseIconEnabled(false);
                chip.setChipBackgroundColor(getResources().getColorStateList(R.color.Yellow));
                chip.setTextColor(getResources().getColorStateList(R.color.background_grey));
                chip.setChipCornerRadius(15);
                chip.setClickable(true);
                chip.setCheckable(false);
                interestChipGroup.addView(chip);
            }
        } else {
            interestLyt.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden when the text is null or empty; text made only of spaces is still shown.
     */
    private void showAboutMe() {
        aboutMe = profileBean.getAboutMe();
        if (aboutMe != null && !aboutMe.equals("")) {
            aboutMeLyt.setVisibility(View.VISIBLE);
            aboutMeText.setText(aboutMe);
        } else {
            aboutMeLyt.setVisibility(View.GONE);
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike; tapping the shown caution text opens chat.
     */
    private void showCaution() {
        String caution = profileBean.getCaution();
        if (TextUtils.isEmpty(caution)) {
            cautionText.setVisibility(View.GONE);
        } else {
            cautionText.setText(caution);
            cautionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Status 1 or 3 gives a fully opaque, enabled start button. Otherwise an exclusive profile
     * hides it, and any other profile shows it at half opacity, disabled and not clickable. The
     * message button is hidden in all three cases.
     */
    private void updateCallButton() {
        if (profileBean.getOnlineStatus() == 1 || profileBean.getOnlineStatus() == 3) {
            startVideoBtn.setVisibility(View.VISIBLE);
            sendMessageBtn.setVisibility(View.GONE);
            startVideoBtn.setAlpha(1f);
            startVideoBtn.setEnabled(true);
            startVideoBtn.setClickable(true);

        } else if (profileBean.isExclusive()) {
            startVideoBtn.setVisibility(View.GONE);
            sendMessageBtn.setVisibility(View.GONE);
        } else {
            startVideoBtn.setVisibility(View.VISIBLE);
            sendMessageBtn.setVisibility(View.GONE);
            startVideoBtn.setAlpha(0.5f);
            startVideoBtn.setEnabled(false);
            startVideoBtn.setClickable(false);
        }
    }

    /**
     * Builds a horizontal pager of the profile images; PagerSnapHelper makes each fling settle on
     * a single image.
     */
    private void showPhotos() {
        ProfileImageAdapter imageAdapter = new ProfileImageAdapter(MyProfileActivity.this, profileBean.getImageAry(), true);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(MyProfileActivity.this, RecyclerView.HORIZONTAL, false);
        photoRecycler.setLayoutManager(horizontalLayoutManager);
        photoRecycler.setAdapter(imageAdapter);
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(photoRecycler);
    }

    /**
     * Fades from transparent to opaque over 300 ms, then reverses and repeats without end, so the
     * live label blinks on a 600 ms cycle once started; the start offset adds a 20 ms delay.
     */
    private void createFadeAnimation() {
        fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(300);
        fadeAnimation.setStartOffset(20);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Posts the timeout 30 000 ms ahead; each call posts again without removing an earlier post,
     * so several can be pending at once.
     */
    private void scheduleTimeout() {
        handler.postDelayed(refreshRunnable, 30_000);
    }

    /**
     * Ends the live preview by stopping the blink, hiding the remote view and leaving the channel;
     * timedOut then keeps onResume and remote video events from restarting it.
     */
    private void onTimeout() {
        timedOut = true;
        stopFade();
        leaveCall();

    }

    private void startFade() {
        // Does nothing after the timeout, so a rebind in onStart cannot restart the blink.
        if (timedOut) return;
        onlineText.startAnimation(fadeAnimation);
    }

    private void stopFade() {
        onlineText.clearAnimation();
    }

    /**
     * Applies the encoder settings before joining the channel.
     */
    private void startVideoEngine() {
        configureLocalVideo();
        joinCall();
    }

    /**
     * Sets a 640x360 encoder profile on the session from AuthSessionProvider; the remaining
     * arguments are passed as given.
     */
    private void configureLocalVideo() {
        AuthSessionProvider.INSTANCE.getSession(getApplication())
                .setVideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x360, null, null, 1, 2);
    }

    /**
     * Joins the channel named by userId; the other joinChannel arguments are passed as given.
     */
    private void joinCall() {
        AuthSessionProvider.INSTANCE.getSession(getApplication())
                .joinChannel(null, userId, 0, 1, 2);
    }

    /**
     * Hides the preview first, then leaves the channel named by the current userId.
     */
    private void leaveCall() {
        hideRemoteVideo();
        AuthSessionProvider.INSTANCE.getSession(getApplication()).leaveChannel(userId);
    }

    /**
     * Runs for every remote video state change, not only when video starts, and renders the given
     * uid on the main thread because it touches views; after the live timeout events are ignored.
     */
    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        super.onRemoteVideoStateChanged(uid, state, reason, elapsed);
        if (timedOut) {
            return;
        }
        runOnUiThread(() -> showRemoteVideoView(uid));
    }

    /**
     * Any connection state change hides the preview, whatever the new state is; a later remote
     * video event shows it again.
     */
    @Override
    public void onConnectionStateChanged(int state, int reason) {
        super.onConnectionStateChanged(state, reason);
        runOnUiThread(()-> hideRemoteVideo());
    }

    /**
     * show remote video
     */
    private void showRemoteVideoView(int remoteUid) {
        videoCallIcon.setVisibility(View.VISIBLE);
        remoteVideoContainer.setVisibility(View.VISIBLE);
        renderRemoteVideo(remoteUid);
    }

    /**
     * Keeps at most one renderer: it clears the container, creates a new SurfaceView, adds it and
     * binds the remote uid to it through a VideoCanvas. If the engine is unavailable the container
     * is left empty but visible. The tag stores the uid on the view.
     */
    private void renderRemoteVideo(int remoteUid) {
        if (remoteVideoContainer.getChildCount() >= 1) {
            remoteVideoContainer.removeAllViews();
        }
        AuthSessionProvider sessionProvider = AuthSessionProvider.INSTANCE;
        if (sessionProvider.getRtcEngine(getApplication()) == null) {
            return;
        }
        SurfaceView surfaceView = RtcEngine.CreateRendererView(getBaseContext());
        remoteVideoContainer.addView(surfaceView);
        sessionProvider.getRtcEngine(getApplication()).setupRemoteVideo(new VideoCanvas(surfaceView, 2, remoteUid));
        surfaceView.setTag(remoteUid);
    }

    /**
     * Hides the container and the video icon but keeps the surface view inside; onBackPressed and
     * the next render remove it.
     */
    private void hideRemoteVideo() {
        remoteVideoContainer.setVisibility(View.GONE);
        videoCallIcon.setVisibility(View.GONE);
    }

    /**
     * Sends a GET to url + "/" + id, so id "42" gives ".../42". The headers carry the stored user
     * id and fixed appversion and platform values, and Volley delivers the reply to
     * handleProfileResponse on the main thread.
     */
    private void fetchProfile(String url, final String id) {
       JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url + "/" + id, null,
               this::handleProfileResponse, this::handleProfileError) {
           @Override
           public Map<String, String> getHeaders() throws AuthFailureError {
               Map<String, String> headers = new HashMap<>();
               headers.put("Content-Type", "application/json; charset=utf-8");
               headers.put("userid", CHPreferenceManager.getInstance().getUserId());
               headers.put("appversion", "5");
               headers.put("platform", "8");
               return headers;
           }
       };
        // AppConstants.DEFAULT_RETRY_TIMEOUT is the per-attempt timeout; the negative retry count
        // means Volley does not resend after the first timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets onDestroy cancel this request.
        jsonObjectRequest.setTag(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Stores "status" as text for onSendMessageClick, then hands the whole body to ProfileTask. A
     * body without an integer "status" throws JSONException, so no parse starts and the screen
     * stays unfilled.
     */
    private void handleProfileResponse(JSONObject response) {
        try {
            JSONObject jsonObject = new JSONObject(String.valueOf(response));
            statusCode = String.valueOf(jsonObject.getInt("status"));
            // THREAD_POOL_EXECUTOR runs this parse in parallel with other AsyncTasks rather than
            // on the shared serial executor.
            new ProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on the error's toString text: timeout and server errors show the server toast,
     * no-connection errors the internet toast, and any other error shows nothing. The empty catch
     * swallows any failure in this handler.
     */
    private void handleProfileError(VolleyError error) {
        try {
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(MyProfileActivity.this, getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(MyProfileActivity.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Parses the profile JSON into profileBean with Jackson in the background, then binds on the
     * main thread. Unknown fields are ignored and untyped JSON arrays become Java arrays. A parse
     * failure is only printed and profileBean keeps its value; if that is null, getUserId throws
     * inside the try and nothing is bound.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProfileTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            String strJson = strings[0];
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser parser;
            try {
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                parser = factory.createJsonParser(strJson);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                profileBean = mapper.readValue(parser, MyProfileBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the input, which is never null here because it comes from String.valueOf, so
            // onPostExecute always attempts the bind.
            return strings[0];
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    // Both ids now come from the profile, so the channel, the message request and
                    // reports use the server's id instead of the intent extra.
                    userId = String.valueOf(profileBean.getUserId());
                    profileUserId = String.valueOf(profileBean.getUserId());
                    imageUrl = profileBean.getImageUrl();
                    // Photos load once per parse; applyProfileState then chooses the layout and
                    // fills it.
                    showPhotos();
                    applyProfileState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void fetchVideoCallInfo(String url, String partnerUid, final String imgUrl) {
        // Refuses an empty or "null" id and records a Crashlytics exception instead of sending;
        // this covers a tap before the profile has loaded, when profileUserId is still null.
        if (TextUtils.isEmpty(partnerUid) || partnerUid.equals("null")) {
            Exception exception = new Exception("Profile Initiate");
            FirebaseCrashlytics.getInstance().recordException(exception);
            return;
        }
        // The lambda carries the partner id through so it reaches the call screen along with the
        // response fields.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url + "/" + partnerUid, null,
                response -> handleVideoCallResponse(partnerUid, response), this::handleVideoCallError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Status "1" shows the subscribe popup with the server message and "2" parses a list of
     * recommended partners. Any other status must carry all seven call fields; a missing one
     * throws JSONException and no call screen opens.
     */
    private void handleVideoCallResponse(String partnerId, JSONObject response) {
        lastResponse=response;
        try {
            JSONObject jsonObject = new JSONObject(String.valueOf(response));
            String statusCode = String.valueOf(jsonObject.getInt("status"));
            if(statusCode != null && statusCode.equalsIgnoreCase("1")){
                String statusMesg = jsonObject.getString("message");
                showSubscribePopup(statusMesg);
            }else if(statusCode != null && statusCode.equalsIgnoreCase("2")) {
                try {
                                      // Parsed off the main thread like the profile; NoPartnerTask
                                      // opens the popup when the parse yields recommendations.
                                      new NoPartnerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
                }catch (Exception e){
                    e.getMessage();
                    e.printStackTrace();
                }
            }else {
                // Reads the call fields in the order startVideoCall expects them.
                String receiverId = jsonObject.getString("receiverUid");
                String callId = jsonObject.getString("video_call_id");
                String receiverName = jsonObject.getString("name");
                String receiverImageUrl = jsonObject.getString("img");
                String channelId = jsonObject.getString("channelId");
                String callReceiverToken = jsonObject.getString("myToken");
                String callCallerToken = jsonObject.getString("otherUserToken");
                startVideoCall(receiverId, callId, receiverName, receiverImageUrl, channelId, callReceiverToken, callCallerToken, partnerId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same toast rules as handleProfileError, keyed on the error's text.
     */
    private void handleVideoCallError(VolleyError error) {
        try {
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(MyProfileActivity.this, getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(MyProfileActivity.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requests chat details when the user taps send message.
     */
    private void fetchChatDetails(String url, String id) {
        // Sent when the user has coins or free messages; the reply goes to
        // handleChatDetailsResponse, with the same headers, timeout and tag as the profile
        // request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url + "/" + id, null,
                this::handleChatDetailsResponse, this::handleChatDetailsError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Reply to a call started from the no-partner popup. Unlike handleVideoCallResponse, status
     * "2" shows the subscribe popup with its message, so this path never opens a second partner
     * list.
     */
    private void handleCallStatusResponse(String partnerId, JSONObject response) {
        try {
            JSONObject jsonObject = new JSONObject(String.valueOf(response));
            String statusCode = String.valueOf(jsonObject.getInt("status"));
            if(statusCode !=null && statusCode.equalsIgnoreCase("1")){
                String subscribeMsg = jsonObject.getString("message");
                showSubscribePopup(subscribeMsg);
            }else  if(statusCode !=null && statusCode.equalsIgnoreCase("2")){
                String coinMsg = jsonObject.getString("message");
                showSubscribePopup(coinMsg);
            }else {
                String receiverId = jsonObject.getString("receiverUid");
                String callId = jsonObject.getString("video_call_id");
                String receiverName = jsonObject.getString("name");
                String receiverImageUrl = jsonObject.getString("img");
                String channelId = jsonObject.getString("channelId");
                String callReceiverToken = jsonObject.getString("myToken");
                String callCallerToken = jsonObject.getString("otherUserToken");

               startVideoCall(receiverId, callId, receiverName, receiverImageUrl, channelId, callReceiverToken, callCallerToken, partnerId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same toast rules as the other Volley error handlers; failures inside are swallowed.
     */
    private void handleChatDetailsError(VolleyError error) {
        try {
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(MyProfileActivity.this, getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(MyProfileActivity.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Forwards to CallNavigator.startCallScreen with partnerId moved to third position; the two
     * parameter orders differ, so any edit must keep this mapping.
     */
    private void startVideoCall(String receiverId, String callId, String receiverName, String receiverImageUrl, String channelId, String callReceiverToken, String callCallerToken, String partnerId){
        CallNavigator.startCallScreen(receiverId, callId, partnerId, receiverName, receiverImageUrl, channelId, callReceiverToken, callCallerToken);
    }
    /**
     * Shows the no-partner popup with the recommended partners.
     */
    public void showNoPartnerPopup(String message) {

        // Each call creates a new dialog and replaces the field; a dialog shown earlier is not
        // dismissed here.
        noPartnerDialog = new Dialog(this);
        noPartnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noPartnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noPartnerDialog.setContentView(R.layout.no_video_partner_found_popup);
        noPartnerDialog.setCanceledOnTouchOutside(false);

        ImageView closeBtn = noPartnerDialog.findViewById(R.id.close_popup);
        TextView noPartnerMsg = noPartnerDialog.findViewById(R.id.no_video_msg);

        noPartnerMsg.setText(message);
        partnerRecycler = noPartnerDialog.findViewById(R.id.partner_recyclerView);
        partnerRecycler.setHasFixedSize(true);
        // Two columns of recommended partners, fed from recommendedList, which NoPartnerTask sets
        // just before calling this.
        partnerRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        noPartnerAdapter = new PartnerAdapter(this, R.layout.no_video_partner_found_layout, recommendedList);
        partnerRecycler.setAdapter(noPartnerAdapter);

        // The close button dismisses whichever dialog the field holds at the time of the tap.
        closeBtn.setOnClickListener(this::dismissNoPartnerDialog);

        if (noPartnerDialog != null) {
            noPartnerDialog.show();
        }
    }

    private void dismissNoPartnerDialog(View v) {
        noPartnerDialog.dismiss();
    }

    /**
     * Parses the no-partner response in the background and shows the recommendations.
     */
    @SuppressLint("StaticFieldLeak")
    private class NoPartnerTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... strings) {
            // Uses the same Jackson setup as ProfileTask; on a null pointer or a Jackson or IO
            // failure the error is only printed and noPartnerBean keeps its previous value.
            String strJson = strings[0];
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser parser;
            try {
                mapper.configure(DeserializationConfig.
                        Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                parser = factory.createJsonParser(strJson);
                mapper.configure(DeserializationConfig.
                        Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                noPartnerBean = mapper.readValue(parser, NoPartnerBean.class);

            }catch (NullPointerException e){
                e.printStackTrace();
            }catch (JsonMappingException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
            return strings[0];
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                // The popup opens only when a bean and its recommended list exist; the list is
                // copied so the adapter does not share the bean's list.
                if (noPartnerBean != null && noPartnerBean.getRecommended() !=null) {
                    recommendedList = new ArrayList<>(noPartnerBean.getRecommended());
                    showNoPartnerPopup(noPartnerBean.getMessage());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Shows the popup offering VIP or coin plans.
     */
    public void showSubscribePopup(String message) {

        // Each call builds a fresh dialog that only local variables and its listeners refer to, so
        // showing it twice stacks two dialogs.
        final Dialog subscribeDialog = new Dialog(this);
        subscribeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        subscribeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        subscribeDialog.setContentView(R.layout.subscribe_pro_vip_popup);
        subscribeDialog.setCanceledOnTouchOutside(false);

        ImageView closeBtn = subscribeDialog.findViewById(R.id.close_popup);
        TextView getCoin = subscribeDialog.findViewById(R.id.get_coins);
        TextView newMessage = subscribeDialog.findViewById(R.id.sad_txt);
        // A null message keeps the layout's default text.
        if (message != null) {
            newMessage.setText(message);
        }
        LinearLayout vipBtn = subscribeDialog.findViewById(R.id.become_vip);
        // Both plan buttons open GoProActivity with a plan_type extra of "vip" or "coin" and then
        // close this dialog.
        closeBtn.setOnClickListener(v -> dismissDialog(subscribeDialog, v));

        vipBtn.setOnClickListener(v -> openVipPlans(subscribeDialog, v));

        getCoin.setOnClickListener(v -> openCoinPlans(subscribeDialog, v));

        subscribeDialog.show();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void openVipPlans(Dialog dialog, View v) {
        Intent goProVersion = new Intent(MyProfileActivity.this, GoProActivity.class);
        goProVersion.putExtra("plan_type", "vip");
        startActivity(goProVersion);
        dialog.dismiss();
    }

    private void openCoinPlans(Dialog dialog, View v) {
        Intent goProVersion = new Intent(MyProfileActivity.this, GoProActivity.class);
        goProVersion.putExtra("plan_type", "coin");
        startActivity(goProVersion);
        dialog.dismiss();
    }

    /**
     * partnerImageUrl only appears in the Crashlytics message.
     */
    private void fetchCallStatus(String url, String receiverId, String partnerImageUrl) {
        // Guards an empty or "null" id the same way fetchVideoCallInfo does, recording to
        // Crashlytics instead of sending.
        if (TextUtils.isEmpty(receiverId) || receiverId.equals("null")) {
            Exception exception = new Exception("Profile Re-Initiate: " + partnerImageUrl);
            FirebaseCrashlytics.getInstance().recordException(exception);
            return;
        }
        // Uses INITIATE_CALL_URL like fetchVideoCallInfo but routes the reply to
        // handleCallStatusResponse.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url + "/" + receiverId, null,
                response -> handleCallStatusResponse(receiverId, response), this::handleCallStatusError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", CHPreferenceManager.getInstance().getUserId());
                headers.put("appversion", "5");
                headers.put("platform", "8");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                AppConstants.DEFAULT_RETRY_TIMEOUT,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * The "message" key is read before the status, so a body without it throws before any branch.
     * Status "1" shows the subscribe popup. Any other status requires uid, an integer userId,
     * imageUrl and name; their values are not kept, but a missing key throws JSONException and
     * leaveCall is skipped.
     */
    private void handleChatDetailsResponse(JSONObject response) {
        try {
            JSONObject jsonObject = new JSONObject(String.valueOf(response));
            responseMessage = jsonObject.getString("message");
            responseStatus = jsonObject.getString("status");
            if (responseStatus != null && responseStatus.equalsIgnoreCase("1")) {
                showSubscribePopup(responseMessage);
            } else {
                jsonObject.getString("uid");
                String.valueOf(jsonObject.getInt("userId"));
                jsonObject.getString("imageUrl");
                jsonObject.getString("name");
              leaveCall();
            }

        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    private void handleCallStatusError(VolleyError error) {
        try {
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(MyProfileActivity.this, getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(MyProfileActivity.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holds the avatar and the video-chat row of one recommended partner.
     */
    private class PartnerViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public LinearLayout videoChatLyt;
        PartnerViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.chat_partner_img);
            videoChatLyt = view.findViewById(R.id.video_chat_lyt);
        }
    }

    /**
     * Grid adapter of the no-partner popup over noPartnerList; layoutId is stored, while
     * onCreateViewHolder inflates no_video_partner_found_layout by name.
     */
    private class PartnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        int layoutId;

        /**
         * Points the activity's noPartnerList at the given list, so the adapter and the activity
         * read the same list object.
         */
        PartnerAdapter(Activity context, int layoutId, ArrayList<NoPartnerInfo> list) {
            noPartnerList = list;
            this.layoutId = layoutId;
            this.context = context;
        }
        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The adapter built in showNoPartnerPopup passes this activity, so the check holds for
            // it and a row view is inflated.
            if (context instanceof MyProfileActivity) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_video_partner_found_layout, parent, false);
                return new PartnerViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PartnerViewHolder) {
                final PartnerViewHolder partnerViewHolder = (PartnerViewHolder) holder;
                selectedPartner = noPartnerList.get(position);
                try {
                    // The image URL is URL-decoded as UTF-8 before loading, so an encoded "%2F"
                    // becomes "/"; a null URL gets the default avatar, and a decoding error is
                    // only printed.
                    if (selectedPartner.getImageUrl() != null) {
                        final String url = URLDecoder.decode(selectedPartner.getImageUrl(), "UTF-8");
                        ImageLoader.loadImage(partnerViewHolder.avatar, url);
                    } else {
                        partnerViewHolder.avatar.setImageResource(R.drawable.guy_avatars);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each listener captures the position at bind time; the tags also store it on the
                // views.
                partnerViewHolder.avatar.setTag(position);
                partnerViewHolder.avatar.setOnClickListener(v -> onPartnerImageClick(position, v));

                partnerViewHolder.videoChatLyt.setTag(position);
                partnerViewHolder.videoChatLyt.setOnClickListener(v -> onPartnerVideoClick(position, v));
            }
        }

        /**
         * Opens a new profile screen for the tapped partner, passing only the "id" extra.
         */
        private void onPartnerImageClick(int position, View v) {
            selectedPartner = noPartnerList.get(position);
            if (!isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(MyProfileActivity.this, MyProfileActivity.class);
                intent.putExtra("id", selectedPartner.getUserId());
                startActivity(intent);
            }
        }

        /**
         * Closes the popup first, then requests a call with the partner's id through
         * fetchCallStatus.
         */
        private void onPartnerVideoClick(int position, View v) {
            selectedPartner = noPartnerList.get(position);
            if (!isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                if (noPartnerDialog != null) {
                    noPartnerDialog.dismiss();
                }
                fetchCallStatus(AppConstants.INITIATE_CALL_URL, selectedPartner.getUserId(), selectedPartner.getImageUrl());
            }
        }

        @Override
        public int getItemCount() {
            // Size of the shared noPartnerList.
            return noPartnerList.size();
        }

    }

    /**
     * Show the Report Dialog when user Click on Report User
     */
    private void showReportDialog() {
        // Each call makes a new dialog and rebinds the reason buttons and the text field to it, so
        // later handlers read the newest dialog's views.
        reportDialog = new Dialog(this);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reportDialog.setContentView(R.layout.report_profile_popup);
        reportDialog.setCanceledOnTouchOutside(false);
        // Full width with height wrapped to content, applied after setContentView.
        reportDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView closeBtn = reportDialog.findViewById(R.id.close_popup);
        RelativeLayout rLIncorrect = reportDialog.findViewById(R.id.reason_incorrect_lyt);
        TextView rTIncorrect = reportDialog.findViewById(R.id.reason_incorrect_txt);
        reasonIncorrectBtn = reportDialog.findViewById(R.id.reason_incorrect_btn);

        RelativeLayout rLSexual = reportDialog.findViewById(R.id.reason_sexual_lyt);
        TextView rTSexual = reportDialog.findViewById(R.id.reason_sexual_txt);
        reasonSexualBtn = reportDialog.findViewById(R.id.reason_sexual_btn);

        RelativeLayout rLHarassment = reportDialog.findViewById(R.id.reason_harassment_lyt);
        TextView rTHarassment = reportDialog.findViewById(R.id.reason_harassment_txt);
        reasonHarassmentBtn = reportDialog.findViewById(R.id.reason_harassment_btn);

        RelativeLayout rLDemand = reportDialog.findViewById(R.id.reason_demand_lyt);
        TextView rTDemand = reportDialog.findViewById(R.id.reason_demand_txt);
        reasonDemandBtn = reportDialog.findViewById(R.id.reason_demand_btn);

        customReasonEdit = reportDialog.findViewById(R.id.custom_reason_txt);
        TextView reasonMaxChar = reportDialog.findViewById(R.id.reason_max_char);
        TextView reportBtn = reportDialog.findViewById(R.id.btn_report);
        TextView reportBlockBtn = reportDialog.findViewById(R.id.btn_report_block);

        // The four rows act as one radio group: each clears all buttons, checks its own and stores
        // its label as the reason.
        rLIncorrect.setOnClickListener(v -> selectIncorrectReason(rTIncorrect, v));
        rLSexual.setOnClickListener(v -> selectSexualReason(rTSexual, v));
        rLHarassment.setOnClickListener(v -> selectHarassmentReason(rTHarassment, v));
        rLDemand.setOnClickListener(v -> selectDemandReason(rTDemand, v));

        // Counts down from 400 as the user types, so 390 characters show "10"; the count turns red
        // only at exactly zero, and an empty field shows the limit text again in grey.
        customReasonEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void afterTextChanged(Editable s) {
                if (customReasonEdit.getText().length() != 0) {
                    String remainingChar = String.valueOf(400 - customReasonEdit.getText().length());
                    if (remainingChar.equals("0")) {
                        reasonMaxChar.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        reasonMaxChar.setTextColor(getResources().getColor(R.color.quantum_googgreen));
                    }
                    reasonMaxChar.setText(String.format(getResources().getString(R.string.remaining_char), remainingChar));
                } else {
                    reasonMaxChar.setText(String.format(getResources().getString(R.string.max_char_limit), "400"));
                    reasonMaxChar.setTextColor(getResources().getColor(R.color.stmt_grey));
                }
            }
        });
        closeBtn.setOnClickListener(this::dismissReportDialog);
        reportBtn.setOnClickListener(this::onReportClick);

        reportDialog.show();
    }

    /**
     * Each selector clears the other buttons first so only one reason is checked; the stored
     * reason is the row's trimmed label.
     */
    private void selectIncorrectReason(TextView rTIncorrect, View v) {
        clearReasonSelection();
        reasonIncorrectBtn.setChecked(true);
        reportReason = rTIncorrect.getText().toString().trim();
    }

    private void selectSexualReason(TextView rTSexual, View v) {
        clearReasonSelection();
        reasonSexualBtn.setChecked(true);
        reportReason = rTSexual.getText().toString().trim();
    }

    private void selectHarassmentReason(TextView rTHarassment, View v) {
        clearReasonSelection();
        reasonHarassmentBtn.setChecked(true);
        reportReason = rTHarassment.getText().toString().trim();
    }

    private void selectDemandReason(TextView rTDemand, View v) {
        clearReasonSelection();
        reasonDemandBtn.setChecked(true);
        reportReason = rTDemand.getText().toString().trim();
    }

    private void dismissReportDialog(View v) {
        reportDialog.dismiss();
    }

    /**
     * Requires a connection and either a checked reason or non-empty custom text. With only custom
     * text, reportReason keeps the last row picked, or null if no row was tapped.
     */
    private void onReportClick(View v) {
        if (!isNetworkAvailable()) {
            Logger.toast.show(getResources().getString(R.string.internet));
        } else if (reasonIncorrectBtn.isChecked() || reasonSexualBtn.isChecked() || reasonHarassmentBtn.isChecked() || reasonDemandBtn.isChecked() || !TextUtils.isEmpty(customReasonEdit.getText().toString())) {
            submitReport();
        } else {
            Logger.toast.show(getResources().getString(R.string.report_validation));
        }
    }

    /**
     * Sends the reason, the reported user's id and the trimmed custom text through the Retrofit
     * service; enqueue runs the call off the main thread and, on Android, delivers the callbacks
     * on the main thread, where they touch views.
     */
    private void submitReport() {
        Call<ReportResponseModel> reportResponseModelCall = ApiClientFactory.buildApiService()
                .reportProfile(reportReason, userId, customReasonEdit.getText().toString().trim());
        reportResponseModelCall.enqueue(new Callback<ReportResponseModel>() {
            @Override
            public void onResponse(Call<ReportResponseModel> call, Response<ReportResponseModel> response) {
                if (response != null) {
                    // A success shows the server's message and closes the dialog if it is still
                    // open; a non-2xx response shows the raw error body text.
                    if (response.isSuccessful()) {
                        Logger.toast.show(response.body().getMessage());
                        if (reportDialog.isShowing()) {
                            reportDialog.dismiss();
                        }
                    } else {
                        Logger.toast.show(errorText(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<ReportResponseModel> call, Throwable t) {
                // Network or conversion failures show the throwable's message as a toast.
                Logger.toast.show(t.getMessage());
            }
        });
    }

    /**
     * Unchecks all four buttons; it must run before the next button is checked.
     */
    private void clearReasonSelection() {
        reasonIncorrectBtn.setChecked(false);
        reasonSexualBtn.setChecked(false);
        reasonHarassmentBtn.setChecked(false);
        reasonDemandBtn.setChecked(false);
    }

    /**
     * Needs profileBean loaded for the id. On success it shows the server message and swaps to the
     * unfollow button; any failure only shows a toast and leaves the buttons as they were.
     */
    public void followUser() {
        Call<FollowUnfollowModel> getFollowResponseModelCall = ApiClientFactory.buildApiService()
                .followUser(profileBean.getUserId());
        getFollowResponseModelCall.enqueue(new Callback<FollowUnfollowModel>() {
            @Override
            public void onResponse(Call<FollowUnfollowModel> call, Response<FollowUnfollowModel> response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        Logger.toast.show(response.body().getMessage());

                        followBtn.setVisibility(View.GONE);
                        unfollowBtn.setVisibility(View.VISIBLE);
                    } else {
                        Logger.toast.show(errorText(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<FollowUnfollowModel> call, Throwable t) {
                Logger.toast.show(t.getMessage());
            }
        });
    }

    /**
     * Mirror of followUser: on success it shows the server message and swaps back to the follow
     * button.
     */
    public void unfollowUser() {
        Call<FollowUnfollowModel> getFollowResponseModelCall = ApiClientFactory.buildApiService()
                .unfollowUser(profileBean.getUserId());
        getFollowResponseModelCall.enqueue(new Callback<FollowUnfollowModel>() {
            @Override
            public void onResponse(Call<FollowUnfollowModel> call, Response<FollowUnfollowModel> response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        Logger.toast.show(response.body().getMessage());

                        unfollowBtn.setVisibility(View.GONE);
                        followBtn.setVisibility(View.VISIBLE);
                    } else {
                        Logger.toast.show(errorText(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<FollowUnfollowModel> call, Throwable t) {
                Logger.toast.show(t.getMessage());
            }
        });
    }

    /** The server's error text of a failed response. */
    private static String errorText(Response<?> response) {
        // Reads the error body as a string; an IOException while reading yields its message
        // instead.
        try {
            return response.errorBody().string();
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}
