/*
 * Checks the intro popup that startSdk opens: shown with its ad when enabled, not shown again on
 * the same day once closed with today-closed set, absent when switched off, and opened then closed
 * at once when its slot has no ad. introPopupsShown counts every IntroPopupDialog ever shown, open
 * or closed.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.fennera.manager.DateManager;
import com.fennera.manager.SpManager;
import com.fennera.standin.HostStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class IntroPopupTest extends SdkTestBase {

    private long introPopupsShown() {
        // Runs up to one second of queued main-looper work first, so a popup that startSdk posted
        // is counted.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof IntroPopupDialog).count();
    }

    @Test
    public void introPopupOpensOnStartWithItsAdAndNotAgainOnceClosedToday() throws Exception {
        // The visibility settings are applied before startSdk, which is when the intro popup
        // opens.
        sdk = FenneraSDK.get(activity);
        sdk.setIntroPopupVisibility(true);
        sdk.setIntroPopupTodayClosedVisibility(true);
        startSdk();

        Dialog popup = EndingPopupTest.shownWithImage(IntroPopupDialog.class);
        assertEquals("Concert tickets", ((TextView) popup.findViewById(R.id.t_title)).getText().toString());
        float density = activity.getResources().getDisplayMetrics().density;
        assertTrue(popup.findViewById(R.id.t_img).getWidth() >= 280 * density);
        popup.findViewById(R.id.t_img).performClick();
        assertEquals(landing("http://www.adhost.example", "/servlet/adClick?ad=301"), lastStartedUrl());

        popup.findViewById(R.id.closeBtn).performClick();
        assertFalse(popup.isShowing());
        // Closing stores today as yyyyMMdd under CHECK_CLOSE_POPUP_DATE; after the restart below
        // no second popup opens, so the count stays 1.
        assertEquals(DateManager.getDate(), SpManager.getString(activity, Key.CHECK_CLOSE_POPUP_DATE));

        sdk.onDestroy();
        startSdk();
        assertEquals(1, introPopupsShown());
    }

    @Test
    public void introPopupStaysClosedWhenSwitchedOffAndClosesWithoutAnAd() throws Exception {
        startSdk();
        assertEquals(0, introPopupsShown());

        sdk.setIntroPopupVisibility(true);
        // Setting the intro slot to S_NONE before the restart gives a popup with no ad, which
        // opens and then closes itself.
        SpManager.setString(activity, Key.FENNERA_MEDIA_INTRO_S_VALUE, "S_NONE");
        sdk.onDestroy();
        startSdk();
        HostStandIn.waitUntil(() -> introPopupsShown() == 1 && !ShadowDialog.getLatestDialog().isShowing());
    }
}
