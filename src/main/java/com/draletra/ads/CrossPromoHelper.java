/*
 * Shows a cross-promotion ad as a web page inside a WebView and reports load, failure and click
 * events to native code. The static entry points build the request URL on the caller's thread,
 * then hand the WebView work to AdHelper.runOnMainThread; all of them act on one lazily created
 * shared instance, whose init must run first so the activity, container and timeout handler exist.
 * A load starts a 4-second timeout and a WebView whose callbacks report success or failure.
 * Showing wraps the loaded WebView in a sized, centred frame inside the container, and removing
 * detaches and destroys both. A device identifier, either a saved advertising ID or a random
 * temporary one, is kept in private shared preferences and substituted into each URL.
 */
package com.draletra.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Random;
import java.util.UUID;

public class CrossPromoHelper {

    /**
     * Shared instance returned by getInstance; the static entry points always go through it, so
     * activity, views and load state live here.
     */
    private static CrossPromoHelper instance = null;

    private final String TAG = "CrossPromo";

    private final String IDENTIFIER_SHARED_PREFS = "CrossPromo";
    private final String IDENTIFIER_DEFAULTS_KEY = "com.draletra.identifier";

    /**
     * How long a load may run before the timeout runnable reports a failure.
     */
    private final int LOAD_TIMEOUT_MILLISECONDS = 4000;

    /**
     * Set only by init; deviceId, saveDeviceIdentifier and the WebView all need it, so calls made
     * before init cannot work.
     */
    private Activity activity;
    /**
     * Host container given to init; showCrossPromo adds the ad frame to it and removeCrossPromo
     * takes it out again.
     */
    private FrameLayout mainFrameLayout;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    private WebView webView;
    /**
     * Wrapper frame created by showCrossPromo; null while no ad is on screen, which tells
     * removeCrossPromo whether there is anything to detach.
     */
    private FrameLayout frameLayout;
    /**
     * The requested ad size and scale, kept from loadCrossPromo so showCrossPromo can size the
     * frame later.
     */
    private int adWidth;
    private int adHeight;
    private float scaleFactor;

    /**
     * Set by any failure and cleared at the start of each load; it keeps a later onPageFinished
     * from reporting a load that already failed, and it stops the timeout from failing the same
     * load a second time.
     */
    private boolean webViewLoadError = false;

    public CrossPromoHelper() {
    }

