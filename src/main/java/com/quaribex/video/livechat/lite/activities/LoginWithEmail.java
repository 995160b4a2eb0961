/*
 * Checks an email address and hands it to the verification screen.
 */
package com.quaribex.video.livechat.lite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import app.ui.Logger;

import com.quaribex.video.livechat.lite.R;

/** Asks for the email to sign in with, then opens EmailVerifyOTPActivity with it (extra "email"). */
public class LoginWithEmail extends BaseActivity {
    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_email);
        emailInput = findViewById(R.id.email_input);
        findViewById(R.id.btn_continue).setOnClickListener(this::onContinueClick);
    }

    private void onContinueClick(View view) {
        // Surrounding spaces are removed before the address is checked and passed on.
        String address = emailInput.getText().toString().trim();
        // Connectivity is checked before the address, so offline users see only the network toast.
        if (!isNetworkAvailable()) {
            Logger.toast.show(getString(R.string.internet));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            Logger.toast.show(getString(R.string.invalid_email));
        } else {
            Intent intent = new Intent(this, EmailVerifyOTPActivity.class);
            intent.putExtra("email", address);
            startActivity(intent);
            // finish() removes this screen, so going back from verification does not return here.
            finish();
        }
    }
}
