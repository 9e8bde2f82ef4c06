/*
 * Checks the settings path from start to finish: the manifest exposes the service behind
 * BIND_WALLPAPER and names CrocodileSettings as its settings activity, opening the screen stores
 * its XML defaults in the default shared preferences, and changes made through the screen reach an
 * engine that is already running. The engine is attached and drawn first, with nothing stored, so
 * the centre pixel is not red yet.
 */
package com.dorreno.crocodile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class CrocodileSettingsTest {

    @Test
    @SuppressWarnings("deprecation")
    public void screenStoresWhatTheServiceReadsAndReachesARunningEngine() throws Exception {
        WallpaperService.Engine engine = HostSurface.attach(
                Robolectric.setupService(CrocodileLiveWallpaperService.class), 720, 1600);
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotEquals(Color.RED, HostSurface.last().getPixel(360, 800));

        // Creating the activity inflates the screen, which stores each preference's default value;
        // the reads below depend on that.
        CrocodileSettings settings = Robolectric.setupActivity(CrocodileSettings.class);
        // The wallpaper picker finds the service and its settings screen through the manifest.
        ResolveInfo wallpaper = settings.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        assertEquals(Manifest.permission.BIND_WALLPAPER, wallpaper.serviceInfo.permission);
        assertEquals(CrocodileSettings.class.getName(), new WallpaperInfo(settings, wallpaper).getSettingsActivity());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // speed, ccolor and scolor come back as ints through IntListPreference, while csize stays
        // a string.
        assertEquals(90, prefs.getInt("speed", 0));
        assertEquals(Color.YELLOW, prefs.getInt("ccolor", 0));
        assertEquals(Color.RED, prefs.getInt("scolor", 0));
        assertEquals("1", prefs.getString("csize", null));
        assertFalse(prefs.getBoolean("sound", true));
        assertTrue(prefs.getBoolean("num", false) && prefs.getBoolean("date", false));

        ((ListPreference) settings.findPreference("speed")).setValue("50");
        assertEquals(50, prefs.getInt("speed", 0));
        assertEquals("50", ((ListPreference) settings.findPreference("speed")).getValue());
        ((CheckBoxPreference) settings.findPreference("showclock")).setChecked(true);
        assertTrue(prefs.getBoolean("showclock", false));

        // The next frame, drawn for a touch, shows the clock: its second hand starts at the centre.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 1120, 0));
        // A touch draws a frame at once, and that frame already reflects showclock and the default
        // red scolor, so no tick is needed.
        assertEquals(Color.RED, HostSurface.last().getPixel(360, 800));
    }
}
