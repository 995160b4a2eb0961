package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager (facebook-login), which needs Facebook's app or
 * site. As the real one, the login opens a screen for result (request code 64206) and the
 * activity hands its result to the CallbackManager. That screen answers with the account a test or
 * a run has set with {@link #setAccountToChoose}; with none set the login is cancelled.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    private JSONObject accountToChoose;
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The account (Graph fields id, first_name, last_name, email) the login gives back next; null cancels. */
    public void setAccountToChoose(String id, String firstName, String lastName, String email) {
        if (id == null) {
            accountToChoose = null;
            return;
        }
        try {
            accountToChoose = new JSONObject().put("id", id).put("first_name", firstName)
                    .put("last_name", lastName).put("email", email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putExtra("permissions",
                permissions.toArray(new String[0])), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = manager;
        this.callback = callback;
    }

    public void logOut() {
        // Clears only the current token; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    /** Called by CallbackManager with the login screen's result. */
    public boolean onActivityResult(CallbackManager manager, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || manager != callbackManager || callback == null) return false;
        if (accountToChoose == null || resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else {
            // The token string is made from the chosen id here rather than issued by Facebook.
            AccessToken token = new AccessToken("fb-" + accountToChoose.optString("id"), accountToChoose.optString("id"));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }

    /** The Graph /me fields for a token this login gave out. */
    public JSONObject profileOf(AccessToken token) {
        return accountToChoose != null && token != null && token.getUserId().equals(accountToChoose.optString("id"))
                ? accountToChoose : new JSONObject();
    }
}
