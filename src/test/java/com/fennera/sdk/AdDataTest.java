/*
 * Checks that native ad data requested through onConnectFenneraAdData returns the requested count
 * with landing URLs, that image paths without a scheme are given one, and that a second JSON type
 * is served from its own slot.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AdDataTest extends SdkTestBase {

    @Test
    public void nativeAdDataComesWithLandingUrls() throws Exception {
        startSdk();

        // Asks for 2 ads, so both the length field and the data array must show 2.
        sdk.onConnectFenneraAdData(activity, 2, Key.FENNERA_JSON_DATA);
        waitFor("ad true ");

        JSONObject client = adData.getJSONArray("client").getJSONObject(0);
        JSONArray ads = client.getJSONArray("data");
        assertEquals(2, client.getInt("length"));
        assertEquals(2, ads.length());
        assertEquals(landing("http://www.adhost.example", "/servlet/adClick?ad=101"), ads.getJSONObject(0).getString("purl"));
        assertEquals(landing("http://www.adhost.example", "/servlet/adClick?ad=102"), ads.getJSONObject(1).getString("purl"));
        // image paths without protocol get one
        assertTrue(ads.getJSONObject(1).getString("img").startsWith("http://img.sdk-vendor.example/"));

        // each JSON type asks its own slot
        events.clear();
        sdk.onConnectFenneraAdData(activity, 5, Key.FENNERA_JSON_DATA2);
        waitFor("ad true ");
        assertEquals("P201", adData.getJSONArray("client").getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("pcode"));
    }
}
