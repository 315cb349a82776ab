/*
 * Reads the screen's width and height in physical pixels from the display metrics of the Context's
 * resources.
 */
package com.draletra.ads;

import android.content.Context;

public class Dips {

    public static int screenWidthAsIntPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeightAsIntPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
