package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth), which needs Google's
 * on-device service: the account a test or a run has chosen, with the getters the app calls.
 */
public class GoogleSignInAccount {
    private final String id, email, givenName, familyName;
    private final Uri photoUrl;

    private GoogleSignInAccount(String id, String email, String givenName, String familyName, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    /** An account for a test or a run to choose with {@link GoogleSignIn#setAccountToChoose}. */
    public static GoogleSignInAccount create(String id, String email, String givenName, String familyName, String photoUrl) {
        return new GoogleSignInAccount(id, email, givenName, familyName, photoUrl == null ? null : Uri.parse(photoUrl));
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getDisplayName() {
        // Joined from the two name parts, so a null part shows as the text null; the SDK's account
        // carries its own display name.
        return givenName + " " + familyName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
