// Stand-in for the parts of an Android device that Robolectric leaves out, for the tests and the
// example only: the host app's manifest meta-data, the main looper's clock moving on, and the
// WebView loading the AUID page and running its script.
package com.fennera.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.fennera.sdk.FenneraSDK;
import com.fennera.sdk.Key;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class HostStandIn {

    /** Declares the media code in the host app's manifest meta-data (none when null). */
    public static void declareMediaCode(Context ctx, String mediaCode) {
        Bundle metaData = new Bundle();
        if (mediaCode != null)
            metaData.putString(Key.META_DATA_MEDIA_CODE, mediaCode);
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData = metaData;
    }

    /**
     * Runs the main looper, its clock moving 100 ms a turn, until the condition holds (10 s at most),
     * then runs what other threads posted to it before that.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does the WebView's part for the AUID page: fetches the URL the SDK loaded, tells its client
     * that the page finished, and hands the page's HTML to its "droid" JavaScript interface.
     */
    public static void loadAuidPage(FenneraSDK sdk) throws Exception {
        Field field = FenneraSDK.class.getDeclaredField("mContentsWebView");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(sdk);
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String html;
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        Object droid = shadowOf(webView).getJavascriptInterface("droid");
        java.lang.reflect.Method print = droid.getClass().getDeclaredMethod("print", String.class);
        print.setAccessible(true);
        print.invoke(droid, html);
    }
}
