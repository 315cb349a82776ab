/*
 * Stand-in for Firebase Crashlytics, whose SDK needs a Firebase project, build-generated resources
 * and Google's servers. It keeps the breadcrumb log on the device: log lines and recorded
 * exceptions go to the device log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Recorded exception", throwable);
    }
}
