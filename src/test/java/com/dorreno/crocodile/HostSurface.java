/*
 * Shadows the internal BaseSurfaceHolder so an engine can lock and post canvases under
 * Robolectric. attach records the size and clears frames before playing the host's surface calls.
 * Each lockCanvas then creates a new bitmap of that size, and unlockCanvasAndPost appends it, so
 * frames lists every posted frame in order. The size and frame list are static and shared by all
 * instances, so each test must call attach before drawing.
 */
package com.dorreno.crocodile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-side stand-in for the surface that the wallpaper host hands an engine. Robolectric has no
 * wallpaper host, so an engine's surface holder would give no canvas. This shadow gives a canvas
 * over a bitmap of the chosen size, and keeps every frame the engine posts, in order.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class HostSurface {
    /**
     * Any lockCanvas made before attach sets a size uses these values.
     */
    static int width = 1080;
    static int height = 1920;
    static final List<Bitmap> frames = new ArrayList<>();

    /**
     * The bitmap from the latest lockCanvas; the post saves this field and not its argument, so
     * every post must follow a lock.
     */
    private Bitmap bitmap;

    /**
     * Does the host's part up to showing the wallpaper: asks the service for an engine and hands
     * the engine a surface of this size. The frames drawn so far are forgotten.
     */
    static WallpaperService.Engine attach(WallpaperService service, int surfaceWidth, int surfaceHeight) {
        width = surfaceWidth;
        height = surfaceHeight;
        frames.clear();
        WallpaperService.Engine engine = service.onCreateEngine();
        // Surface created, then changed, in the host's order, so the engine knows its size before
        // it is made visible.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height);
        return engine;
    }

    static Bitmap last() {
        // Throws IndexOutOfBoundsException when no frame has been posted.
        return frames.get(frames.size() - 1);
    }

    @Implementation
    protected Canvas lockCanvas() {
        // A new bitmap for every lock, so frames already kept are never drawn over.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new Canvas(bitmap);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        frames.add(bitmap);
    }
}
