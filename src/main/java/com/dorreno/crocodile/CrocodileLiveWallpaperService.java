/*
 * Runs an Android live wallpaper that paints a full-screen background frame from the app's assets
 * and, when enabled, an analog clock with date and weekday on top. The service owns every setting
 * and all animation state in its fields, and its inner engine fills them from the default shared
 * preferences on creation, on each preference change and on each visibility change. All drawing
 * goes through drawFrame, which locks the surface, picks and scales a frame, draws the clock,
 * posts the canvas and then reschedules drawRunnable on the handler after speed milliseconds while
 * visible. A touch in a fixed screen region starts an attack, in which frames 1 to 17 play one per
 * tick and, with sound on, a roar starts partway through.
 */
package com.dorreno.crocodile;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds the settings and animation state that the engine reads and writes, since the engine is an
 * inner class and uses these fields directly.
 */
public class CrocodileLiveWallpaperService extends WallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tick length inset, as a percent of the shorter canvas side, halved in drawFace; five-minute
     * ticks use twice this.
     */
    protected static final float indentPercent = 5;
    protected static final float indentPercent2 = 25;
    /**
     * Hand lengths as a percent of the shorter side, before dividing by csize: on a 1080-wide face
     * the hour hand is 270, the minute hand 378 and the second hand 513 pixels.
     */
    private static final float lengthPercentH = 25;
    private static final float lengthPercentM = 35;
    private static final float lengthPercentS = 47.5F;
    /**
     * Base for the face's first stroke width and for the center dot radius (width * 5 / 500, so
     * 10.8 pixels at width 1080).
     */
    protected static final float sizePercent = 5;

    // numerals in dial order, starting at the bottom (6) and going clockwise
    private final static String A_NUMBERS[] = {
        "6", "5", "4", "3", "2", "1", "12", "11", "10", "9", "8", "7"
    };

	/**
	 * Built in the constructor; a Handler with no looper argument binds to the constructing
	 * thread, so posted redraws run there.
	 */
	private Handler handler = null;
    /**
     * Number of the frame file to draw next, from 1 to 17; drawFrame reads it before advancing it.
     */
    public int icount = 1;
    public int dir = 0;
	/**
	 * Delay in milliseconds between redraw ticks, stored as 100 minus the preference, so a higher
	 * preference gives faster ticks.
	 */
	public int speed = 10;
    /**
     * Fallback speed preference, giving a 10 ms delay.
     */
    public int defaultSpeed = 90;
    /**
     * True while the touch-started frame sequence plays; cleared by drawFrame after frame 17.
     */
    public boolean attack = false;
    public boolean first = true;
    /**
     * Face, numeral, date, hour and minute hand color; scolor is the second hand color.
     */
    private int fcolor;
    private int scolor;

    private boolean mNumerals = true;
    private boolean showclock = false;
    private boolean num = true;
    private boolean dat = true;
    /**
     * Divisor for every clock size and length, parsed from a string preference; 2 halves the
     * clock.
     */
    private int csize = 1;

    /**
     * Holds the most recently created roar player.
     */
    public MediaPlayer mediaPlayer = null;
    public boolean sound = false;

    /**
     * Canvas size from the last drawFrame, used by onTouchEvent to place the touch region; both
     * stay zero until the first draw.
     */
    public int x_size = 0;
    public int y_size = 0;
    
    public CrocodileLiveWallpaperService() {
		super();
		handler = new Handler();
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new CrocodileLiveWallpaperEngine();
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Reads every setting whatever key changed, with the current colors as fallbacks so a
        // missing color key keeps its value.
        speed = (100-prefs.getInt("speed", defaultSpeed));
        sound = prefs.getBoolean("sound", false);
        showclock = prefs.getBoolean("showclock", false);
        fcolor = prefs.getInt("ccolor", fcolor);
        scolor = prefs.getInt("scolor", scolor);
        num = prefs.getBoolean("num", true);
        dat = prefs.getBoolean("date", true);
        csize = Integer.parseInt(prefs.getString("csize", "1"));
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    
	public class CrocodileLiveWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * Last visibility reported to the engine; gates both the roar and the rescheduling at the
		 * end of drawFrame.
		 */
		private boolean visible = false;
	    private final Runnable drawRunnable = new Runnable() {
	        public void run() {
	            // During an attack every tick draws the next frame. Otherwise the first frame is
	            // drawn once. Without the clock, the pending redraw is then removed, so the loop
	            // stops until a touch or a visibility change calls drawFrame again. With the
	            // clock, every tick redraws to move the hands.
	            if (attack) {
	            	drawFrame();
	            } else {
	            	if (first) {
	                	drawFrame();
	            		first = false;
	            	}
		            if (!showclock) {
		            	handler.removeCallbacks(drawRunnable);
		            } else {
		            	drawFrame();
		            }
	            }
	        }
	    };

		public CrocodileLiveWallpaperEngine()
		{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CrocodileLiveWallpaperService.this);
            speed = (100-prefs.getInt("speed", defaultSpeed));
            sound = prefs.getBoolean("sound", false);
            // Yellow face and red second hand are set first so they act as the fallbacks for the
            // color reads below.
            fcolor = Color.rgb(255,255,0);
            scolor = Color.rgb(255,0,0);
            showclock = prefs.getBoolean("showclock", false);
            fcolor = prefs.getInt("ccolor", fcolor);
            scolor = prefs.getInt("scolor", scolor);
            num = prefs.getBoolean("num", true);
            dat = prefs.getBoolean("date", true);
            csize = Integer.parseInt(prefs.getString("csize", "1"));
            // Registered here and unregistered in onDestroy, so each engine gets preference
            // changes only while it lives.
            prefs.registerOnSharedPreferenceChangeListener(this);
            // Reads all settings again through the same path used for later changes.
            onSharedPreferenceChanged(prefs, null);
            setTouchEventsEnabled(true);
		}
		
	    /*
	     * Draw the background
	     */

        private void drawFrame()
        {
            SurfaceHolder holder = getSurfaceHolder();
            Paint paint = null;
            Canvas canvas = null;
            try {
                // The canvas comes back locked and must be posted in the finally block below,
                // whatever happens while drawing.
                canvas = holder.lockCanvas();
                int scaledWidth;
                int scaledHeight;
                int offset;
                int width_x = canvas.getWidth();
                int width_y = canvas.getHeight();
                x_size = canvas.getWidth();
                y_size = canvas.getHeight();

                final AssetManager assetManager = CrocodileLiveWallpaperService.this.getBaseContext().getAssets();
            
                String thefile = Integer.toString(icount) + ".jpg";
    			// Screens narrower than tall use the port folder; square and wider ones use land.
    			// The name takes icount before the advance below, so a touch draws 1.jpg first.
    			if(width_x<width_y) {
    		        thefile = "port/"+Integer.toString(icount) + ".jpg";
    			} else {
    		        thefile = "land/"+Integer.toString(icount) + ".jpg";
    			}
    			
    			// Advance for the next tick: during an attack 17.jpg is drawn while icount is 17,
    			// then icount returns to 1 and the attack ends, so frames 1 to 17 each show once.
    			if (attack) {
    		        if (icount < 17) {
    		        	icount++;
    		        } else {
    		        	icount = 1;
    		        	attack = false;
    		        }
    			} else {
    	        	icount = 1;
    			}
    			if (showclock && !attack) {
    				icount=1;
    			}
    			
                Bitmap image = null;
    		    try
    		    {
    		        final InputStream imageIn = assetManager.open(thefile, AssetManager.ACCESS_BUFFER);
    		        image = BitmapFactory.decodeStream(imageIn);
    		        imageIn.close();
    		    }
    		    catch (IOException e)
    		    {
    		    }
            
    			if(width_x<width_y) {
                	// Fill-and-crop scaling for 5:3 portrait art. For a 1080x2400 screen the art
                	// fitted to the height is 1440 wide, so it is drawn 1440x2400 at x = -180,
                	// cropping 180 pixels on each side.
                	scaledWidth = (int)(width_y / 1.666666666666667); // portrait
           			scaledHeight = (int)(width_x * 1.666666666666667);
    				if (scaledWidth > width_x) {
    		        	offset = (scaledWidth - width_x) / 2;
    		            final Bitmap newBG = Bitmap.createScaledBitmap(image, scaledWidth, width_y, true);
    		            paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
    		            if (canvas != null) {
    		                canvas.drawBitmap(newBG, -offset, 0, paint);
    		            }
    				} else if (scaledWidth < width_x) {
    		        	offset = (scaledHeight - width_y) / 2;
    		    		final Bitmap newBG = Bitmap.createScaledBitmap(image, width_x, scaledHeight, true);
    		            paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
    		            if (canvas != null) {
    		                canvas.drawBitmap(newBG, 0, -offset, paint);
    		            }
    				} else {
    		    		final Bitmap newBG = Bitmap.createScaledBitmap(image, width_x, width_y, true);
    		            paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
    		            if (canvas != null) {
    		                canvas.drawBitmap(newBG, 0, 0, paint);
    		            }
    				}
    			} else {
                	// Same fill-and-crop logic for 16:9 landscape art; for 2400x1080 the
                	// height-fitted width is 1920, so the art is drawn 2400x1350 at y = -135.
                	scaledWidth = (int)(width_y * 1.777777777777778); // landscape
           			scaledHeight = (int)(width_x / 1.777777777777778);
    				if (scaledWidth > width_x) {
    		        	offset = (scaledWidth - width_x) / 2;
    		    		final Bitmap newBG = Bitmap.createScaledBitmap(image, scaledWidth, width_y, true);
    		            paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
    		            if (canvas != null) {
    		                canvas.drawBitmap(newBG, -offset, 0, paint);
    		            }
    				} else if (scaledWidth < width_x) {
    		        	offset = (scaledHeight - width_y) / 2;
    		    		final Bitmap newBG = Bitmap.createScaledBitmap(image, width_x, scaledHeight, true);
    		            paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
    		            if (canvas != null) {
    		                canvas.drawBitmap(newBG, 0, -offset, paint);
    		            }
    				} else {
    		    		final Bitmap newBG = Bitmap.createScaledBitmap(image, width_x, width_y, true);
    		            paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
    		            if (canvas != null) {
    		                canvas.drawBitmap(newBG, 0, 0, paint);
    		            }
    				}
    			}
	    	
    			// Face first, then hour, minute and second hands, so each later hand is painted
    			// over the earlier ones.
    			if (showclock) {
    				drawFace(canvas);
	    			
    	        	drawHour(canvas);
    	            
    	        	drawMinute(canvas);

    	            drawSecond(canvas);
    			}

            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }

            // icount is 5 right after 4.jpg was drawn, so the roar starts with the fourth attack
            // frame, and only while visible.
            if (sound) {
                if (visible) {
                	if (icount == 5) {
                        mediaPlayer = MediaPlayer.create(CrocodileLiveWallpaperService.this, R.raw.roar);
                		try {
	                        // Each roar gets its own player, released once it has played.
	                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
	                        if (!mediaPlayer.isPlaying()) {
	                                mediaPlayer.start();
	                        }
                		} catch (Exception e) {
                			// Do nothing.
                		}
                	}
                }
            }
            
            // Reschedule the next redraw
            handler.removeCallbacks(drawRunnable);
            // Removing before posting keeps at most one redraw pending, since touch and visibility
            // also call drawFrame directly. The delay is speed milliseconds.
            if (visible) {
    	            // Nothing is posted while hidden, which ends the tick loop until
    	            // onVisibilityChanged shows the wallpaper again.
    	            handler.postDelayed(drawRunnable, speed);
            }
        }

	    /**
	     * Returns the point where the clock arm should point
	     * @param loc minute as float
	     * @param r_size The radius the clock arm should travel
	     * @param x_center The X coordinate of the clock center
	     * @param y_center The Y coordinate of the clock center
	     * @return the end point of the clock arm
	     */
		private Point getPoint(float loc, int r_size, int x_center, int y_center)
		{
		        // Minutes times 6 gives degrees clockwise from twelve; subtracting 90 turns that
		        // into the screen angle from the positive x axis. Minute 15 gives 0 degrees, a
		        // point r_size to the right of center.
		        double rad = Math.toRadians(loc * 6 - 90);
		        int r_x = x_center + (int) (Math.cos(rad) * r_size);
		        int r_y = y_center + (int) (Math.sin(rad) * r_size);
		        return new Point(r_x, r_y);
		}

		////////////////////////////////
		//
		//  F A C E
		//
		////////////////////////////////

	    public void drawFace(Canvas canvas) {
	    	// All clock sizes scale from the shorter canvas side so the face fits in either
	    	// orientation.
	    	int width=Math.min(canvas.getWidth(), canvas.getHeight());

	        // Sets the first stroke width and the corner effect radius; the stroke width is
	        // replaced at 325 before any tick is drawn.
	        float scaledSizePercent = width * sizePercent / 1200 / csize;
	    	
	    	Paint paint3  = new Paint();
	    	
		    paint3.setAntiAlias(true);
		    paint3.setColor(fcolor);
		    paint3.setStrokeWidth(scaledSizePercent);
		    paint3.setDither(true);
		    paint3.setStyle(Paint.Style.STROKE);
		    paint3.setStrokeJoin(Paint.Join.ROUND);
		    paint3.setStrokeCap(Paint.Cap.ROUND);
		    paint3.setPathEffect(new CornerPathEffect(paint3.getStrokeWidth()));
	        
	        float[] centerXY = {canvas.getWidth() / 2F, canvas.getHeight() / 2F};
	        // Tick outer radius is 95 percent of half the shorter side: 513 pixels at width 1080
	        // with csize 1.
	        float lengthFull = width / 2F * 0.95f / csize;
	        // At width 1080 minute ticks are 27 pixels long and five-minute ticks 54, both ending
	        // on the rim.
	        float indent = width * indentPercent / 100 / 2 / csize;
	        float indent5 = width * indentPercent / 50 / 2 / csize;
	        boolean is5Second;
            // Integer division: 1080 / 96 gives an 11 pixel tick stroke, and csize divides the
            // rounded result.
            paint3.setStrokeWidth(width/96 / csize);

            // Numerals sit on a smaller circle at 75 percent of half the side, inside the ticks.
            float lengthFullT = width / 2F * 0.75f / csize;

            ///////////////////////////////////////////////////////////////
            // text size
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            // Numeral size is 8 percent of the side, truncated before dividing by csize: 86 at
            // width 1080.
            textPaint.setTextSize((int) (width * 0.08)/csize);
            textPaint.setColor(fcolor);
            //
            // date and day of week
            if (dat) {
            	String dayOfTheWeek ;
            	Date date = new Date();
	            // Weekday name from the system date formatter; the line below formats the same
	            // moment as day-month-year.
	            dayOfTheWeek = (String) DateFormat.format("EEEE", date); // Thursday
	            String fDate = new SimpleDateFormat("dd-MM-yyyy").format(date);
	            
	            TextPaint textPaintD = new TextPaint();
	            textPaintD.setAntiAlias(true);
	            textPaintD.setTextSize((int) (width * 0.05)/csize);
	            textPaintD.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	            textPaintD.setColor(fcolor);

	            Rect textbounds = new Rect();
	            textPaintD.getTextBounds(fDate, 0, fDate.length(), textbounds);
	            // Centered horizontally; the baseline sits a quarter of the tick radius plus one
	            // text height below center.
	            canvas.drawText(fDate,
	                    centerXY[0] - (textbounds.width() / 2),
	                    centerXY[1] + lengthFull/4 + textbounds.height(),
	                    textPaintD);

	            TextPaint textPaintW = new TextPaint();
	            textPaintW.setAntiAlias(true);
	            textPaintW.setTextSize((int) (width * 0.05/csize));
	            textPaintW.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	            textPaintW.setColor(fcolor);

	            Rect textbounds2 = new Rect();
	            textPaintW.getTextBounds(dayOfTheWeek, 0, dayOfTheWeek.length(), textbounds2);
	            // The weekday goes one line below the date by adding both measured text heights.
	            canvas.drawText(dayOfTheWeek,
	                    centerXY[0] - (textbounds2.width() / 2),
	                    centerXY[1] + lengthFull/4 + textbounds.height() + textbounds2.height(),
	                    textPaintW);
            }
            ///////////////////////////////////////////////////////////////

	            for (int i = 0; i < 60; i++)
	            {
	            	is5Second = (i % 5 == 0);
	            	// Angle 2 pi times i over 60, with x from sine and y from cosine, puts i = 0
	            	// at the bottom, i = 15 on the right and i = 30 at the top, which matches
	            	// A_NUMBERS[i / 5] giving 6, 3 and 12 there.
	            	float rad = (float) (Math.PI * 2 * (i/60F));
	                // Each tick starts inside the rim, by the longer inset on multiples of 5, and
	                // stops on the rim.
	                float startX = (float) (centerXY[0] + Math.sin(rad)
	                        * (lengthFull - (is5Second ? indent5 : indent)));
	                float startY = (float) (centerXY[1] + Math.cos(rad)
	                        * (lengthFull - (is5Second ? indent5 : indent)));
	                float stopX = (float) (centerXY[0] + Math.sin(rad) * lengthFull);
	                float stopY = (float) (centerXY[1] + Math.cos(rad) * lengthFull);
	                canvas.drawLine(startX, startY, stopX, stopY, paint3);

	            	if (num) { 
	            		float x_ca = (float) (centerXY[0] + Math.sin(rad) * lengthFullT);
	            		float y_ca = (float) (centerXY[1] + Math.cos(rad) * lengthFullT);

		            	if (is5Second) {
	                        // Only multiples of 5 get a numeral, so i / 5 runs from 0 to 11 across
	                        // the array.
	                        final String text = A_NUMBERS[i / 5];
	                        final Rect textBounds = new Rect();
	                        textPaint.getTextBounds(text, 0, text.length(), textBounds);
	                        // Half the measured width and height center the text on the numeral
	                        // point, since drawText takes a left baseline position.
	                        canvas.drawText(text,
	                                x_ca - textBounds.width() / 2,
	                                (textBounds.height() / 2) + y_ca,
	                                textPaint);
	            	  }
	            	}
	            }

	            
// c e n t r a l   c i r c l e
	            float c_size = width * sizePercent / 500 / csize;
            	// Uses textPaint, whose default fill style gives a solid dot in the face color.
            	canvas.drawCircle(centerXY[0], centerXY[1], c_size, textPaint);
	    }
	    
	    ////////////////////////////////
		//
		//  H O U R
		//
		////////////////////////////////

	    public void drawHour(Canvas canvas) {
	        Calendar calendar = Calendar.getInstance();
	        // Calendar.HOUR runs 0 to 11, and the minutes add a fraction so the hand moves between
	        // hours: 2:30 gives 2.5.
	        float hour = calendar.get(Calendar.HOUR) + calendar.get(Calendar.MINUTE)/60F;

	        int width=Math.min(canvas.getWidth(), canvas.getHeight());

	        // At width 1080 the hour hand stroke is 18 pixels, thicker than the minute and second
	        // hands.
	        float scaledSizePercent = width * lengthPercentH / 1500 / csize;
	    	
	    	Paint paint = new Paint();
	    	
		    paint.setAntiAlias(true);
		    paint.setColor(fcolor);
		    paint.setStrokeWidth(scaledSizePercent);
		    paint.setDither(true);
		    paint.setStyle(Paint.Style.STROKE);
		    paint.setStrokeJoin(Paint.Join.ROUND);
		    paint.setStrokeCap(Paint.Cap.ROUND);
		    paint.setPathEffect(new CornerPathEffect(paint.getStrokeWidth()));
	        float lengthFull = width * lengthPercentH / 100 / csize;
			// Same sine and cosine layout as the ticks, with the angle pi at hour 0 so the hand
			// points up; hour 3 gives pi/2 and points right, and rising hours turn the hand
			// clockwise.
			float rad = (float) (Math.PI * (-2 * (hour / 12) + 1));
	        float centerX = canvas.getWidth() / 2F;
	        float centerY = canvas.getHeight() / 2F;
	        float stopX = (float) (centerX + Math.sin(rad) * lengthFull);
	        float stopY = (float) (centerY + Math.cos(rad) * lengthFull);
	        canvas.drawLine(centerX, centerY, stopX, stopY, paint);
	    }

	    ////////////////////////////////
		//
		//  M I N U T E
		//
		////////////////////////////////

	    public void drawMinute(Canvas canvas) {

	        long now=System.currentTimeMillis();
	        // The minute and second hands take whole units from epoch milliseconds rather than
	        // from Calendar, so they step once per unit instead of sweeping. The minutes add the
	        // zone's offset, which can be a part of an hour.
	        int minutes = (int) ((now + TimeZone.getDefault().getOffset(now)) / 60000L % 60L);

	        int width=Math.min(canvas.getWidth(), canvas.getHeight());

	        // At width 1080 the minute stroke is about 15 pixels.
	        float scaledSizePercent = width * lengthPercentM / 2500 / csize;
	    	
	    	Paint paint  = new Paint();
	    	
		    paint.setAntiAlias(true);
		    paint.setColor(fcolor);
		    paint.setStrokeWidth(scaledSizePercent);
		    paint.setDither(true);
		    paint.setStyle(Paint.Style.STROKE);
		    paint.setStrokeJoin(Paint.Join.ROUND);
		    paint.setStrokeCap(Paint.Cap.ROUND);
		    paint.setPathEffect(new CornerPathEffect(paint.getStrokeWidth()));
	        float lengthFull = width * lengthPercentM / 100 / csize;
			// Same angle scheme as the hour hand over 60 steps: minute 0 points up and minute 15
			// points right.
			float rad = (float) (Math.PI * (-2 * (minutes / 60F) + 1));
	        float centerX = canvas.getWidth() / 2F;
	        float centerY = canvas.getHeight() / 2F;
	        float stopX = (float) (centerX + Math.sin(rad) * lengthFull);
	        float stopY = (float) (centerY + Math.cos(rad) * lengthFull);
	        canvas.drawLine(centerX, centerY, stopX, stopY, paint);
	    }

	    ////////////////////////////////
		//
		//  S E C O N D
		//
		////////////////////////////////

	    public void drawSecond(Canvas canvas) {

	        long now=System.currentTimeMillis();
	        // Whole seconds from epoch milliseconds, with no zone offset added.
	        long seconds = now / 1000L % 60L;

	        int width=Math.min(canvas.getWidth(), canvas.getHeight());

	        // At width 1080 the second hand stroke is about 8.6 pixels, the thinnest of the three.
	        float scaledSizePercent = width * lengthPercentS / 6000 / csize;
	    	
	    	Paint paint  = new Paint();
	    	
		    paint.setAntiAlias(true);
		    // The only clock part drawn in scolor.
		    paint.setColor(scolor);
		    paint.setStrokeWidth(scaledSizePercent);
		    paint.setDither(true);
		    paint.setStyle(Paint.Style.STROKE);
		    paint.setStrokeJoin(Paint.Join.ROUND);
		    paint.setStrokeCap(Paint.Cap.ROUND);
		    paint.setPathEffect(new CornerPathEffect(paint.getStrokeWidth()));
	        float lengthFull = width * lengthPercentS / 100 / csize;
			float rad = (float) (Math.PI * (-2 * (seconds / 60F) + 1));
	        float centerX = canvas.getWidth() / 2F;
	        float centerY = canvas.getHeight() / 2F;
	        float stopX = (float) (centerX + Math.sin(rad) * lengthFull);
	        float stopY = (float) (centerY + Math.cos(rad) * lengthFull);
	        canvas.drawLine(centerX, centerY, stopX, stopY, paint);
	    }

		/*
		* Called when the surface format or size changes.
		*/
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
		}
		
		/*
		* Called when the surface offset changed.
		*/
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
		int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}
		
		/*
		* Called when the surface is ready for drawing.
		*/
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}
		
		/*
		* Called when the surface is being destroyed.
		*/
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			// Clearing visible stops drawFrame from posting another redraw.
			visible = false;
			handler.removeCallbacks(drawRunnable);
		}
		
		/*
		* Called when the wallpaper is being destroyed as well.
		*/
		@Override
		public void onDestroy() {
			// Stops the tick loop, releases the last roar player and drops the listener registered
			// in the constructor.
			super.onDestroy();
	        handler.removeCallbacks(drawRunnable);
	        if (mediaPlayer != null) mediaPlayer.release();
	        PreferenceManager.getDefaultSharedPreferences(CrocodileLiveWallpaperService.this).unregisterOnSharedPreferenceChangeListener(this);
		}
		
		/*
		* Called when the wallpaper is shown or hidden.
		*/
		@Override
		public void onVisibilityChanged(boolean visible) {
		    super.onVisibilityChanged(visible);
		    // Stored before drawing because drawFrame reads it to decide on sound and
		    // rescheduling.
		    this.visible = visible;
		    if (visible) {
		    	// Settings are reread on every show, then drawFrame paints at once and restarts
		    	// the tick loop.
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CrocodileLiveWallpaperService.this);
		    	speed = (100-prefs.getInt("speed", defaultSpeed));
		    	sound = prefs.getBoolean("sound", false);
		        showclock = prefs.getBoolean("showclock", false);
		        fcolor = prefs.getInt("ccolor", fcolor);
		        scolor = prefs.getInt("scolor", scolor);
		        num = prefs.getBoolean("num", true);
		        dat = prefs.getBoolean("date", true);
		        csize = Integer.parseInt(prefs.getString("csize", "1"));
		        drawFrame();
		    } else {
			    // Cancels any pending tick so nothing redraws while hidden.
			    handler.removeCallbacks(drawRunnable);
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CrocodileLiveWallpaperService.this);
		    	speed = (100-prefs.getInt("speed", defaultSpeed));
		    	sound = prefs.getBoolean("sound", false);
		        showclock = prefs.getBoolean("showclock", false);
		        fcolor = prefs.getInt("ccolor", fcolor);
		        scolor = prefs.getInt("scolor", scolor);
		        num = prefs.getBoolean("num", true);
		        dat = prefs.getBoolean("date", true);
		        csize = Integer.parseInt(prefs.getString("csize", "1"));
		    }
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			// Touches are ignored while an attack plays, so the sequence cannot restart midway.
			if (!attack) {
				// The region is the right part of the screen below the middle: on 1080x2400, x
				// above 480 and y between about 1270 and 1935. Before the first draw the sizes are
				// zero and no touch can match.
				if (event.getX() > x_size/2.25 && event.getY() > y_size/1.89 && event.getY() < y_size/1.24) {
					attack = true;
					// Restarts from the first frame and draws it at once, and the runnable then
					// keeps advancing frames each tick.
					icount = 1;
					drawFrame();
				}
			}
		}
	    
	    /**
	     * Rereads every setting from the default preferences, with the current colors as
	     * fallbacks.
	     */
	    public void getData() {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CrocodileLiveWallpaperService.this);
	        speed = (100-prefs.getInt("speed", defaultSpeed));
	        sound = prefs.getBoolean("sound", false);
	        showclock = prefs.getBoolean("showclock", false);
	        fcolor = prefs.getInt("ccolor", fcolor);
	        scolor = prefs.getInt("scolor", scolor);
	        num = prefs.getBoolean("num", true);
	        dat = prefs.getBoolean("date", true);
	        csize = Integer.parseInt(prefs.getString("csize", "1"));
	    }
		
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	        speed = (100-prefs.getInt("speed", defaultSpeed));
	        sound = prefs.getBoolean("sound", false);
	        showclock = prefs.getBoolean("showclock", false);
	        fcolor = prefs.getInt("ccolor", fcolor);
	        scolor = prefs.getInt("scolor", scolor);
	        num = prefs.getBoolean("num", true);
	        dat = prefs.getBoolean("date", true);
	        csize = Integer.parseInt(prefs.getString("csize", "1"));
	    }

	}
}
