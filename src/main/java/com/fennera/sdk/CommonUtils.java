/*
 * Package-private helpers for the SDK classes: the adid and package parameters that every request
 * carries, manifest meta-data lookup, fetching the advertising ID off the main thread, completing
 * protocol-relative URLs, and digit grouping for prices. getAdId stores the ID in preferences
 * before it calls back, so getDefaultParams called after the callback already sees the ID.
 */
package com.fennera.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fennera.manager.LogPrint;
import com.fennera.manager.SpManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

class CommonUtils {

    interface OnCallbackAdidListener {
        void onCallbackADID(String adid);
    }

    // 모든 요청에 공통으로 들어가는 파라미터(광고 아이디, 자식앱 패키지명)
    static Map<String, String> getDefaultParams(Context ctx) {
        Map<String, String> params = new HashMap<>();
        // Both values come from preferences and are empty strings until they are stored.
        params.put("adid", SpManager.getString(ctx, Key.ADID));
        params.put("package", SpManager.getString(ctx, Key.CHILD_PACKAGE_NAME));
        return params;
    }

    // 자식앱 manifest의 meta-data 값, 없으면 ""
    static String getMetaData(Context ctx, String name) {
        try {
            Bundle metaData = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A meta-data value of any type is turned into text, so an integer value comes back as
            // its digits.
            Object value = metaData == null ? null : metaData.get(name);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // 광고 아이디는 메인 스레드 밖에서 읽어 저장한 뒤 메인 스레드로 알려줌
    static void getAdId(final Context ctx, final OnCallbackAdidListener listener) {
        // Each call starts a new thread, because AdvertisingIdClient blocks and may not be called
        // on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the lookup fails, the listener still fires with this empty string and the ID
                // already stored stays unchanged.
                String adid = "";
                try {
                    adid = AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId();
                    SpManager.setString(ctx, Key.ADID, adid);
                } catch (Exception e) {
                    LogPrint.e("getAdId() Exception!", e);
                }
                final String result = adid;
                // The result is posted to the main looper, so the listener may touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCallbackADID(result);
                    }
                });
            }
        }).start();
    }

    // "//host/..." 처럼 프로토콜이 빠진 주소에 "http:"를 붙임
    static String urlProtocolCheck(String url) {
        // A value starting with two slashes gets the http: scheme in front; a value that already
        // has a scheme is returned unchanged.
        return url.startsWith("//") ? "http:" + url : url;
    }

    // "12000" => "12,000"
    static String getCommaNumeric(String price) {
        try {
            // Example: " 12000 " is trimmed to 12000 and formatted as 12,000 with the default
            // locale's grouping; input that does not parse as a whole number, such as 12.5 or an
            // empty string, is returned unchanged.
            return new DecimalFormat("#,###").format(Long.parseLong(price.trim()));
        } catch (NumberFormatException e) {
            return price;
        }
    }
}
