package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Dialog;

import com.fennera.manager.SpManager;
import com.fennera.standin.HostStandIn;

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
    public void startWithoutMediaCodeThrows() {
        HostStandIn.declareMediaCode(activity, null);

        assertThrows(IllegalArgumentException.class, () -> FenneraSDK.get(activity));
    }

    @Test
    public void endingSettingsReachThePopup() throws Exception {
        startSdk();
        sdk.setEndingCancelable(false);
        sdk.setEndingPopupAlpha(0.3f);

        sdk.EndingAdShow();
        HostStandIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog popup = ShadowDialog.getLatestDialog();
        assertFalse(org.robolectric.Shadows.shadowOf(popup).isCancelable());
        assertEquals(0.3f, popup.getWindow().getAttributes().dimAmount, 0.001f);
    }
}
