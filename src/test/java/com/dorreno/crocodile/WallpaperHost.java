/*
 * Runs as a JUnit method only to produce images, with no assertions. The surface system property
 * gives the size, 1080x1920 by default, and HostSurface supplies the engine and collects what it
 * posts. Timing comes only from the main looper: one second after the engine becomes visible, a
 * single touch is sent, and five more seconds let the delayed frames run. The frames are then
 * written out in posting order, so the PNG names follow the drawing sequence.
 */
package com.dorreno.crocodile;

import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (not one of the tests): plays the wallpaper host's part in
 * Robolectric and no more. It creates the service as Android does, asks it for an engine, hands the
 * engine a surface of the size -Dsurface=WIDTHxHEIGHT names, makes it visible, touches the
 * crocodile, lets the attack run and writes every frame the engine drew to target/frames/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class WallpaperHost {

    @Test
    public void run() throws IOException {
        // A value without an "x" yields one element, and size[1] then throws; both parts must be
        // plain ints.
        String[] size = System.getProperty("surface", "1080x1920").split("x");
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        WallpaperService.Engine engine = HostSurface.attach(
                Robolectric.setupService(CrocodileLiveWallpaperService.class), width, height);
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Touches at 0.75 of the width and 0.67 of the height, for example (810, 1286.4) on
        // 1080x1920.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width * 0.75f, height * 0.67f, 0));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        File dir = new File("target/frames");
        dir.mkdirs();
        for (int i = 0; i < HostSurface.frames.size(); i++) {
            // Names start at 01 and follow posting order, overwriting files with the same names;
            // try-with-resources closes each stream even if compress throws.
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.png", i + 1)))) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                HostSurface.frames.get(i).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("Wrote " + HostSurface.frames.size() + " frames of " + width + "x" + height + " to " + dir);
    }
}
