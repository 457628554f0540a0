/*
 * Builds RectBannerView in each form, with no type, with a type string and from an XML attribute,
 * inside the test activity. Each test waits for the ad image before it checks the layout height,
 * the landing URL opened on click and the product-ad text. show() clears the events after each
 * banner, so the next banner must report its own load result.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.manager.SpManager;
import com.fennera.standin.HostStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BannerTest extends SdkTestBase {

    /** Shows the banner in the activity and waits until its ad image has loaded. */
    private RectBannerView show(RectBannerView banner) {
        activity.addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        HostStandIn.waitUntil(() -> {
            ImageView img = banner.findViewById(R.id.t_img);
            return img != null && img.getDrawable() != null;
        });
        // The banner's own load result must arrive before the events are cleared below, so the
        // next show() waits for a fresh 'banner true '.
        waitFor("banner true ");
        events.clear();
        return banner;
    }

    private RectBannerView fromXml(String adType) {
        // Builds the attribute set that layout inflation would pass, so the adType attribute path
        // is covered.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adType, adType).build();
        return new RectBannerView(activity, attrs);
    }

    @Test
    public void eachBannerTypeShowsAnImageAdThatOpensItsLandingPage() throws Exception {
        startSdk();

        show(new RectBannerView(activity));
        show(new RectBannerView(activity, "BANNER_320x100"));
        RectBannerView banner = show(fromXml("BANNER_300x250"));
        // The 300x250 type sets its first child's height to the rect_banner_height_250 dimension.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.rect_banner_height_250), banner.getChildAt(0).getLayoutParams().height);

        banner.getChildAt(0).performClick();
        assertEquals(landing("http://www.adhost.example", "/servlet/adClick?ad=101"), lastStartedUrl());
    }

    @Test
    public void eachBannerTypeShowsAProductAd() throws Exception {
        startSdk();
        // The banner slot value is changed to S_SHOP before the banners below are created, so each
        // of them loads the product ad.
        SpManager.setString(activity, Key.FENNERA_MEDIA_BANNER_S_VALUE, "S_SHOP");

        for (RectBannerView banner : new RectBannerView[]{fromXml("BANNER_320x50"), fromXml("BANNER_320x100"), new RectBannerView(activity, "BANNER_300x250")}) {
            show(banner);
            assertEquals("Wool coat", ((TextView) banner.findViewById(R.id.t_title)).getText().toString());
            // The price is expected with comma grouping and the won suffix.
            assertEquals("129,000원", ((TextView) banner.findViewById(R.id.t_price)).getText().toString());
            assertNotNull(banner.findViewById(R.id.mark_img));
        }
    }
}
