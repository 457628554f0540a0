package com.fennera.sdk;

import android.view.ViewGroup;

import com.fennera.manager.SpManager;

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
        activity.addContentView(new RectBannerView(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        waitFor("ad false No fill");
        waitFor("ending false No fill");
        waitFor("interstitial false No fill");
        waitFor("banner false No fill");
    }
}
