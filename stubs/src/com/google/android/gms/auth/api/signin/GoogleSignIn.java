package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In (play-services-auth), which needs Google's on-device service. The
 * sign-in screen's answer is the account a test or a run has set with {@link #setAccountToChoose};
 * with none set the sign-in fails with ApiException (status CANCELED), as when the user backs out.
 */
public final class GoogleSignIn {
    private static GoogleSignInAccount accountToChoose;
    static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    /** The account the sign-in screen gives back next; null makes it cancel. */
    public static void setAccountToChoose(GoogleSignInAccount account) {
        accountToChoose = account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options are ignored here, so requestEmail and the like change nothing about the
        // account given back.
        return new GoogleSignInClient();
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (accountToChoose == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        lastSignedIn = accountToChoose;
        return Tasks.forResult(accountToChoose);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Kept in memory only, so unlike the SDK the signed-in account does not survive a restart
        // of the process.
        return lastSignedIn;
    }
}
