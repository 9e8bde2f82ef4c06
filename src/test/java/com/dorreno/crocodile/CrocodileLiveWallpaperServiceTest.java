/*
 * Runs CrocodileLiveWallpaperService the way a wallpaper host would, under Robolectric, and checks
 * the drawn frames pixel by pixel. Each test stores preferences, then calls start or show to
 * create the service and attach an engine to a HostSurface. It then sends touches and calls tick,
 * which advances the main looper so the engine's delayed redraws run. Posted frames collect in
 * HostSurface.frames, which tests clear so that they count only what follows. Colours are compared
 * through near, which allows up to 39 per channel so that JPEG and scaling differences do not fail
 * a check.
 */
package com.dorreno.crocodile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class CrocodileLiveWallpaperServiceTest {
    /** The placeholder frames' background; frame 1's shape is red. */
    private static final int BACKGROUND = Color.rgb(30, 42, 56);

    /**
     * Read from the Robolectric application before the service exists, so values stored here are
     * in place when the engine first reads them.
     */
    private SharedPreferences prefs;
    /**
     * Set by start; tests read its mediaPlayer field directly, so it must be the instance whose
     * engine is being driven.
     */
    private CrocodileLiveWallpaperService service;
    private WallpaperService.Engine engine;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Gives the roar resource a 600 ms duration and no preparation delay, so a started roar
        // finishes well within the 1000 ms that the sound tests advance.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.dorreno.crocodile/" + R.raw.roar),
                new ShadowMediaPlayer.MediaInfo(600, 0));
    }

    /** Creates the service and its engine as the host does and hands the engine its surface. */
    private void start(int width, int height) {
        // setupService runs the service's onCreate before any engine is requested, the same order
        // the platform uses.
        service = Robolectric.setupService(CrocodileLiveWallpaperService.class);
        engine = HostSurface.attach(service, width, height);
    }

    private Bitmap show(int width, int height) {
        start(width, height);
        // The first frame is drawn as soon as the engine becomes visible, so last() returns it
        // without any tick.
        engine.onVisibilityChanged(true);
        return HostSurface.last();
    }

    private void touch(float x, float y) {
        // Only ACTION_DOWN is sent and no UP follows, so the engine has to react to the down event
        // alone.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private static void tick(long ms) {
        // Moves the looper clock forward by ms and runs every message due by then, which is how
        // the engine's delayed frame posts fire.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void assertColor(String where, int expected, int actual) {
        // Prints both colours in hex on failure, because near reports only a boolean.
        assertTrue(where + ": expected " + Integer.toHexString(expected) + " but was "
                + Integer.toHexString(actual), near(expected, actual));
    }

    /** The colour of the shape in the asset port/n.jpg. */
    private int frameColor(int n) throws IOException {
        // Samples (84, 134), inside the shape, so each asset's colour can be compared with the
        // surface pixel at the touch point.
        return BitmapFactory.decodeStream(service.getAssets().open("port/" + n + ".jpg")).getPixel(84, 134);
    }

    @Test
    public void visibleEngineDrawsFrameOneCoveringTheSurface() {
        // width, height, then a point just inside and one just outside the shape's left edge,
        // and the same for its top edge: wider, taller and exact in portrait, then in landscape.
        int[][] cases = {
            {360, 800, 200, 160, 530, 250, 468, 428},
            {720, 1000, 380, 340, 700, 500, 592, 552},
            {300, 500, 165, 135, 320, 200, 295, 265},
            {800, 600, 420, 380, 400, 600, 359, 319},
            {1000, 400, 520, 480, 300, 700, 257, 217},
            {640, 360, 340, 300, 240, 450, 223, 183},
        };
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Reads AssetManager's private mNumRefs reflectively before any show; it has to be the
        // same after every show, so drawing must not leave asset streams open.
        int openAssets = ReflectionHelpers.getField(assets, "mNumRefs");
        for (int[] c : cases) {
            // Each case builds a fresh service and engine, so every size is tested on the first
            // frame drawn.
            Bitmap frame = show(c[0], c[1]);
            assertEquals("assets left open", openAssets, (int) ReflectionHelpers.getField(assets, "mNumRefs"));
            String size = c[0] + "x" + c[1];
            // At height c[4], x values c[2] and c[3] fall on either side of the left edge; for
            // 360x800, x 200 is red and x 160 is background at y 530.
            assertColor(size + " left inside", Color.RED, frame.getPixel(c[2], c[4]));
            assertColor(size + " left outside", BACKGROUND, frame.getPixel(c[3], c[4]));
            // At x c[5], heights c[6] and c[7] fall on either side of the top edge; for 360x800 at
            // x 250, y 468 is red and y 428 is background.
            assertColor(size + " top inside", Color.RED, frame.getPixel(c[5], c[6]));
            assertColor(size + " top outside", BACKGROUND, frame.getPixel(c[5], c[7]));
        }
    }

    @Test
    public void touchOnTheCrocodilePlaysFramesOneToSeventeenOneATick() throws IOException {
        // A speed of 50 spaces the attack frames 50 ms apart, as the 49 ms and 1 ms ticks below
        // confirm.
        prefs.edit().putInt("speed", 50).commit();
        show(360, 800);
        // Lets the frames drawn on showing finish before the list is cleared, so only frames
        // caused by the touch are counted.
        tick(100);
        HostSurface.frames.clear();
        touch(300, 560);
        assertEquals(1, HostSurface.frames.size());
        // No frame arrives at 49 ms and one arrives at 50 ms, so the frame drawn on touch counts
        // as time zero.
        tick(49);
        assertEquals(1, HostSurface.frames.size());
        tick(1);
        assertEquals(2, HostSurface.frames.size());
        // The remaining 15 frames need 750 ms; the count still stops at 17 after 2000 ms, so with
        // these preferences nothing is drawn once the attack ends.
        tick(2000);
        assertEquals(17, HostSurface.frames.size());
        // Frame n has to match asset n at the touch point, which shows the frames were drawn in
        // order from 1 to 17.
        for (int n = 1; n <= 17; n++) {
            assertColor("frame " + n, frameColor(n), HostSurface.frames.get(n - 1).getPixel(300, 560));
        }
        // The attack has ended: a new touch starts another from frame 1.
        touch(300, 560);
        assertEquals(18, HostSurface.frames.size());
        assertColor("new attack", frameColor(1), HostSurface.last().getPixel(300, 560));
    }

    @Test
    public void touchBeforeAnyFrameOutsideTheAreaOrDuringAnAttackDoesNothing() {
        start(360, 800);
        // No frame has been drawn yet, so this touch starts nothing.
        touch(300, 560);
        assertEquals(0, HostSurface.frames.size());
        engine.onVisibilityChanged(true);
        tick(100);
        HostSurface.frames.clear();
        // These points lie left of, above and below (300, 560) and fall outside the touch area;
        // none of them starts an attack.
        touch(150, 560);
        touch(300, 410);
        touch(300, 660);
        tick(100);
        assertEquals(0, HostSurface.frames.size());
        touch(300, 560);
        // With no speed stored, frames 1 to 4 are all drawn within 30 ms of the touch.
        tick(30);
        assertEquals(4, HostSurface.frames.size());
        // A touch during an attack is ignored, so the count stays at 4.
        touch(300, 560);
        assertEquals(4, HostSurface.frames.size());
        // The attack still ends at frame 17, so the ignored touch did not restart it.
        tick(1000);
        assertEquals(17, HostSurface.frames.size());
    }

    @Test
    public void roarPlaysOnceAnAttackAfterFrameFour() {
        prefs.edit().putBoolean("sound", true).commit();
        show(360, 800);
        touch(300, 560);
        // After 20 ms frame 4 has not been drawn, and no player exists yet.
        tick(20);
        assertNull(service.mediaPlayer);
        // By 30 ms frame 4 has been drawn and the roar has started.
        tick(10);
        MediaPlayer roar = service.mediaPlayer;
        assertNotNull(roar);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(roar).getState());
        // The 600 ms clip has ended and the player is in END, yet mediaPlayer still refers to it,
        // so the attack created only one player.
        tick(1000);
        assertSame(roar, service.mediaPlayer);
        assertEquals("released once played", ShadowMediaPlayer.State.END, shadowOf(roar).getState());
    }

    @Test
    public void noRoarWithSoundOff() {
        show(360, 800);
        touch(300, 560);
        tick(1000);
        // More than 17 frames means the whole attack ran, yet with sound unset no player was ever
        // made.
        assertTrue(HostSurface.frames.size() > 17);
        assertNull(service.mediaPlayer);
    }

    /** The pixel at this fraction of the width from the dial's centre, where a hand at second s points. */
    private static int dial(Bitmap frame, double s, double radius, int dx, int dy) {
        // Turns second s into radians clockwise from 12 o'clock, and radius scales the shorter
        // side. Sin gives x and minus cos gives y because y grows downward: on 720x1600, s 15 at
        // radius 0.45 lands 324 px right of the centre, at (684, 800).
        double angle = Math.PI * 2 * s / 60;
        double r = radius * Math.min(frame.getWidth(), frame.getHeight());
        return frame.getPixel((int) Math.round(frame.getWidth() / 2.0 + Math.sin(angle) * r) + dx,
                (int) Math.round(frame.getHeight() / 2.0 - Math.cos(angle) * r) + dy);
    }

    /** Whether the second hand lies at this radius: it was drawn this second or the one before. */
    private static boolean secondHandAt(Bitmap frame, double radius) {
        // Checks both this second and the one before, which covers a frame drawn just before the
        // second changed; at second 0, s of -1 gives the same angle as 59.
        long now = System.currentTimeMillis() / 1000 % 60;
        for (long s = now - 1; s <= now; s++) {
            // Searches the 3x3 block around each point to allow for rounding of the computed
            // position.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (near(Color.BLUE, dial(frame, s, radius, dx, dy))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean near(int expected, int actual) {
        // Compares each channel separately and ignores alpha.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    private static int count(Bitmap frame, int color) {
        // getPixels fills a row-major array of width times height ints in one call.
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int n = 0;
        for (int pixel : pixels) {
            n += near(color, pixel) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void clockIsDrawnOverThePictureAndRedrawnEveryTick() {
        // Half an hour from UTC, so a minute hand set by UTC points the opposite way
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // The 12 o'clock tick, where no hand can be at the time of drawing
        assertColor("no clock", BACKGROUND, dial(show(720, 1600), 0, 0.45, 0, 0));

        // Blue second hand, ccolor left unset (the yellow checks below show that unset means
        // yellow), and no numerals or date, so the yellow count that follows is a baseline.
        prefs.edit().putBoolean("showclock", true).putInt("scolor", Color.BLUE)
                .putBoolean("num", false).putBoolean("date", false).commit();
        // Ten ms is enough for at least one redraw that picks up the new preferences.
        tick(10);
        Bitmap frame = HostSurface.last();
        long s = System.currentTimeMillis() / 1000 % 60;
        // Samples the 12 o'clock tick while the second hand is in the lower half (seconds 15 to
        // 44) and the 6 o'clock tick otherwise, so the hand is never on the sample.
        assertColor("tick", Color.YELLOW, dial(frame, s >= 15 && s < 45 ? 0 : 30, 0.45, 0, 0));
        assertTrue("second hand", secondHandAt(frame, 0.3));
        // Calendar uses the Kolkata default set above, so this is the local minute.
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        int hand = dial(frame, minute, 0.3, 0, 0);
        // The minute point may be yellow, or blue where the second hand crosses it, or the hand
        // may still show the previous minute if the minute changed after drawing.
        assertTrue("minute hand", near(Color.YELLOW, hand) || near(Color.BLUE, hand)
                || near(Color.YELLOW, dial(frame, minute - 1, 0.3, 0, 0)));
        int bare = count(frame, Color.YELLOW);

        int drawn = HostSurface.frames.size();
        // Exactly one new frame in 10 ms; numerals have to add more than 2000 yellow pixels to the
        // baseline.
        prefs.edit().putBoolean("num", true).commit();
        tick(10);
        assertEquals(drawn + 1, HostSurface.frames.size());
        assertTrue("numerals", count(HostSurface.last(), Color.YELLOW) > bare + 2000);
        // The date alone has to add more than 1000 yellow pixels.
        prefs.edit().putBoolean("num", false).putBoolean("date", true).commit();
        tick(10);
        assertTrue("date", count(HostSurface.last(), Color.YELLOW) > bare + 1000);

        // csize is stored as a string; at "2" the second hand must still reach radius 0.2 but no
        // longer 0.3.
        prefs.edit().putString("csize", "2").commit();
        tick(10);
        assertTrue("half size", secondHandAt(HostSurface.last(), 0.2) && !secondHandAt(HostSurface.last(), 0.3));
        // Passing null makes the default zone fall back to the system zone for later tests.
        TimeZone.setDefault(null);
    }

    @Test
    public void hiddenOrWithoutSurfaceItStopsAndVisibleAgainItDrawsAtOnce() {
        prefs.edit().putBoolean("showclock", true).putBoolean("sound", true).commit();
        show(360, 800);
        // With the clock on, frames keep being posted while the wallpaper is visible.
        tick(50);
        engine.onVisibilityChanged(false);
        int drawn = HostSurface.frames.size();
        // While hidden, 100 ms brings no new frame.
        tick(100);
        assertEquals(drawn, HostSurface.frames.size());

        engine.onVisibilityChanged(true);
        // One frame is drawn at once on becoming visible, before any tick.
        assertEquals(drawn + 1, HostSurface.frames.size());
        tick(100);
        // More than five frames in 100 ms shows the redraw loop started again.
        assertTrue(HostSurface.frames.size() > drawn + 5);

        // Losing the surface also stops drawing, even though the engine was last made visible.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        drawn = HostSurface.frames.size();
        tick(100);
        assertEquals(drawn, HostSurface.frames.size());

        // A touch plus 100 ms passes frame 4, so a roar player exists for onDestroy to release.
        engine.onVisibilityChanged(true);
        touch(300, 560);
        tick(100);
        MediaPlayer roar = service.mediaPlayer;
        engine.onDestroy();
        // Destroying the engine has to leave the roar player released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(roar).getState());
    }
}
