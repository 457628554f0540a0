// The example host app, run under Robolectric against the stand-in ad server:
//     mvn -B test -Dtest=ExampleRun
// It prints what each SDK callback and screen delivered.
package com.fennera.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.manager.SpManager;
import com.fennera.sdk.FenneraSDK;
import com.fennera.sdk.Key;
import com.fennera.sdk.R;
import com.fennera.sdk.RectBannerView;
import com.fennera.sdk.callback.iFenneraAdCallback;
import com.fennera.sdk.callback.iFenneraBannerCallback;
import com.fennera.sdk.callback.iFenneraEndingPopupCallback;
import com.fennera.sdk.callback.iFenneraInterstitialAdCallback;
import com.fennera.standin.AdServer;
import com.fennera.standin.HostStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs as a single Robolectric test: run() drives the SDK step by step and, between steps, waits
 * for the lines that the activity's callbacks record through say(), so the printed log follows the
 * order of the steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /** The host app's activity: starts the SDK with its four callbacks and shows a banner. */
    public static class ExampleActivity extends Activity implements iFenneraAdCallback {
        FenneraSDK sdk;
        RectBannerView banner;
        /**
         * Callbacks add lines here while waitToHear reads them from its polling condition; the
         * copy-on-write list allows those reads alongside the appends without locking.
         */
        final List<String> said = new CopyOnWriteArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sdk = FenneraSDK.get(this);
            // Turns the intro popup on, so run() must wait for it and close it before anything
            // else.
            sdk.setIntroPopupVisibility(true);
            sdk.setIFenneraAdCallback(this);
            sdk.setIFenneraBannerAdCallback(new iFenneraBannerCallback() {
                public void onLoadedAdInfo(boolean ok, String message) {
                    say("banner loaded: " + ok + " " + message);
                }
            });
            sdk.setIFenneraEndingAdCallback(new iFenneraEndingPopupCallback() {
                public void onLoadedAdInfo(boolean ok, String message) {
                    say("ending popup loaded: " + ok + " " + message);
                }

                public void onClickEvent(Key.ENDING_KEYCODE keyCode) {
                    say("ending popup event: " + keyCode);
                }
            });
            sdk.setInterstitialAdCallback(new iFenneraInterstitialAdCallback() {
                public void onLoadedAdInfo(boolean ok, String message) {
                    say("interstitial loaded: " + ok + " " + message);
                }

                public void onClickEvent(Key.INTERSTITIAL_KEYCODE keyCode) {
                    say("interstitial event: " + keyCode);
                }
            });

            LinearLayout content = new LinearLayout(this);
            // The banner type is given as a string; run() waits for this banner's image only after
            // the intro popup is closed.
            banner = new RectBannerView(this, "BANNER_320x100");
            content.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setContentView(content);
        }

        @Override
        public void onLoadedFenneraAdData(boolean ok, JSONObject data, String message) {
            // A failed load arrives with null data, so only the message is printed.
            if (data == null) {
                say("native ad data: not loaded, " + message);
                return;
            }
            // Reads the shape client[0].data[] and prints each entry's pnm and purl fields; with
            // the count of 3 asked in run(), the line recorded is 'native ad data: 3 ads', which
            // waitToHear expects.
            JSONArray ads = data.optJSONArray("client").optJSONObject(0).optJSONArray("data");
            say("native ad data: " + ads.length() + " ads");
            for (int i = 0; i < ads.length(); i++)
                say("  " + ads.optJSONObject(i).optString("pnm") + " -> " + ads.optJSONObject(i).optString("purl"));
        }

        /**
         * Prints with an [example] prefix but records the bare line, so waitToHear must match
         * without the prefix; an empty message leaves a trailing space, as in 'ending popup
         * loaded: true '.
         */
        void say(String line) {
            System.out.println("[example] " + line);
            said.add(line);
        }
    }

    /**
     * Set once in run() and read by popup() and waitToHear().
     */
    private ExampleActivity app;

    /** Waits for a new popup showing an ad title, and prints what it shows. */
    private Dialog popup(String name, Dialog previous) {
        // A popup counts only when it is a different Dialog object from previous and its t_title
        // already has text; passing the last popup keeps the wait from matching one that is still
        // the latest dialog after being closed.
        HostStandIn.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView title = d == null ? null : d.findViewById(R.id.t_title);
            return d != previous && d.isShowing() && title != null && title.length() > 0;
        });
        // Re-reads the latest dialog, which the wait has just matched.
        Dialog d = ShadowDialog.getLatestDialog();
        app.say(name + " shows: " + ((TextView) d.findViewById(R.id.t_title)).getText());
        return d;
    }

    /**
     * Matches only the exact recorded text; a line recorded earlier, such as 'ending popup event:
     * CLOSE', satisfies a later wait for the same text at once.
     */
    private void waitToHear(String line) {
        HostStandIn.waitUntil(() -> app.said.contains(line));
    }

    @Test
    public void run() throws Exception {
        // The server and the media code are set up before the activity is built, so they are
        // already in place when onCreate creates the SDK and the banner.
        AdServer.start();
        HostStandIn.declareMediaCode(RuntimeEnvironment.getApplication(), "M1001");
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        HostStandIn.loadAuidPage(app.sdk);
        // SpManager returns an empty string for any of these three values that has not been stored
        // yet.
        app.say("started: AUID " + SpManager.getString(app, Key.AUID) + ", advertising ID " + SpManager.getString(app, Key.ADID)
                + ", ending slot " + SpManager.getString(app, Key.FENNERA_MEDIA_ENDING_S_VALUE));

        // A null previous dialog lets any showing dialog with a title match; the intro popup
        // closes through closeBtn.
        Dialog intro = popup("intro popup", null);
        intro.findViewById(R.id.closeBtn).performClick();

        // The banner counts as loaded once its t_img holds a drawable; the size printed is
        // whatever layout has given that view.
        HostStandIn.waitUntil(() -> {
            ImageView img = app.banner.findViewById(R.id.t_img);
            return img != null && img.getDrawable() != null;
        });
        app.say("banner shows its ad image: " + app.banner.findViewById(R.id.t_img).getWidth() + "x"
                + app.banner.findViewById(R.id.t_img).getHeight() + " px");

        // Asks for 3 ads of the first JSON type; the result arrives in onLoadedFenneraAdData.
        app.sdk.onConnectFenneraAdData(app, 3, Key.FENNERA_JSON_DATA);
        waitToHear("native ad data: 3 ads");

        // The ending popup is loaded before it is shown; the awaited text ends in a space because
        // a successful load reports an empty message.
        app.sdk.EndingAdLoad();
        waitToHear("ending popup loaded: true ");
        app.sdk.EndingAdShow();
        // Passing intro makes the wait skip the intro dialog, which is closed but may still be the
        // latest one.
        Dialog ending = popup("ending popup", intro);
        ending.findViewById(R.id.okBtn).performClick();
        waitToHear("ending popup event: CLOSE");

        // With type FULL, EndingAdShow opens a different dialog, whose close control is btn_layout
        // instead of okBtn.
        app.sdk.setEndingType(Key.ENDING_TYPE.FULL);
        app.sdk.EndingAdShow();
        Dialog fullEnding = popup("full ending popup", ending);
        fullEnding.findViewById(R.id.btn_layout).performClick();
        waitToHear("ending popup event: CLOSE");

        app.sdk.InterstitialLoad();
        waitToHear("interstitial loaded: true ");
        app.sdk.InterstitialShow();
        popup("interstitial", fullEnding).findViewById(R.id.btn_layout).performClick();
        waitToHear("interstitial event: CLOSE");

        // The uploaded list of installed apps is checked only after the ad steps; the first
        // gathered entry is printed.
        HostStandIn.waitUntil(() -> !AdServer.GATHERED.isEmpty());
        app.say("installed apps sent: " + AdServer.GATHERED.get(0));

        // Clearing the active network makes the next InterstitialLoad report false with the
        // message noConnectNetwork.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sdk.InterstitialLoad();
        waitToHear("interstitial loaded: false noConnectNetwork");
        app.sdk.onDestroy();
    }
}