    /**
     * Returns the identifier stored in preferences; on first use it creates, saves and returns a
     * temporary one, so later calls get the same value until the advertising ID overwrites it.
     */
    private String deviceId() {
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> deviceId");
        SharedPreferences preferences = activity.getSharedPreferences(IDENTIFIER_SHARED_PREFS, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(IDENTIFIER_DEFAULTS_KEY, null);
        if (deviceId != null) {
            return deviceId;
        }

        return temporaryDeviceIdentifier();
    }

    /**
     * Marks the current load as failed before telling native code, so a following onPageFinished
     * for the same load stays silent.
     */
    private void didFailToLoadAd() {
        Log.v(TAG, "CrossPromoHelper -> didFailToLoadAd - nativeCrossPromoFailedToLoadAd");
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> didFailToLoadAd");
        webViewLoadError = true;
        nativeCrossPromoFailedToLoadAd();
    }

    private void didLoadAd() {
        Log.v(TAG, "CrossPromoHelper -> didLoadAd");
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> didLoadAd");
        // WebView can still call onPageFinished after an error on the page, so success is reported
        // only if no failure was recorded for this load.
        if (!webViewLoadError) {
            Log.v(TAG, "CrossPromoHelper -> didLoadAd - nativeCrossPromoAdLoaded");
            nativeCrossPromoAdLoaded();
        }
    }

    /**
     * String.replace swaps every occurrence of each placeholder, and any placeholder missing from
     * the template is simply skipped. For example, "ad/{APP_ID}/{AD_WIDTH}x{AD_HEIGHT}" with appId
     * "abc", 320 and 480 becomes "ad/abc/320x480". deviceId() runs even if the template has no
     * {DEVICE_ID}, so it can still create and save a temporary identifier.
     */
    private String generateUrl(String template, String appId, int width, int height) {
        String formattedUrl = template.replace("{APP_ID}", appId);
        formattedUrl = formattedUrl.replace("{PLATFORM}", "android");
        formattedUrl = formattedUrl.replace("{AD_WIDTH}", String.valueOf(width));
        formattedUrl = formattedUrl.replace("{AD_HEIGHT}", String.valueOf(height));
        formattedUrl = formattedUrl.replace("{DEVICE_ID}", deviceId());
        // A fresh random value on each call keeps two requests for the same ad from sharing a URL.
        formattedUrl = formattedUrl.replace("{CACHEBUSTER}", String.valueOf(randomNumber()));
        Log.v(TAG, "CrossPromoHelper -> generateUrl formattedUrl: " + formattedUrl);

        return formattedUrl;
    }

    /**
     * Any exception from the lookup is sent to Crashlytics and turned into null, which the caller
     * treats as no ID available.
     */
    private AdvertisingIdClient.Info getAdvertisingIdInfo() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    /**
     * The advertising ID lookup blocks, so it runs in doInBackground, while onPostExecute saves
     * the result back on the main thread.
     */
    private void getAdvertisingIdInfoAsync() {
        AsyncTask<Void, Void, AdvertisingIdClient.Info> task = new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
            @Override
            protected AdvertisingIdClient.Info doInBackground(final Void... params) {
                FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> getAdvertisingIdInfoAsync -> doInBackground");
                return getAdvertisingIdInfo();
            }

            @Override
            protected void onPostExecute(final AdvertisingIdClient.Info result) {
                FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> getAdvertisingIdInfoAsync -> onPostExecute");
                // The ID is saved only when one exists and ad tracking is not limited; otherwise
                // the temporary identifier stays in place.
                if (result != null && result.getId() != null && !result.isLimitAdTrackingEnabled()) {
                    saveDeviceIdentifier("gaid:" + result.getId());
                }
            }
        };
        task.execute();
    }

    public static CrossPromoHelper getInstance() {
        if (instance == null) {
            instance = new CrossPromoHelper();
        }

        return instance;
    }

    /**
     * Builds the URL right away on the calling thread, which reads preferences through the
     * activity, and then creates the WebView on the main thread.
     */
    static void loadCrossPromoAd(String baseUrl, String appId, int width, int height, float scale) {
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> loadCrossPromoAd");
        String url = CrossPromoHelper.getInstance().generateUrl(baseUrl, appId, width, height);

        AdHelper.runOnMainThread(() -> {
            CrossPromoHelper.getInstance().loadCrossPromo(url, width, height, scale);
        });
    }

    private native static void nativeCrossPromoAdLoaded();

    private native static void nativeCrossPromoClicked();

    private native static void nativeCrossPromoFailedToLoadAd();

    private int randomNumber() {
        Random random = new Random();
        // Result lies in 0 to 999999.
        return random.nextInt(1000000);
    }

    static void removeCrossPromoAd() {
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> removeCrossPromoAd");
        AdHelper.runOnMainThread(() -> {
            CrossPromoHelper.getInstance().removeCrossPromo();
        });
    }

