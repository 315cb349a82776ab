package com.draletra.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.draletra.stickcricket.AppActivity;
import com.draletra.stickcricket.CrashHandlerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start: Robolectric starts the app as Android does, then this plays the native game's
 * part of the cross-promotion ad through its JNI entry points, and last starts CrashHandler over the
 * device log as Android does after a native crash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCrossPromoHelper.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        String template = System.getProperty("ad.url", CrossPromoHelperTest.TEMPLATE);
        int width = Integer.parseInt(System.getProperty("ad.width", "480"));
        int height = Integer.parseInt(System.getProperty("ad.height", "320"));
        float scale = Float.parseFloat(System.getProperty("ad.scale", "1"));

        CrossPromoHelper.loadCrossPromoAd(template, System.getProperty("ad.appId", "42"), width, height, scale);
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = ShadowCrossPromoHelper.webView();
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("loaded URL: " + url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);

        CrossPromoHelper.showCrossPromoAd();
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout adFrame = (FrameLayout) webView.getParent();
        System.out.println("ad frame: " + adFrame.getLayoutParams().width + "x" + adFrame.getLayoutParams().height);
        CrossPromoHelper.removeCrossPromoAd();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ad removed: " + (adFrame.getParent() == null));

        System.out.println("crash report: " + CrashHandlerTest.startCrashHandler());
    }
}
