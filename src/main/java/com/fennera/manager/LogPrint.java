/*
 * Gates debug and error logging behind a static switch, which stays off until setLogPrint(true);
 * the one-argument d and e log under the fixed TAG.
 */
package com.fennera.manager;

import android.util.Log;

// 켜져 있을 때만 android.util.Log 로 출력
public class LogPrint {
    private static final String TAG = "FenneraSDK";
    private static boolean mIsLogPrint = false;

    public static void setLogPrint(boolean on) {
        mIsLogPrint = on;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf prints a null message as the text null.
        if (mIsLogPrint)
            Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg, Exception e) {
        if (mIsLogPrint)
            Log.e(TAG, msg, e);
    }
}
