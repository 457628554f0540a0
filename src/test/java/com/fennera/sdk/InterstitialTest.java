/*
 * Loads and shows the interstitial, then checks the ad click and three ways to close it: the
 * btn_layout control, closeInterstitial and closeAdPopup. Every show is followed by shown(), which
 * waits until the first child of the full-image layout has a drawable.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennera.standin.HostStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialTest extends SdkTestBase {

    /** Waits until the interstitial shows its full-size ad image. */
    private InterstitialDialog shown() {
        HostStandIn.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof InterstitialDialog) || !d.isShowing())
                return false;
            ViewGroup full = d.findViewById(R.id.fullimg_layout);
            // The first child of fullimg_layout is expected to be the ad's ImageView.
            return full.getChildCount() > 0 && ((ImageView) full.getChildAt(0)).getDrawable() != null;
        });
        return (InterstitialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void interstitialLoadsShowsReportsClicksAndCloses() throws Exception {
        startSdk();

        sdk.InterstitialLoad();
        waitFor("interstitial true ");
        assertTrue(sdk.isInterstitialLoaded());

        sdk.InterstitialShow();
        InterstitialDialog popup = shown();
        popup.findViewById(R.id.fullimg_layout).performClick();
        waitFor("interstitial click ADCLICK");
        assertEquals(landing("http://ads.example", "/servlet/adClick?ad=301"), lastStartedUrl());

        popup.findViewById(R.id.btn_layout).performClick();
        waitFor("interstitial click CLOSE");
        assertFalse(popup.isShowing());

        // Showing again after a close needs no new InterstitialLoad.
        sdk.InterstitialShow();
        shown();
        sdk.closeInterstitial();
        assertFalse(popup.isShowing());

        sdk.InterstitialShow();
        shown();
        sdk.closeAdPopup();
        assertFalse(popup.isShowing());
    }
}
