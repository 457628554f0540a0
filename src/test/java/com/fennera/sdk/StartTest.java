package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.fennera.manager.DateManager;
import com.fennera.manager.SpManager;
import com.fennera.standin.AdServer;
import com.fennera.standin.HostStandIn;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends SdkTestBase {

    @Test
    public void startStoresMediaCodeAndHostPackage() {
        sdk = FenneraSDK.get(activity);

        assertEquals("M1001", SpManager.getString(activity, Key.META_DATA_MEDIA_CODE));
        assertEquals(activity.getPackageName(), SpManager.getString(activity, Key.CHILD_PACKAGE_NAME));
    }

    @Test
    public void startStoresSdkUrlInfoOnceADayAndTheDeviceIds() throws Exception {
        startSdk();

        assertEquals("S_IMAGE", SpManager.getString(activity, Key.FENNERA_MEDIA_ENDING_S_VALUE));
        assertEquals("S_FULL", SpManager.getString(activity, Key.FENNERA_MEDIA_INTRO_S_VALUE));
        assertEquals("S_SHOP", SpManager.getString(activity, Key.FENNERA_MEDIA_JSONDATA_S2_VALUE));
        assertEquals("http://www.adhost.example", SpManager.getString(activity, Key.FENNERA_API_DOMAIN));
        assertEquals(DateManager.getDate(), SpManager.getString(activity, Key.URL_LIST_DOWNLOAD_SAVE_DATE));
        String adid = SpManager.getString(activity, Key.ADID);
        assertFalse(adid.isEmpty());
        String auid = SpManager.getString(activity, Key.AUID);
        assertTrue(auid.startsWith("AU"));

        // a second start on the same day asks no SDK URL info and gets the same AUID
        int asked = Collections.frequency(AdServer.REQUESTS, "/api/sdkUrls.php");
        SpManager.setString(activity, Key.AUID, "");
        sdk.onDestroy();
        startSdk();
        assertEquals(auid, SpManager.getString(activity, Key.AUID));
        assertEquals(adid, SpManager.getString(activity, Key.ADID));
        // This compares against the count taken before the second start, so an equal count shows
        // that the second start made no SDK URL request.
        assertEquals(asked, Collections.frequency(AdServer.REQUESTS, "/api/sdkUrls.php"));
    }

    @Test
    public void startFromTheApplicationContextKeepsItsInstance() {
        sdk = FenneraSDK.get(activity.getApplicationContext());

        // assertSame checks object identity, not equality, so the second get must return the very
        // instance made by the first.
        assertSame(sdk, FenneraSDK.get(activity.getApplicationContext()));
    }

    @Test
    public void startWithoutMediaCodeThrows() {
        // With null, HostStandIn stores meta-data with no media code key.
        HostStandIn.declareMediaCode(activity, null);

        assertThrows(IllegalArgumentException.class, () -> FenneraSDK.get(activity));
    }

    @Test
    public void endingSettingsReachThePopup() throws Exception {
        startSdk();
        sdk.setEndingCancelable(false);
        sdk.setEndingPopupAlpha(0.3f);

        sdk.EndingAdShow();
        // The popup shows only after the ad loads, so the main looper has to run until a dialog is
        // showing.
        HostStandIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog popup = ShadowDialog.getLatestDialog();
        assertFalse(org.robolectric.Shadows.shadowOf(popup).isCancelable());
        // The tolerance allows for float rounding in dimAmount.
        assertEquals(0.3f, popup.getWindow().getAttributes().dimAmount, 0.001f);
    }
}
