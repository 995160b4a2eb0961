/* Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which the registry does not serve. */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps what it is given in memory instead of sending it. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** Every exception recorded, in order. */
    public final List<Throwable> recorded = Collections.synchronizedList(new ArrayList<>());

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (throwable != null) recorded.add(throwable);
    }
}
