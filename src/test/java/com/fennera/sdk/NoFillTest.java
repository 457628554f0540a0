/*
 * Sets the ending, intro and banner slots to S_NONE, then checks that native data, ending,
 * interstitial and banner each report 'No fill', and that the banner empties itself on the main
 * thread.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.ViewGroup;

import com.fennera.manager.SpManager;
import com.fennera.standin.HostStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class NoFillTest extends SdkTestBase {

    @Test
    public void aSlotWithoutAdsIsReportedAsNoFillEverywhere() throws Exception {
        startSdk();
        for (String slot : new String[]{Key.FENNERA_MEDIA_ENDING_S_VALUE, Key.FENNERA_MEDIA_INTRO_S_VALUE, Key.FENNERA_MEDIA_BANNER_S_VALUE})
            SpManager.setString(activity, slot, "S_NONE");

        sdk.onConnectFenneraAdData(activity, 3, Key.FENNERA_JSON_DATA4);
        sdk.EndingAdLoad();
        sdk.InterstitialLoad();
        // views may be touched on the main thread only: elsewhere the app crashes
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        // Records for each removeAllViews call whether it ran on the main looper; the final check
        // expects exactly two calls, both on it.
        RectBannerView banner = new RectBannerView(activity) {
            @Override
            public void removeAllViews() {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                super.removeAllViews();
            }
        };
        activity.addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        waitFor("ad false No fill");
        waitFor("ending false No fill");
        waitFor("interstitial false No fill");
        waitFor("banner false No fill");
        // The banner has no children once its no-fill result has been handled.
        HostStandIn.waitUntil(() -> banner.getChildCount() == 0);
        assertEquals("[true, true]", onMainThread.toString());
    }
}
