/*
 * Static helpers that check network state and convert between dp and px using the display density.
 */
package com.fennera.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    @SuppressWarnings("deprecation")
    public static boolean isConnectNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int convertDpToPx(Context ctx, float dp) {
        // Rounds to the nearest pixel: at density 2.75, 10 dp gives 27.5, which rounds to 28 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static int convertpxTodp(Context ctx, float px) {
        return Math.round(px / ctx.getResources().getDisplayMetrics().density);
    }
}
