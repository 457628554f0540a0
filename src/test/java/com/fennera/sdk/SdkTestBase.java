package com.fennera.sdk;

import android.app.Activity;

import com.fennera.manager.SpManager;
import com.fennera.standin.AdServer;
import com.fennera.standin.HostStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A host app whose manifest declares media code M1001, with the stand-in ad server running. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Activity activity;
    protected FenneraSDK sdk;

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
        HostStandIn.waitUntil(() -> !SpManager.getString(activity, Key.FENNERA_API_DOMAIN).isEmpty());
        HostStandIn.loadAuidPage(sdk);
        return sdk;
    }
}
