package com.facebook;

/** Stand-in for the Facebook SDK's Profile (facebook-login): the signed-in user's profile. */
public class Profile {
    private static Profile current;

    public static Profile getCurrentProfile() {
        return current;
    }

    /**
     * Only held in memory; the SDK also caches it.
     */
    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }
}
