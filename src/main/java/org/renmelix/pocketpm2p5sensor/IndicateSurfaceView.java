/*
 * Draws a live particulate-matter display on a SurfaceView from a background thread that repaints
 * about every 100 ms. The surface callbacks start and join that thread, and on a size change they
 * decode and scale the background and icon bitmaps into the shared Globals object. Globals also
 * supplies the readings, modes, flags and trend arrays that drawView reads on each frame. drawView
 * picks a background colour from the worse of the PM2.5 and PM10 bands, then draws the version
 * text, the GPS status and an optional trend graph. It finishes with either a pulsing warm-up
 * message or the formatted readings in one of three layouts. SetGlobals must be called before
 * surfaceChanged for any bitmap to be loaded, and drawView draws nothing until it is set.
 */
package org.renmelix.pocketpm2p5sensor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.text.DecimalFormat;

/**
 * The same instance is passed to addCallback and to new Thread, so one object both receives the
 * surface lifecycle and runs the draw loop.
 */
public class IndicateSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /**
     * Target frame period in milliseconds. run sleeps for whatever is left of it after each frame,
     * so a 30 ms frame is followed by a 70 ms sleep, giving about ten frames a second.
     */
    private static final int WAIT_TIME = 100;
    /**
     * Serves as both the draw thread's handle and its stop flag. volatile makes the null written
     * by surfaceDestroyed on the UI thread visible to the loop in run.
     */
    private volatile Thread mThreadDraw;
    private SurfaceHolder mHolder;
    private Globals mGlobals= null;

    /**
     * Every constructor registers this view for its own holder's callbacks, which is what lets
     * surfaceCreated start the draw thread.
     */
    public IndicateSurfaceView(Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }
    public IndicateSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }
    public IndicateSurfaceView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Supplies the shared state used for drawing and as the cache for the scaled bitmaps built in
     * surfaceChanged.
     */
    public void SetGlobals(Globals globals)
    {
        mGlobals = globals;
    }

    /**
     * When false, the draw loop still locks and posts each canvas but skips drawView.
     */
    private boolean redraw = true;
    public boolean ReDraw()
    {
        return redraw;
    }
    public void ReDraw(boolean b)
    {
        redraw = b;
    }

    @Override
    public void run()
    {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setTextSize(60);

        // The loop ends on the first check after surfaceDestroyed clears mThreadDraw.
        while(mThreadDraw != null){
            Canvas canvas = null;
            long start = System.currentTimeMillis();
            try{
                // Synchronizing on mHolder serializes locking and drawing with any other code that
                // synchronizes on the same holder.
                synchronized(mHolder){
                    canvas = mHolder.lockCanvas();
                    // lockCanvas gives null when the surface is not ready. The continue passes
                    // through finally with nothing to post and skips the sleep, so the loop
                    // retries at once.
                    if(canvas == null){
                        continue;
                    }
                    if(redraw)
                    {
                        // save and restore bracket drawView, so any matrix or clip change it makes
                        // is undone before the canvas is posted.
                        canvas.save();
                        drawView(canvas);
                        canvas.restore();
                    }
                }
            }
            finally{
                // Posting in finally unlocks the surface even if drawView throws; an unposted
                // locked canvas would keep the surface locked.
                if(canvas != null){
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }
            long end = System.currentTimeMillis();
            long diff = end - start;
            // Sleeps only for the rest of the period; a frame that takes longer than 100 ms is
            // followed straight away by the next one.
            long sleep = WAIT_TIME - diff;
            if(sleep>0){
                // An interrupted sleep is ignored; the loop ends only when mThreadDraw becomes
                // null.
                try{Thread.sleep(sleep);}catch(Exception ex){}
            }
        }
    }

    private int mScrWidth;
    private int mScrHeight;

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        // Each surface creation starts a new thread running run. surfaceDestroyed is its pair and
        // stops and joins it.
        mThreadDraw = new Thread(this);
        mThreadDraw.start();
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        // These are written on the UI thread and read by the draw thread for every layout
        // position.
        mScrWidth = w;
        mScrHeight = h;

        // Scale factor against a 1080-pixel-wide reference; for example, w = 720 gives 0.6667, so
        // a 120-pixel icon becomes 80 pixels wide.
        mScale = (float)w/(float)1080;

        try {
            // Each bitmap is built only while its Globals slot is null, so later size or
            // orientation changes keep the bitmaps from the first call. The slots must be cleared
            // for them to be rebuilt at a new size. Backgrounds use the _l resource when
            // DisplayLandscape is set and are stretched to exactly w by h.
            if(mGlobals.bg_blue==null) {
                Bitmap bitmap;
                if(mGlobals.DisplayLandscape) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_blue_l);
                }
                else
                {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_blue);
                }
                // If decoding gives null, the slot stays null and drawView simply skips that
                // background. After scaling, the decoded original is recycled to free its pixels.
                if (bitmap != null) {
                    mGlobals.bg_blue = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    bitmap.recycle();
                }
            }

            if(mGlobals.bg_orange==null) {
                Bitmap bitmap;
                if(mGlobals.DisplayLandscape) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_orange_l);
                }
                else
                {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_orange);
                }
                if (bitmap != null) {
                    mGlobals.bg_orange = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    bitmap.recycle();
                }
            }

            if(mGlobals.bg_purple==null) {
                Bitmap bitmap;
                if(mGlobals.DisplayLandscape) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_purple_l);
                }
                else
                {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_purple);
                }
                if (bitmap != null) {
                    mGlobals.bg_purple = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    bitmap.recycle();
                }
            }

            if(mGlobals.bg_red==null) {
                Bitmap bitmap;
                if(mGlobals.DisplayLandscape) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_red_l);
                }
                else
                {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_red);
                }
                if (bitmap != null) {
                    mGlobals.bg_red = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    bitmap.recycle();
                }
            }

            if(mGlobals.bg_yellow==null) {
                Bitmap bitmap;
                if(mGlobals.DisplayLandscape) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_yellow_l);
                }
                else
                {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_yellow);
                }
                if (bitmap != null) {
                    mGlobals.bg_yellow = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    bitmap.recycle();
                }
            }

            if(mGlobals.bg_black==null) {
                Bitmap bitmap;
                if(mGlobals.DisplayLandscape) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_black_l);
                }else
                {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_black);
                }
                if (bitmap != null) {
                    mGlobals.bg_black = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    bitmap.recycle();
                }
            }

            if(mGlobals.img_pm10==null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pm10);
                if (bitmap != null) {
                    // defSize is the icon width at the 1080 reference, and 1.1626 keeps the aspect
                    // ratio. In portrait at w = 1080 the icon is 120 by 139 (139.5 truncated).
                    int defSize;
                    if(mGlobals.DisplayLandscape)
                        defSize = 90;
                    else
                        defSize = 120;
                    int width = (int) (defSize * mScale);
                    int height = (int) (defSize * 1.1626 * mScale);
                    mGlobals.img_pm10 = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    bitmap.recycle();
                }
            }

            if(mGlobals.img_pm25==null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pm25);
                if (bitmap != null) {

                    int defSize;
                    if(mGlobals.DisplayLandscape)
                        defSize = 90;
                    else
                        defSize = 120;

                    int width = (int) (defSize * mScale);
                    int height = (int) (defSize * 1.1626 * mScale);
                    mGlobals.img_pm25 = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    bitmap.recycle();
                }
            }

            if(mGlobals.img_ug_per_mm3==null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ug_per_mm3);
                if (bitmap != null) {
                    // Uses the same scheme with a 0.4323 height ratio; at w = 1080 in portrait the
                    // unit image is 150 by 64.
                    int defSize;
                    if(mGlobals.DisplayLandscape)
                        defSize = 100;
                    else
                        defSize = 150;
                    int width = (int) (defSize * mScale);
                    int height = (int) (defSize * 0.4323 * mScale);
                    mGlobals.img_ug_per_mm3 = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    bitmap.recycle();
                }
            }

            if(mGlobals.img_rec==null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rec);
                if (bitmap != null) {
                    int defSize;
                    if(mGlobals.DisplayLandscape)
                        defSize = 120;
                    else
                        defSize = 150;
                    int width = (int) (defSize * mScale);
                    int height = (int) (defSize * 0.3937 * mScale);
                    mGlobals.img_rec = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    bitmap.recycle();
                }
            }

            // Both GPS icons get identical sizes, so drawView can place either one at the same
            // top-right spot.
            if(mGlobals.img_gps_acquired==null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gps_acquired);
                if (bitmap != null) {
                    int defSize;
                    if(mGlobals.DisplayLandscape)
                        defSize = 100;
                    else
                        defSize = 150;
                    int width = (int) (defSize * mScale);
                    int height = (int) (defSize * 0.3937 * mScale);
                    mGlobals.img_gps_acquired = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    bitmap.recycle();
                }
            }

            if(mGlobals.img_gps_none==null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gps_none);
                if (bitmap != null) {
                    int defSize;
                    if(mGlobals.DisplayLandscape)
                        defSize = 100;
                    else
                        defSize = 150;
                    int width = (int) (defSize * mScale);
                    int height = (int) (defSize * 0.3937 * mScale);
                    mGlobals.img_gps_none = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    bitmap.recycle();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Floor for the fitted font size in GetFontSize and GetFontSizePM.
     */
    final private float MIN_TEXT_SIZE = 30;
    /**
     * Finds a text size at which text fits width w. It starts at 300 and steps down by one point,
     * re-measuring each time, until the measured width is no more than w. It returns 30 instead if
     * the measured width has shrunk to 30 pixels or less first. The paint is left set to the last
     * size it tried.
     */
    private float GetFontSize(Paint p, float w, String text)
    {
        float size = 300;
        p.setTextSize(size);
        float textSize = p.measureText(text);
        while(w < textSize)
        {
            if(MIN_TEXT_SIZE >= textSize)
            {
                size = MIN_TEXT_SIZE;
                break;
            }

            size--;
            p.setTextSize(size);
            textSize = p.measureText(text);
        }
        return (size);
    }

    /**
     * Same search as GetFontSize, but it fits the fixed sample "999.9". Every reading drawn with
     * this size then gets the same type size whatever its digits, and the widest one-decimal value
     * up to 999.9 still fits w.
     */
    private float GetFontSizePM(Paint p, float w)
    {
        float size = 300;
        p.setTextSize(size);
        float textSize = p.measureText("999.9");
        while(w < textSize)
        {
            if(MIN_TEXT_SIZE >= textSize)
            {
                size = MIN_TEXT_SIZE;
                break;
            }

            size--;
            p.setTextSize(size);
            textSize = p.measureText("999.9");
        }
        return (size);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        // This signals the draw loop and waits for it to end before the surface goes.
        Thread thread = mThreadDraw;
        // Clearing the field ends the loop at its next check. The join then waits until the
        // current frame has been posted, so no canvas is still locked once this returns.
        mThreadDraw = null;
        // An interrupted join returns without waiting for the draw thread.
        try{thread.join();}catch(InterruptedException ex){}
    }

    private float gScale;
    private float mScale;

    /**
     * Plot bounds and axis ranges for the trend graph. DrawAxis overwrites all six on each call
     * before TrendGraph uses them. XAxisScale is the span of the x axis in seconds, and YAxisScale
     * is the value at the top of the y axis.
     */
    private float mLeft = 60;
    private float mRight = 60;
    private float mTop = 100;
    private float mBottom = 30;
    private float XAxisScale = 60;
    private float YAxisScale = 100;

    /**
     * Graph margins in raw pixels; unlike most other layout values, they are not multiplied by
     * mScale.
     */
    private static final int DEF_LEFT = 100;
    private static final int DEF_RIGHT = 100;
    private static final int DEF_TOP = 150;
    private static final int DEF_BOTTOM = 100;

    /**
     * Paints one full frame: background, version, GPS status and trend graph, then either the
     * warm-up message or the readings for the current PMMode. It reads all of its data from
     * mGlobals on the draw thread.
     */
    public void drawView(Canvas canvas)
    {
        if(mGlobals==null)
            return;

        // Blue is the default and is used whenever measurement is not started or is still warming
        // up.
        Bitmap background = mGlobals.bg_blue;

        // Each reading is mapped to a band from 1 to 6 by its upper limits. For example, PM2.5 =
        // 20 falls below 40.5 and gives band 2, while PM10 = 160 falls below 255 and gives band 3.
        if(mGlobals.start && !mGlobals.warmup) {
            int level = 0;
            if (mGlobals.PM2p5 < 15.5) {
                level = 1;
            } else if (mGlobals.PM2p5 < 40.5) {
                level = 2;
            } else if (mGlobals.PM2p5 < 65.5) {
                level = 3;
            } else if (mGlobals.PM2p5 < 150.5) {
                level = 4;
            } else if (mGlobals.PM2p5 < 250.5) {
                level = 5;
            }
            else
            {
                level = 6;
            }

            int level2 = 0;
            if (mGlobals.PM10 < 55) {
                level2 = 1;
            } else if (mGlobals.PM10 < 155) {
                level2 = 2;
            } else if (mGlobals.PM10 < 255) {
                level2 = 3;
            } else if (mGlobals.PM10 < 355) {
                level2 = 4;
            } else if (mGlobals.PM10 < 425) {
                level2 = 5;
            }
            else
            {
                level2 = 6;
            }

            // The worse of the two bands decides the colour, so the example above ends at band 3
            // and draws the orange background.
            if(level<level2)
                level = level2;
            if(level<=1) {
                background = mGlobals.bg_blue;
            }
            else if(level==2)
            {
                background = mGlobals.bg_yellow;
            }
            else if(level==3)
            {
                background = mGlobals.bg_orange;
            }
            else if(level==4)
            {
                background = mGlobals.bg_red;
            }
            else if(level==5)
            {
                background = mGlobals.bg_purple;
            }
            else
            {
                background = mGlobals.bg_black;
            }
        }

        if(background!=null){
            canvas.drawBitmap(background, 0,0, null);
        }

        // Formats readings to one decimal; 12.34 shows as "12.3".
        DecimalFormat dp = new DecimalFormat("0.0");
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(mGlobals.mFace);
        paint.setStrokeWidth(2);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAlpha(255);
        paint.setTextSize((int) (50*mScale));
        // Right-aligns the version 30 pixels from the right edge. A blank VersionName draws
        // nothing.
        if(mGlobals.VersionName.trim().length()>0) {
            String ss = "v" + mGlobals.VersionName.trim();
            int offset_x = mScrWidth - (int) (paint.measureText(ss)) - 30;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative, so subtracting (ascent + descent) / 2 sets the baseline so that
            // the text is centred vertically on mScrHeight - 50.
            int offset_y = mScrHeight - 50 - (int) ((fm.ascent + fm.descent) / 2);
            canvas.drawText(ss, offset_x, offset_y, paint);
        }

        if (!mGlobals.LocationEffective)
        {
            if(mGlobals.img_gps_none !=null){
                // The GPS icon sits at the top right with a 40 * mScale margin, a little higher in
                // landscape.
                float x = mScrWidth - mGlobals.img_gps_none.getWidth()- 40*mScale;
                float y;
                if(mGlobals.DisplayLandscape)
                    y = 30*mScale;
                else
                    y = 48*mScale;
                canvas.drawBitmap(mGlobals.img_gps_none, x, y, null);
            }
        } else {
            if(mGlobals.img_gps_acquired !=null){
                float x = mScrWidth - mGlobals.img_gps_acquired.getWidth()- 40*mScale;
                float y;
                if(mGlobals.DisplayLandscape)
                    y = 30*mScale;
                else
                    y = 48*mScale;
                canvas.drawBitmap(mGlobals.img_gps_acquired, x, y, null);

                if(mGlobals.Datum.length()>0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(255);
                    paint.setTextSize(25 * mScale);
                    // Datum is drawn in white just above the acquired icon, left-aligned with it,
                    // with its baseline 10 pixels over the icon's top.
                    canvas.drawText(mGlobals.Datum, x, y - 10, paint);
                }
            }
        }

        // The trend graph is drawn before the start check, so in portrait it shows even while
        // measurement is stopped.
        if(mGlobals.trend && !mGlobals.DisplayLandscape) {
            TrendGraph(canvas);
        }

        // When not started, the frame has only the background, version, GPS status and graph.
        if(!mGlobals.start)
            return;

        paint.setStrokeWidth(2);

        if(mGlobals.warmup)
        {
            // flash_count moves 20 down to 0 and back up to 20, one step per frame. A full cycle
            // is about 41 frames, roughly four seconds when frames keep to WAIT_TIME.
            if(flash_updown==0)
            {
                flash_count--;
                if(flash_count<1)
                {
                    flash_count = 0;
                    flash_updown = 1;
                }
            }
            else
            {
                flash_count++;
                if(flash_count>20)
                {
                    flash_count = 20;
                    flash_updown = 0;
                }
            }
            // 12.75 * 20 = 255, so the message fades between fully transparent and fully opaque.
            int alpha = (int)(12.75*flash_count);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setAlpha(alpha);
            int offset_x = (int) (30 * mScale);
            paint.setTextSize(GetFontSize(paint, mScrWidth - offset_x * 2, "WARMING UP..."));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Integer division comes first; at a height of 1920 the message is centred on 96 * 7 =
            // 672.
            int offset_y = mScrHeight / 20 * 7 - (int) ((fm.ascent + fm.descent) / 2);
            canvas.drawText("WARMING UP...", offset_x, offset_y, paint);

            paint.setAlpha(255);
            return;
        }

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // The width left for the number text, which each layout reduces by the icons beside it.
        int maxX = mScrWidth;
        if(mGlobals.PMMode==0)
        {
            if(mGlobals.DisplayLandscape) {
                // Landscape puts the labels in one row and the values in a lower row. At a height
                // of 1080 these are 162 and 486.
                int offset_y = (int) (mScrHeight / 20f * 3f);
                int offset_y2 = (int) (mScrHeight / 20f * 9f);

                if (mGlobals.img_pm25 != null) {
                    // The PM2.5 label is centred on the first quarter of the width and the PM10
                    // label on the third quarter.
                    float x = mScrWidth/4 - mGlobals.img_pm25.getWidth() / 2;
                    float y = offset_y - mGlobals.img_pm25.getHeight() / 2;
                    canvas.drawBitmap(mGlobals.img_pm25, x, y, null);
                }
                if (mGlobals.img_pm10 != null) {
                    float x = mScrWidth/4*3 - mGlobals.img_pm10.getWidth() / 2;
                    float y = offset_y - mGlobals.img_pm10.getHeight() / 2;
                    canvas.drawBitmap(mGlobals.img_pm10, x, y, null);
                }

                if (mGlobals.img_ug_per_mm3 != null) {
                    float x = mScrWidth/2 - mGlobals.img_ug_per_mm3.getWidth() - 10 * mScale;
                    // Both unit images sit mScrHeight / 6 below the value row: one ends just left
                    // of the centre, the other just left of the right edge.
                    float y = (int) (mScrHeight / 6f) + offset_y2;
                    canvas.drawBitmap(mGlobals.img_ug_per_mm3, x, y, null);
                    x = mScrWidth - mGlobals.img_ug_per_mm3.getWidth() - 10 * mScale;
                    canvas.drawBitmap(mGlobals.img_ug_per_mm3, x, y, null);
                }

                String s;
                int left_x;

                s = dp.format(mGlobals.PM2p5);
                // Both values are fitted to half the width minus 50 pixels, using the "999.9"
                // sample.
                paint.setTextSize(GetFontSizePM(paint, mScrWidth/2 - 50));
                Paint.FontMetrics fm = paint.getFontMetrics();
                offset_y = offset_y2 - (int) ((fm.ascent + fm.descent) / 2);
                int text_width = (int) paint.measureText(s);
                // When the value is narrower than the screen, PM2.5 is right-aligned 50 pixels
                // left of the centre; otherwise it starts at -50.
                if(text_width<maxX)
                {
                    int offset_x = mScrWidth/2 - text_width - 50;
                    canvas.drawText(s, offset_x, offset_y, paint);
                }
                else
                {
                    int offset_x = -50;
                    canvas.drawText(s, offset_x, offset_y, paint);
                }
                left_x = mScrWidth/2-50;

                s = dp.format(mGlobals.PM10);
                paint.setTextSize(GetFontSizePM(paint, mScrWidth/2 - 50));
                fm = paint.getFontMetrics();
                offset_y = offset_y2 - (int) ((fm.ascent + fm.descent) / 2);
                text_width = (int) paint.measureText(s);
                if(text_width<maxX)
                {
                    // left_x + offset_x comes to mScrWidth - 50 - text_width, so PM10 ends 50
                    // pixels from the right edge.
                    int offset_x = mScrWidth/2- text_width;
                    canvas.drawText(s, left_x + offset_x, offset_y, paint);
                }
                else
                {
                    int offset_x = 0;
                    canvas.drawText(s, left_x + offset_x, offset_y, paint);
                }
            }
            else
            {
                // Portrait puts PM2.5 and PM10 on two rows, with the label icon at the left and
                // the unit image at the right of each row.
                int offset_y = (int) (mScrHeight / 20f * 4f);
                int offset_y2 = (int) (mScrHeight / 20f * 8.5f);
                int offset_left = 0;

                if (mGlobals.img_pm25 != null) {
                    float x = 60 * mScale;
                    float y = offset_y - mGlobals.img_pm25.getHeight() / 2;
                    canvas.drawBitmap(mGlobals.img_pm25, x, y, null);
                    // The space taken by the label icon plus a 15 * mScale gap is removed from the
                    // text width and added to the text's left offset.
                    maxX -= mGlobals.img_pm25.getWidth()+15*mScale;
                    offset_left = (int)(offset_left + mGlobals.img_pm25.getWidth()+15*mScale);
                }
                if (mGlobals.img_pm10 != null) {
                    float x = 60 * mScale;
                    float y = offset_y2 - mGlobals.img_pm10.getHeight() / 2;
                    canvas.drawBitmap(mGlobals.img_pm10, x, y, null);
                }

                if (mGlobals.img_ug_per_mm3 != null) {
                    float x = mScrWidth - mGlobals.img_ug_per_mm3.getWidth() - 60 * mScale;
                    float y = (int) (mScrHeight / 25f) + offset_y;
                    canvas.drawBitmap(mGlobals.img_ug_per_mm3, x, y, null);
                    y = (int) (mScrHeight / 25f) + offset_y2;
                    canvas.drawBitmap(mGlobals.img_ug_per_mm3, x, y, null);
                    maxX -= mGlobals.img_ug_per_mm3.getWidth()+15*mScale;
                }

                // Worked at w = 1080 (mScale = 1) with a 120-pixel label and a 150-pixel unit
                // image: maxX = 1080 - 135 - 165 - 120 = 660 and offset_left = 135 + 60 = 195. The
                // number therefore ends at x = 855, 15 pixels before the unit image at 870.
                maxX = (int)(maxX - 120 * mScale);

                offset_left = (int) (offset_left+60 * mScale);
                String s;
                int text_width;

                s = dp.format(mGlobals.PM2p5);
                paint.setTextSize(GetFontSizePM(paint, maxX));
                Paint.FontMetrics fm = paint.getFontMetrics();
                // This moves the baseline so that the digits are centred vertically on the row
                // used to centre the label icon.
                offset_y = offset_y - (int) ((fm.ascent + fm.descent) / 2);
                text_width = (int) paint.measureText(s);
                // The value is right-aligned against the unit image. If it is wider than maxX it
                // starts at offset_left instead.
                if(text_width<maxX)
                {
                    int offset_x = maxX-text_width;
                    canvas.drawText(s, offset_left+offset_x, offset_y, paint);
                }
                else
                {
                    int offset_x = 0;
                    canvas.drawText(s, offset_left+offset_x, offset_y, paint);
                }

                s = dp.format(mGlobals.PM10);
                paint.setTextSize(GetFontSizePM(paint, maxX));
                fm = paint.getFontMetrics();
                offset_y2 = offset_y2 - (int) ((fm.ascent + fm.descent) / 2);
                text_width = (int) paint.measureText(s);
                if(text_width<maxX)
                {
                    int offset_x = maxX-text_width;
                    canvas.drawText(s, offset_left+offset_x, offset_y2, paint);
                }
                else
                {
                    int offset_x = 0;
                    canvas.drawText(s, offset_left+offset_x, offset_y2, paint);
                }
            }
        }
        else if(mGlobals.PMMode==1)
        {
            // Mode 1 shows only PM2.5, as a single row at 6.5/20 of the height, using the same
            // width budget as the portrait rows.
            int offset_y = (int) (mScrHeight / 20f * 6.5f);
            int offset_left = 0;

            if (mGlobals.img_pm25 != null) {
                float x = 60 * mScale;
                float y = offset_y - mGlobals.img_pm25.getHeight() / 2;
                canvas.drawBitmap(mGlobals.img_pm25, x, y, null);
                maxX -= mGlobals.img_pm25.getWidth()+15*mScale;
                offset_left = (int)(offset_left + mGlobals.img_pm25.getWidth()+15*mScale);
            }
            if (mGlobals.img_ug_per_mm3 != null) {
                float x = mScrWidth - mGlobals.img_ug_per_mm3.getWidth() - 60 * mScale;
                float y = (int) (mScrHeight / 25f) + offset_y;
                canvas.drawBitmap(mGlobals.img_ug_per_mm3, x, y, null);
                maxX -= mGlobals.img_ug_per_mm3.getWidth()+15*mScale;
            }

            maxX = (int)(maxX - 120 * mScale);

            offset_left = (int) (offset_left+60 * mScale);
            String s;
            int text_width;

            s = dp.format(mGlobals.PM2p5);
            paint.setTextSize(GetFontSizePM(paint, maxX));
            Paint.FontMetrics fm = paint.getFontMetrics();
            offset_y = offset_y - (int) ((fm.ascent + fm.descent) / 2);
            text_width = (int) paint.measureText(s);
            if(text_width<maxX)
            {
                int offset_x = maxX-text_width;
                canvas.drawText(s, offset_left+offset_x, offset_y, paint);
            }
            else
            {
                int offset_x = 0;
                canvas.drawText(s, offset_left+offset_x, offset_y, paint);
            }
        }
        else if(mGlobals.PMMode==2)
        {
            // Mode 2 is the same single-row layout, using the PM10 label and value. Any other
            // PMMode draws no reading.
            int offset_y = (int) (mScrHeight / 20f * 6.5f);
            int offset_left = 0;

            if (mGlobals.img_pm10 != null) {
                float x = 60 * mScale;
                float y = offset_y - mGlobals.img_pm10.getHeight() / 2;
                canvas.drawBitmap(mGlobals.img_pm10, x, y, null);
                maxX -= mGlobals.img_pm10.getWidth()+15*mScale;
                offset_left = (int)(offset_left + mGlobals.img_pm10.getWidth()+15*mScale);
            }
            if (mGlobals.img_ug_per_mm3 != null) {
                float x = mScrWidth - mGlobals.img_ug_per_mm3.getWidth() - 60 * mScale;
                float y = (int) (mScrHeight / 25f) + offset_y;
                canvas.drawBitmap(mGlobals.img_ug_per_mm3, x, y, null);
                maxX -= mGlobals.img_ug_per_mm3.getWidth()+15*mScale;
            }

            maxX = (int)(maxX - 120 * mScale);

            offset_left = (int) (offset_left+60 * mScale);
            String s;
            int text_width;

            s = dp.format(mGlobals.PM10);
            paint.setTextSize(GetFontSizePM(paint, maxX));
            Paint.FontMetrics fm = paint.getFontMetrics();
            offset_y = offset_y - (int) ((fm.ascent + fm.descent) / 2);
            text_width = (int) paint.measureText(s);
            if(text_width<maxX)
            {
                int offset_x = maxX-text_width;
                canvas.drawText(s, offset_left+offset_x, offset_y, paint);
            }
            else
            {
                int offset_x = 0;
                canvas.drawText(s, offset_left+offset_x, offset_y, paint);
            }
        }

    }

    /**
     * Plots the PM2.5 and PM10 histories as polylines over the axes. It walks samples 0 to
     * trend_index and draws only the lines that match PMMode. trend_pm10 must have at least as
     * many entries as the indices walked.
     */
    private void TrendGraph(Canvas canvas)
    {
        if(mGlobals.trend_pm25==null)
            return;
        // Fewer than 60 samples means no graph at all, not even the axes.
        if (mGlobals.trend_pm25.length < 60)
            return;

        // DrawAxis must run first because it sets mLeft, mRight, mTop, mBottom and both scales,
        // and the next lines derive step sizes from them.
        DrawAxis(canvas);

        Paint sPaint = new Paint();
        Paint sPaint2 = new Paint();
        sPaint.setColor(Color.BLUE);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(6);
        sPaint.setAntiAlias(true);

        sPaint2.setColor(Color.BLACK);
        sPaint2.setStyle(Paint.Style.STROKE);
        sPaint2.setStrokeWidth(6);
        sPaint2.setAntiAlias(true);

        float oldx = 0;
        float oldy = 0;
        float oldy2 = 0;
        // xx is pixels per sample and dd is pixels per µg/m3. At 1080 by 1920 with TrendTerm 1, xx
        // = 880 / 60 ≈ 14.67 and dd = 710 / 100 = 7.1.
        float xx = (mRight - mLeft)/XAxisScale;
        float dd = (mBottom - mTop)/YAxisScale;
        for (int i = 0; i < mGlobals.trend_pm25.length; ++i) {
            // Samples beyond trend_index are not drawn.
            if(i>mGlobals.trend_index)
                break;
            float pre_x1 = xx * (i+1) + mLeft;
            double pre_y1 = mGlobals.trend_pm25[i];
            // Values are clamped at 999.9 before plotting.
            if(pre_y1>999.9)
                pre_y1 = 999.9;
            double pre_pm10 = mGlobals.trend_pm10[i];
            if(pre_pm10>999.9)
                pre_pm10 = 999.9;

            // Larger values plot higher. In the example above, a reading of 50 lands at y = 1820 -
            // 355 = 1465.
            float y1 = (float) (mBottom - pre_y1*dd);
            float y2 = (float) (mBottom - pre_pm10*dd);

            // The first point only seeds oldx, oldy and oldy2; each later point draws a segment
            // from the previous one.
            if(0<i){
                // PM10 line
                if(mGlobals.PMMode==0||mGlobals.PMMode==2) {
                    canvas.drawLine(oldx, oldy2, pre_x1, y2, sPaint2);
                }
                // PM2.5 line
                if(mGlobals.PMMode==0||mGlobals.PMMode==1) {
                    canvas.drawLine(oldx, oldy, pre_x1, y1, sPaint);
                }
            }
            oldx = pre_x1;
            oldy = y1;
            oldy2 = y2;
        }
    }

    /**
     * The warm-up fade starts at full opacity (count 20) and counts down first.
     */
    private int flash_count = 20;
    private int flash_updown = 0;

    /**
     * Draws the trend grid, the value labels on both sides, the time labels and the two axis
     * lines. It also recomputes the plot bounds and scales that TrendGraph uses afterwards.
     */
    private void DrawAxis(Canvas canvas)
    {
        if(!mGlobals.trend)
            return;

        Paint paint = new Paint();
        Paint sPaint = new Paint();

        sPaint.setColor(Color.GRAY);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(3);
        sPaint.setAntiAlias(true);

        // The graph fills the lower half of the screen. At 1080 by 1920 it spans x 100 to 980 and
        // y 1110 to 1820.
        mLeft = DEF_LEFT;
        mRight = mScrWidth - DEF_RIGHT;

        mTop = mScrHeight/2 + DEF_TOP;
        mBottom = mScrHeight - DEF_BOTTOM;

        // TrendTerm is scaled by 60 into seconds; 10 gives a 600-second axis.
        XAxisScale = mGlobals.TrendTerm * 60;

        int LineColumn;
        float size, space;

        double max_value = 0;
        // In mode 0 the axis must cover the sum of both maxima; modes 1 and 2 use only the plotted
        // series.
        if(mGlobals.PMMode == 0) {
            max_value = mGlobals.trend_pm10_max + mGlobals.trend_pm25_max;
        }
        else if(mGlobals.PMMode == 1) {
            max_value = mGlobals.trend_pm25_max;
        }
        else if(mGlobals.PMMode == 2) {
            max_value = mGlobals.trend_pm10_max;
        }
        // The y range is the smallest hundred, from 100 to 1000, that is at least max_value, and
        // it stays at 1000 above that. A maximum of 250 gives 300.
        YAxisScale = 100;
        if(max_value>100)
            YAxisScale = 200;
        if(max_value>200)
            YAxisScale = 300;
        if(max_value>300)
            YAxisScale = 400;
        if(max_value>400)
            YAxisScale = 500;
        if(max_value>500)
            YAxisScale = 600;
        if(max_value>600)
            YAxisScale = 700;
        if(max_value>700)
            YAxisScale = 800;
        if(max_value>800)
            YAxisScale = 900;
        if(max_value>900)
            YAxisScale = 1000;

        size = YAxisScale;

        // value step and pixel step of the 5 horizontal grid lines
        LineColumn = (int)(size/5);
        space = (int)((mBottom - mTop) / 5);

        // Six labels, from 0 up to the top value, cover five bands.
        int ColCount = 5+1;
        // y軸
        sPaint.setColor(Color.GRAY);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(1);

        paint.setColor(Color.GRAY);
        paint.setTextSize(12*mScale);

        for (int i = 0; i < ColCount; ++i) {
            // With a range of 300 and a plot height of 710, the labels read 0, 60, up to 300,
            // spaced (int)(710 / 5) = 142 pixels apart. The baseline (i = 0) gets no grid line.
            float draw_y = (mBottom - (space * i));
            if(0<i){
                canvas.drawLine(mLeft-3, draw_y, mRight+3, draw_y, sPaint);
            }

            String s = String.valueOf(LineColumn*i);
            float fontWidth = paint.measureText(s);

            // Each label is drawn twice: right-aligned left of the plot and left-aligned right of
            // it.
            canvas.drawText(s, mLeft - fontWidth - 5, draw_y + 5, paint);
            canvas.drawText(s, mRight+5, draw_y+5, paint);
        }

        String s = "μg/m3";
        float fontWidth = paint.measureText(s);
        canvas.drawText(s, mRight - fontWidth - 20, mTop - 20, paint);

        // The number of time columns depends on TrendTerm, and any other term gets one column. For
        // example, term 15 gives 3 columns of 300 seconds each.
        ColCount = 1;
        if (mGlobals.TrendTerm == 1) // 1min
            ColCount = 6;
        else if (mGlobals.TrendTerm == 10) // 10min
            ColCount = 5;
        else if (mGlobals.TrendTerm == 15) // 15min
            ColCount = 3;
        else if (mGlobals.TrendTerm == 30) // 30min
            ColCount = 3;
        else if (mGlobals.TrendTerm == 60) // 60min
            ColCount = 6;

        // seconds step and pixel step of the vertical grid lines
        LineColumn = (int)(XAxisScale / ColCount);
        // space is truncated to whole pixels, so the last grid line can fall slightly left of
        // mRight.
        space = (int)((mRight - mLeft) / ColCount);

        for (int i = 0; i < ColCount+1; ++i) {
            float draw_x = (mLeft + (space * i));
            if(0<i){
                canvas.drawLine(draw_x, mTop, draw_x, mBottom+3, sPaint);
            }

            s = String.valueOf(LineColumn*i);
            fontWidth = paint.measureText(s);

            // Time labels are centred under each grid line, 30 pixels below the baseline.
            canvas.drawText(s, draw_x - fontWidth / 2, mBottom + 30, paint);
        }

        s = "sec";
        fontWidth = paint.measureText(s);
        canvas.drawText(s, (mScrWidth - fontWidth) / 2, mBottom + 55, paint);

        sPaint.setColor(Color.GRAY);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(2);
        sPaint.setAntiAlias(true);
        // The x and y axes are drawn last, in a heavier stroke, on top of the grid.
        canvas.drawLine(mLeft, mBottom, mRight, mBottom, sPaint);
        canvas.drawLine(mLeft, mTop, mLeft, mBottom, sPaint);

    }
}