    private void saveDeviceIdentifier(String identifier) {
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> saveDeviceIdentifier");
        SharedPreferences preferences = activity.getSharedPreferences(IDENTIFIER_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(IDENTIFIER_DEFAULTS_KEY, identifier);
        // apply writes asynchronously, but the in-memory preferences change at once, so the next
        // deviceId call already sees the new value.
        edit.apply();
    }

    static void showCrossPromoAd() {
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> showCrossPromoAd");
        AdHelper.runOnMainThread(() -> {
            CrossPromoHelper.getInstance().showCrossPromo();
        });
    }

    private String temporaryDeviceIdentifier() {
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> temporaryDeviceIdentifier");
        String identifier = "temp:" + UUID.randomUUID().toString();
        saveDeviceIdentifier(identifier);
        return identifier;
    }

    /**
     * Must run before any load: it supplies the activity and container, creates the main-thread
     * handler the timeout uses, and starts the advertising ID lookup.
     */
    public void init(Activity activity, FrameLayout frameLayout) {
        Log.v(TAG, "CrossPromoHelper -> init");
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> init");
        this.activity = activity;
        this.mainFrameLayout = frameLayout;
        this.timeoutHandler = new Handler(Looper.getMainLooper());
        getAdvertisingIdInfoAsync();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadCrossPromo(String url, int width, int height, float scale) {
        Log.v(TAG, "CrossPromoHelper -> loadCrossPromo");
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> loadCrossPromo");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.e(TAG, "CrossPromoHelper -> loadCrossPromo - Android 7 or above required");
            // WebViewClient.onReceivedError with a WebResourceRequest is only API 23+
            didFailToLoadAd();
            return;
        }

        // Returns without a failure callback here, unlike the version check above, so native code
        // hears nothing in this case.
        if (this.activity == null) {
            Log.e(TAG, "CrossPromoHelper -> loadCrossPromo - activity is null");
            return;
        }

        this.adWidth = width;
        this.adHeight = height;
        this.scaleFactor = scale;
        // Cleared before the new timeout and callbacks exist, so a failure from an earlier load
        // does not block or duplicate this one.
        webViewLoadError = false;

        // On timeout the load fails if it is still running or has rendered no content; a page that
        // reported 100% progress with zero content height also counts as a failure.
        timeoutRunnable = () -> {
            if ((webView != null) && !webViewLoadError && (webView.getProgress() < 100 || webView.getContentHeight() == 0)) {
                Log.w(TAG, "CrossPromoHelper -> loadCrossPromo - WebView load timeout");
                webView.stopLoading();
                didFailToLoadAd();
            }
        };
        // The runnable is posted before the WebView is created, but both steps run on the main
        // thread, so webView is already assigned by the time the runnable can run.
        timeoutHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MILLISECONDS);

        this.webView = new WebView(activity);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                Log.v(TAG, "CrossPromoHelper -> loadCrossPromo - onPageFinished URL: " + pageUrl);
                FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> loadCrossPromo -> onPageFinished");
                // Only a finish for the exact URL that was requested counts as the ad loading.
                // Finishes for any other URL report nothing.
                // A result for that URL cancels the pending timeout first, so the timeout cannot
                // add a second failure after it; other URLs leave the timeout running.
                if (pageUrl.equals(url)) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    Log.v(TAG, "CrossPromoHelper -> loadCrossPromo - onPageFinished didLoadAd");
                    didLoadAd();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.v(TAG, "CrossPromoHelper -> loadCrossPromo - onReceivedError URL: " + request.getUrl());
                FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> loadCrossPromo -> onReceivedError");
                // Only an error for the requested URL itself ends the load; failures of images,
                // scripts or other sub-resources are only logged.
                if (request.getUrl().equals(Uri.parse(url))) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    Log.v(TAG, "CrossPromoHelper -> loadCrossPromo - onReceivedError didFailToLoadAd");
                    didFailToLoadAd();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.v(TAG, "CrossPromoHelper -> loadCrossPromo - onReceivedHttpError URL: " + request.getUrl() + " status code: " + errorResponse.getStatusCode());
                FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> loadCrossPromo -> onReceivedHttpError");
                if (request.getUrl().equals(Uri.parse(url))) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    Log.v(TAG, "CrossPromoHelper -> loadCrossPromo - onReceivedHttpError didFailToLoadAd");
                    didFailToLoadAd();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true for every navigation keeps the ad page in place; each link opens
                // in an outside app instead. The click is reported only when some app can handle
                // the link.
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                    view.getContext().startActivity(intent);
                    nativeCrossPromoClicked();
                }
                return true;
            }
        });

        webView.loadUrl(url);
    }

    public void removeCrossPromo() {
        Log.v(TAG, "CrossPromoHelper -> removeCrossPromo");
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> removeCrossPromo");
        // The frame comes out of the container before the WebView is destroyed. If the ad was
        // loaded but never shown, frameLayout is null and only the WebView is cleaned up.
        if (this.frameLayout != null) {
            this.mainFrameLayout.removeView(this.frameLayout);
            this.frameLayout.removeView(this.webView);
            this.frameLayout = null;
        }

        // Loading about:blank and clearing history, cache and form data before destroy leaves
        // nothing of the ad page behind; nulling the field makes a second call do nothing.
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.loadUrl("about:blank");
            this.webView.clearHistory();
            this.webView.clearCache(true);
            this.webView.clearFormData();
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
    }

    public void showCrossPromo() {
        Log.v(TAG, "CrossPromoHelper -> showCrossPromo");
        FirebaseCrashlytics.getInstance().log("CrossPromoHelper -> showCrossPromo");
        if (this.webView == null) {
            Log.e(TAG, "CrossPromoHelper -> showCrossPromo - webView is null");
            return;
        }

        // A width of exactly 1024 selects the tablet layout; every other width uses the
        // landscape-style layout.
        boolean isTabletAd = (adWidth == 1024);
        int screenWidth = Dips.screenWidthAsIntPixels(activity.getApplicationContext());
        int screenHeight = Dips.screenHeightAsIntPixels(activity.getApplicationContext());
        // For the normal layout the long screen side is the width and the short side is the
        // height, whatever the current orientation; for the tablet layout the two are swapped.
        float deviceWidth = Math.max(screenWidth, screenHeight);
        float deviceHeight = Math.min(screenWidth, screenHeight);

        if (isTabletAd) {
            deviceWidth = Math.min(screenWidth, screenHeight);
            deviceHeight = Math.max(screenWidth, screenHeight);
        }

        Log.v(TAG, "CrossPromoHelper -> showCrossPromo - deviceWidth: " + deviceWidth + " deviceHeight: " + deviceHeight);

        // The normal layout fits the ad's height to the device height. For example, a 1920x1080
        // screen, a 640x480 ad and scaleFactor 0.8 give 0.8*1080/480 = 1.8, so the frame is
        // 1152x864. The tablet layout fits the width and keeps 90% of that: 1536x2048 with
        // 1024x768 and scaleFactor 1 gives 1.5*0.9 = 1.35, so the frame is 1382x1037.
        float scale = scaleFactor * deviceHeight / adHeight;
        if (isTabletAd) {
            scale = scaleFactor * deviceWidth / adWidth;
            scale *= 0.9f;
        }
        Log.v(TAG, "CrossPromoHelper -> showCrossPromo - scale: " + scale);

        int scaledWidth = Math.round(adWidth * scale);
        int scaledHeight = Math.round(adHeight * scale);
        Log.v(TAG, "CrossPromoHelper -> showCrossPromo - scaledWidth: " + scaledWidth + " scaledHeight: " + scaledHeight);

        this.frameLayout = new FrameLayout(activity);
        this.frameLayout.setHorizontalScrollBarEnabled(false);
        this.frameLayout.setVerticalScrollBarEnabled(false);

        // The frame is centred both ways in the container; the WebView inside it fills the scaled
        // size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        frameLayout.setLayoutParams(params);

        if (isTabletAd) {
            // Shift the centred ad up by a small fraction of the device height
            frameLayout.setY(frameLayout.getY() - (deviceHeight * 0.035f));
        }

        // The WebView goes into the frame before the frame goes into the container, so the ad
        // shows up already sized.
        this.frameLayout.addView(this.webView);
        this.mainFrameLayout.addView(this.frameLayout);
    }
}
