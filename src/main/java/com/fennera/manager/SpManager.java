package com.fennera.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennera.sdk.Key;

/**
 * Stores the SDK's settings in the host app's preferences file, which is named after the host
 * package. The named forms take that package name from their caller, so a value they write is the
 * one the plain forms read.
 */
public class SpManager {

    private static SharedPreferences prefs(Context ctx, String name) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs(Context ctx) {
        return prefs(ctx, ctx.getPackageName());
    }

    public static String getString(Context ctx, String key) {
        return prefs(ctx).getString(key, "");
    }

    public static void setString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context ctx, String key) {
        return prefs(ctx).getBoolean(key, false);
    }

    public static void setBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    public static void setBoolean(Context ctx, String name, String key, boolean value) {
        prefs(ctx, name).edit().putBoolean(key, value).apply();
    }

    // 팝업의 dim 값: 저장된 값이 없으면 음수
    public static float getFloat(Context ctx) {
        return prefs(ctx).getFloat(Key.ENDING_POPPUP_DIM_ALPHA, -1f);
    }

    public static void setFloat(Context ctx, String name, float value) {
        prefs(ctx, name).edit().putFloat(Key.ENDING_POPPUP_DIM_ALPHA, value).apply();
    }
}
