/*
 * Covers the ending popup in its normal and full forms: loading, showing, colour settings and the
 * event each control reports. IntroPopupTest reuses shownWithImage to wait for any dialog type
 * whose t_img has a drawable.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.standin.HostStandIn;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EndingPopupTest extends SdkTestBase {

    /** Waits until the latest dialog is a showing T whose ad image has loaded. */
    static <T extends Dialog> T shownWithImage(Class<T> type) {
        // type.isInstance also rejects a null latest dialog, so the wait keeps polling until a
        // dialog of the requested type is showing with its image.
        HostStandIn.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ImageView img = d == null ? null : d.findViewById(R.id.t_img);
            return type.isInstance(d) && d.isShowing() && img != null && img.getDrawable() != null;
        });
        return type.cast(ShadowDialog.getLatestDialog());
    }

    @Test
    public void normalEndingPopupLoadsShowsAndReportsClicks() throws Exception {
        startSdk();
        // Colours are given as #AARRGGBB strings before load and show; the checks expect a black
        // bar background and yellow ending text.
        sdk.setEndingBgColor("#FF000000");
        sdk.setEndingTextColor("#FFFFFF00");

        sdk.EndingAdLoad();
        waitFor("ending true ");
        assertTrue(sdk.isEndingAdLoaded());

        sdk.EndingAdShow();
        EndingPopupDialog popup = shownWithImage(EndingPopupDialog.class);
        assertEquals("Spring sale", ((TextView) popup.findViewById(R.id.t_title)).getText().toString());
        assertEquals(Color.BLACK, ((ColorDrawable) popup.findViewById(R.id.bar_layout).getBackground()).getColor());
        assertEquals(Color.YELLOW, ((TextView) popup.findViewById(R.id.ending_ment)).getCurrentTextColor());

        // The image click reports ADCLICK and starts the landing URL.
        popup.findViewById(R.id.t_img).performClick();
        waitFor("ending click ADCLICK");
        assertEquals(landing("http://www.adserver.example", "/servlet/adClick?ad=101"), lastStartedUrl());

        // okBtn reports CLOSE and, below, closeBtn reports CANCLE, in the enum's own spelling.
        popup.findViewById(R.id.okBtn).performClick();
        waitFor("ending click CLOSE");
        assertFalse(popup.isShowing());

        sdk.EndingAdShow();
        shownWithImage(EndingPopupDialog.class).findViewById(R.id.closeBtn).performClick();
        waitFor("ending click CANCLE");
        assertFalse(popup.isShowing());
    }

    @Test
    public void malformedBarColourShowsToast() throws Exception {
        startSdk();
        // A three-digit colour is rejected, yet the popup still shows, and the toast names the
        // expected #rrggbb form.
        sdk.setEndingBgColor("#FFF");

        // The popup is shown with no EndingAdLoad call first.
        sdk.EndingAdShow();
        shownWithImage(EndingPopupDialog.class);

        assertEquals("#rrggbb 포멧 형식이 아닙니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullEndingPopupLoadsShowsAndReportsClicks() throws Exception {
        startSdk();
        sdk.setEndingType(Key.ENDING_TYPE.FULL);

        sdk.EndingAdLoad();
        waitFor("ending true ");
        assertTrue(sdk.isEndingAdLoaded());
        // loading again reports the ad that is already loaded
        sdk.EndingAdLoad();
        // The count is checked without waiting, so the repeated report has to be delivered before
        // EndingAdLoad returns.
        assertEquals(2, Collections.frequency(events, "ending true "));

        sdk.EndingAdShow();
        FullEndingPopupDialog popup = shownWithImage(FullEndingPopupDialog.class);
        popup.findViewById(R.id.t_img).performClick();
        waitFor("ending click ADCLICK");
        assertEquals(landing("http://ads.example", "/servlet/adClick?ad=101"), lastStartedUrl());

        popup.findViewById(R.id.btn_layout).performClick();
        waitFor("ending click CLOSE");
        // The popup is waited on instead of checked at once, because its dismissal may follow the
        // CLOSE event.
        HostStandIn.waitUntil(() -> !popup.isShowing());
        // showing the loaded ad asks for no other
        assertEquals(2, Collections.frequency(events, "ending true "));
    }

    @Test
    public void fullEndingPopupVisibilityChoosesTheFullPopup() throws Exception {
        startSdk();
        // With no setEndingType call, this flag alone makes EndingAdShow open the full dialog.
        sdk.setFullEndingPopupVisibility(true);

        sdk.EndingAdShow();

        shownWithImage(FullEndingPopupDialog.class);
    }
}
