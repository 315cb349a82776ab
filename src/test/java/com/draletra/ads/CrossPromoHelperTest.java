/*
 * Drives CrossPromoHelper the way the native game does, through its static load, show and remove
 * entry points, inside a Robolectric-started AppActivity. ShadowCrossPromoHelper records each
 * native callback in a shared static list and exposes the helper's current WebView. Each test can
 * then fire WebViewClient events by hand and compare the recorded callbacks. Each step idles the
 * main looper before checking anything. The helper is one instance for the whole JVM, so each test
 * clears the callback list first and removes the ad last.
 */
package com.draletra.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.draletra.stickcricket.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCrossPromoHelper.class)
public class CrossPromoHelperTest {

    /**
     * The ad URL template. A load is expected to fill each braced placeholder, with the device id
     * as temp: plus a UUID and a cache buster of one to six digits, as the regex below checks.
     */
    static final String TEMPLATE = "https://ads.example.com/promo?app={APP_ID}&os={PLATFORM}"
            + "&w={AD_WIDTH}&h={AD_HEIGHT}&id={DEVICE_ID}&cb={CACHEBUSTER}";

    private AppActivity activity;
    private FrameLayout mainFrame;

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so AppActivity has already handed its FrameLayout
        // to the helper.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The content view's first child is the FrameLayout AppActivity set, and ads are expected
        // to be added to it.
        mainFrame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The callback list is static and outlives each test, so it is emptied here.
        ShadowCrossPromoHelper.callbacks.clear();
    }

    @After
    public void removeAd() {
        // The helper is a static singleton that outlives each test.
        CrossPromoHelper.getInstance().removeCrossPromo();
    }

    @Test
    public void loadFillsTheTemplateAndReportsLoadedForItsOwnUrlOnly() throws Exception {
        // Loading only after the lookup has ended shows that its failure keeps the temporary id in
        // the URL.
        waitForAdvertisingIdLookup();
        WebView webView = load(480, 320);
        String url = shadowOf(webView).getLastLoadedUrl();
        Matcher matcher = Pattern.compile("https://ads\\.example\\.com/promo\\?app=42&os=android"
                + "&w=480&h=320&id=temp:([0-9a-f-]{36})&cb=(\\d{1,6})").matcher(url);
        assertTrue(url, matcher.matches());
        // UUID.fromString rejects a malformed group, and the rebuilt id must equal what the helper
        // stored under that key in the CrossPromo preferences.
        String deviceId = "temp:" + UUID.fromString(matcher.group(1));
        assertEquals(deviceId, activity.getSharedPreferences("CrossPromo", Context.MODE_PRIVATE)
                .getString("com.draletra.identifier", null));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A finished sub-resource, such as a stylesheet, must not count as the ad loading.
        client.onPageFinished(webView, "https://ads.example.com/promo/style.css");
        assertEquals(List.of(), ShadowCrossPromoHelper.callbacks);
        client.onPageFinished(webView, url);
        assertEquals(List.of("loaded"), ShadowCrossPromoHelper.callbacks);

        // A second load reuses the stored id; with app, size and id all the same, only the cache
        // buster can make the URL differ.
        String nextUrl = shadowOf(load(480, 320)).getLastLoadedUrl();
        assertTrue(nextUrl, nextUrl.contains("&id=" + deviceId + "&"));
        assertNotEquals(url, nextUrl);
    }

    @Test
    public void mainUrlErrorsAndTimeoutReportFailedAndNoLaterLoaded() {
        WebView webView = load(480, 320);
        String url = shadowOf(webView).getLastLoadedUrl();
        // A network error on the main frame reports failed, and the page finishing afterwards must
        // not add loaded.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(url, true), hostLookupError());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(List.of("failed"), ShadowCrossPromoHelper.callbacks);

        webView = load(480, 320);
        url = shadowOf(webView).getLastLoadedUrl();
        // An HTTP error on the main frame reports failed on its own, without any page-finished
        // event.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request(url, true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null));
        assertEquals(List.of("failed", "failed"), ShadowCrossPromoHelper.callbacks);

        webView = load(480, 320);
        // An error on a sub-resource such as an image is not a failure by itself.
        shadowOf(webView).getWebViewClient().onReceivedError(webView,
                request("https://ads.example.com/promo/banner.png", false), hostLookupError());
        // There is still no callback 3999 ms after the load; within a further 10 s the helper
        // gives up and reports failed exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertEquals(2, ShadowCrossPromoHelper.callbacks.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("failed", "failed", "failed"), ShadowCrossPromoHelper.callbacks);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void showScalesThePhoneAdToTheShortSideAndTheTabletAdToNineTenthsOfIt() {
        // xxhdpi is 3 pixels per dp, so the 360x640 dp screen is 1080x1920 pixels with 1080 as its
        // short side. Showing before anything has loaded must add nothing to the frame.
        CrossPromoHelper.showCrossPromoAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mainFrame.getChildCount());

        // A phone ad fills the 1080-pixel short side: 480x320 at 1080 / 320 = 3.375.
        FrameLayout adFrame = show(load(480, 320));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adFrame.getLayoutParams();
        assertEquals(1620, params.width);
        assertEquals(1080, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
        // The phone ad sits centred with no vertical shift.
        assertEquals(0f, adFrame.getTranslationY(), 0f);
        // Removes the first ad so show() below again finds exactly one child.
        removeAd();

        // A tablet ad is 0.9 of the short side: 1024x768 at 0.9 * 1080 / 1024, raised by 3.5% of 1920.
        adFrame = show(load(1024, 768));
        params = (FrameLayout.LayoutParams) adFrame.getLayoutParams();
        // 0.9 * 1080 = 972, so the factor is 972 / 1024 = 0.94921875, and 768 times that is
        // exactly 729.
        assertEquals(972, params.width);
        assertEquals(729, params.height);
        // 0.035 * 1920 = 67.2; the value is negative because a lower translationY moves the frame
        // up.
        assertEquals(-67.2f, adFrame.getTranslationY(), 0.01f);
    }

    @Test
    public void clickOpensTheLinkInAnAppThatHandlesItAndReportsOnlyThen() {
        WebView webView = load(480, 320);
        String url = shadowOf(webView).getLastLoadedUrl();
        Uri link = Uri.parse("market://details?id=com.draletra.other");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "com.example.store.Details";
        // Registers an app for ACTION_VIEW on the market link so the package manager resolves it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), store);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true keeps the WebView from navigating. The link opens in that app through an
        // ACTION_VIEW intent, and only then is clicked reported.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(link.toString(), true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getData());
        assertEquals(List.of("clicked"), ShadowCrossPromoHelper.callbacks);

        // A link no app handles is still consumed, starts nothing, reports no click and leaves the
        // ad page loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("nowhere://ad", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("clicked"), ShadowCrossPromoHelper.callbacks);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void removeTakesTheAdOutAndDestroysItsWebViewAndANewAdShowsAfter() {
        WebView webView = load(480, 320);
        show(webView);

        // Removal must detach the ad frame, unparent the WebView and destroy it.
        CrossPromoHelper.removeCrossPromoAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mainFrame.getChildCount());
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // A load after removal brings a new WebView, which show puts in the ad frame as its first
        // child.
        WebView next = load(480, 320);
        assertSame(next, show(next).getChildAt(0));
    }

    private WebView load(int width, int height) {
        // Calls the static entry point as the game would, with app id 42 and scale 1. It then
        // idles the main looper so any work posted there runs before the helper's WebView is read.
        CrossPromoHelper.loadCrossPromoAd(TEMPLATE, "42", width, height, 1f);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowCrossPromoHelper.webView();
    }

    /**
     * Asserts the ad went in as the single child of the main frame with the WebView directly
     * inside it, and returns that ad frame.
     */
    private FrameLayout show(WebView webView) {
        CrossPromoHelper.showCrossPromoAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mainFrame.getChildCount());
        FrameLayout adFrame = (FrameLayout) mainFrame.getChildAt(0);
        assertSame(adFrame, webView.getParent());
        return adFrame;
    }

    /** Without Play services the lookup records its exception, and the temporary id stays. */
    private static void waitForAdvertisingIdLookup() throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s, idling the main looper each time so
        // the lookup's result can run. The lookup's end shows as a FirebaseCrashlytics log line
        // ending with that marker.
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(
                    log -> log.msg.endsWith("getAdvertisingIdInfoAsync -> onPostExecute"))) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the advertising-id lookup did not end within 10 s");
    }

    /**
     * A minimal GET request in which only the URL and whether it is for the main frame vary.
     */
    private static WebResourceRequest request(String url, boolean forMainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * An error with the host-lookup code, as for a name that does not resolve.
     */
    private static WebResourceError hostLookupError() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
