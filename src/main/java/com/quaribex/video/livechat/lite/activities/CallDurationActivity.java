/*
 * Shows the partner, duration and message of a finished call from its intent extras, and closes on
 * OK.
 */
package com.quaribex.video.livechat.lite.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.quaribex.video.livechat.lite.R;

/**
 * Shows a call-duration event's extras: NAME (the partner) and DURATION (seconds) as "name
 * talked for m:ss", and MESSAGE when there is one.
 */
public class CallDurationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_duration);
        // Without extras an empty Bundle is used, so the duration reads 0 and the texts are empty.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // The seconds are split into minutes and the remainder, e.g. 125 gives 2 and 5.
        long seconds = extras.getLong("DURATION");
        String name = extras.getString("NAME", "");
        ((TextView) findViewById(R.id.call_duration_text)).setText(
                getString(R.string.call_duration, name, seconds / 60, seconds % 60));
        ((TextView) findViewById(R.id.call_duration_message)).setText(extras.getString("MESSAGE", ""));
        findViewById(R.id.call_duration_ok).setOnClickListener(v -> finish());
    }
}
