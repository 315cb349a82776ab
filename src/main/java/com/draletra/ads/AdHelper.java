package com.draletra.ads;

import android.os.Handler;
import android.os.Looper;

public class AdHelper {

    /**
     * Posts the runnable to the main thread, from whichever thread calls this.
     */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
