package com.quaribex.video.livechat.lite.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.quaribex.video.livechat.lite.R;

/** The base of the app's screens. */
public abstract class BaseActivity extends AppCompatActivity {

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    /** An incoming call cannot be taken: the coins do not cover a call minute. */
    public void onCallUnavailable(com.quaribex.video.livechat.lite.model.Call.CallSettings settings) {
        app.ui.DialogHelper.showAlertDialog(this, getString(R.string.call_unavailable_title),
                getString(R.string.call_needs_coins, settings.getCoinsPerMinute(), settings.getAvailableCoins()), true);
    }
}
