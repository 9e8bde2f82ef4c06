package com.dorreno.crocodile;

import android.graphics.Bitmap;
import android.graphics.Canvas;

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
    static int width = 1080;
    static int height = 1920;
    static final List<Bitmap> frames = new ArrayList<>();

    private Bitmap bitmap;

    /** Sets the size of the surface the host hands on, and forgets the frames drawn so far. */
    static void reset(int surfaceWidth, int surfaceHeight) {
        width = surfaceWidth;
        height = surfaceHeight;
        frames.clear();
    }

    static Bitmap last() {
        return frames.get(frames.size() - 1);
    }

    @Implementation
    protected Canvas lockCanvas() {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new Canvas(bitmap);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        frames.add(bitmap);
    }
}
