package com.fennera.sdk;

import android.app.Activity;

import com.fennera.manager.SpManager;
import com.fennera.sdk.callback.iFenneraEndingPopupCallback;
import com.fennera.sdk.callback.iFenneraInterstitialAdCallback;
import com.fennera.standin.AdServer;
import com.fennera.standin.HostStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A host app whose manifest declares media code M1001, with the stand-in ad server running. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Activity activity;
    protected FenneraSDK sdk;
    /** What the host app's callbacks were told, as "ending true ", "interstitial click ADCLICK", ... */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected JSONObject adData;

    @Before
    public void setUpHost() throws Exception {
        AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostStandIn.declareMediaCode(activity, "M1001");
    }

    @After
    public void tearDown() {
        if (sdk != null)
            sdk.onDestroy();
    }

    /** Starts the SDK as the host app does and waits until it has the SDK URL info and the AUID. */
    protected FenneraSDK startSdk() throws Exception {
        sdk = FenneraSDK.get(activity);
        HostStandIn.waitUntil(() -> !SpManager.getString(activity, Key.URL_LIST_DOWNLOAD_SAVE_DATE).isEmpty());
        HostStandIn.loadAuidPage(sdk);
        sdk.setIFenneraAdCallback((ok, data, message) -> {
            adData = data;
            events.add("ad " + ok + " " + message);
        });
        sdk.setIFenneraBannerAdCallback((ok, message) -> events.add("banner " + ok + " " + message));
        sdk.setIFenneraEndingAdCallback(new iFenneraEndingPopupCallback() {
            public void onLoadedAdInfo(boolean ok, String message) {
                events.add("ending " + ok + " " + message);
            }

            public void onClickEvent(Key.ENDING_KEYCODE keyCode) {
                events.add("ending click " + keyCode);
            }
        });
        sdk.setInterstitialAdCallback(new iFenneraInterstitialAdCallback() {
            public void onLoadedAdInfo(boolean ok, String message) {
                events.add("interstitial " + ok + " " + message);
            }

            public void onClickEvent(Key.INTERSTITIAL_KEYCODE keyCode) {
                events.add("interstitial click " + keyCode);
            }
        });
        return sdk;
    }

    protected void waitFor(String event) {
        HostStandIn.waitUntil(() -> events.contains(event));
    }

    /** The landing URL of an ad click: the given host and click path, then the stored AUID. */
    protected String landing(String host, String purl) {
        return host + purl + "&au_id=" + SpManager.getString(activity, Key.AUID);
    }

    protected String lastStartedUrl() {
        return Shadows.shadowOf(activity).getNextStartedActivity().getDataString();
    }
}
