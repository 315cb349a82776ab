package com.draletra.ads;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the native game's side of CrossPromoHelper: the native callbacks are recorded in the order
 * they arrive, and printed.
 */
@Implements(CrossPromoHelper.class)
public class ShadowCrossPromoHelper {

    public static final List<String> callbacks = new ArrayList<>();

    @Implementation
    protected static void nativeCrossPromoAdLoaded() {
        arrive("loaded");
    }

    @Implementation
    protected static void nativeCrossPromoFailedToLoadAd() {
        arrive("failed");
    }

    @Implementation
    protected static void nativeCrossPromoClicked() {
        arrive("clicked");
    }

    private static void arrive(String callback) {
        System.out.println("native callback: " + callback);
        callbacks.add(callback);
    }

    /** The WebView of the current load, which the game cannot reach but the page's events come from. */
    public static WebView webView() {
        return ReflectionHelpers.getField(CrossPromoHelper.getInstance(), "webView");
    }
}
