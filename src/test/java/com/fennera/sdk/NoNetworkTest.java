/*
 * With the active network cleared, the ending and interstitial loads both report noConnectNetwork
 * and no other event follows.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;

public class NoNetworkTest extends SdkTestBase {

    @Test
    public void loadsWithoutNetworkReportIt() throws Exception {
        startSdk();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        sdk.EndingAdLoad();
        sdk.InterstitialLoad();
        waitFor("ending false noConnectNetwork");
        waitFor("interstitial false noConnectNetwork");

        // Sleeps, then drains the main looper, so any late callback would reach events and break
        // the count of two.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
    }
}
