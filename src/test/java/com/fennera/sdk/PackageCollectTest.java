/*
 * Installs one app with a launcher entry, starts the SDK and checks the upload of launcher apps:
 * sent to the MSDKAppPackageGather path, carrying the media code and a JSON list that maps each
 * package to its first-install day as yyyyMMdd. A second sendPackageCollent on the same day sends
 * nothing new, even after the main looper is run 11 seconds ahead.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.fennera.standin.AdServer;
import com.fennera.standin.HostStandIn;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.junit.Test;

public class PackageCollectTest extends SdkTestBase {

    @Test
    public void launcherAppsAreSentOnceADay() throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // The install time is local midnight of a day, so its yyyyMMdd form does not depend on the
        // time zone.
        notes.firstInstallTime = LocalDate.of(2024, 1, 5).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        shadowOf(activity.getPackageManager()).installPackage(notes);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = notes.packageName;
        launcher.activityInfo.name = "com.example.notes.Main";
        // Only packages that resolve for the MAIN/LAUNCHER intent are expected in the upload, and
        // this entry makes the notes package one of them.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        // Cleared before startSdk, so the first entry is this run's upload.
        AdServer.GATHERED.clear();

        startSdk();
        HostStandIn.waitUntil(() -> !AdServer.GATHERED.isEmpty());

        // sent over HTTPS
        assertTrue(AdServer.REQUESTS.contains("https:/servlet/MSDKAppPackageGather"));
        assertEquals("M1001", AdServer.GATHERED.get(0).get("media_id"));
        JSONArray apps = new JSONArray(AdServer.GATHERED.get(0).get("pkg"));
        assertEquals(1, apps.length());
        assertEquals("20240105", apps.getJSONObject(0).getString("com.example.notes"));

        sdk.sendPackageCollent();
        // Runs the main looper 11 seconds ahead, then sleeps and drains it again, so work posted
        // from background threads also runs before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AdServer.GATHERED.size());
    }
}
