/*
 * Draws a transparent overlay on top of a camera preview, showing PM2.5 and PM10 readings from a
 * shared Globals object plus optional shutter and touch-focus markers. A background thread running
 * run() repeatedly locks the surface canvas, clears it, calls move and draw, and posts the frame.
 * The surface callbacks control that thread: surfaceCreated (or start) launches the loop,
 * surfaceChanged stores the size that draw uses for layout, and surfaceDestroyed stops the loop
 * and waits for it to end. Until SetGlobals is called, draw paints nothing.
 */
package org.renmelix.pocketpm2p5sensor.toolview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.text.DecimalFormat;

import org.renmelix.pocketpm2p5sensor.Globals;

public class CameraPopupOverlay extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {

	private Globals mGlobals = null;

	/**
	 * Volatile so that the loop in run sees the null written by surfaceDestroyed on another thread
	 * and stops.
	 */
	private volatile Thread mThreadMove;
	private SurfaceHolder mHolder;

	/**
	 * When false, the loop still locks and posts the canvas on each pass but skips clearing, move
	 * and draw.
	 */
	private boolean redraw = true;

	private static final int	ONE_FRAME_TICK = 40;	// ms
	private static final int	MAX_FRAME_SKIPS = 5;

	public CameraPopupOverlay(Context context) {
		super(context);
		mHolder = this.getHolder();
		// A transparent format plus media-overlay Z order lets the camera preview behind show
		// through wherever the canvas is cleared.
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		mHolder.addCallback(this);

		setZOrderMediaOverlay(true);
	}

	public CameraPopupOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = this.getHolder();
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		mHolder.addCallback(this);

		setZOrderMediaOverlay(true);
	}

	public CameraPopupOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHolder = this.getHolder();
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		mHolder.addCallback(this);

		setZOrderMediaOverlay(true);
	}

	public void SetGlobals(Globals globals) {
		mGlobals = globals;
	}

	public boolean ReDraw() {
		return redraw;
	}

	public void ReDraw(boolean boolvalue) {
		redraw = boolvalue;
	}

	private int mScrHeight, mScrWidth;

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mScrWidth = width;
		mScrHeight = height;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mThreadMove = new Thread(this);
		mThreadMove.start();
	}
	public void start()
	{
		mThreadMove = new Thread(this);
		mThreadMove.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Waits for the loop to end before the surface goes.
		Thread thread = mThreadMove;
		// Setting the field to null first makes the while condition in run false, so join waits
		// only for the current frame to be posted.
		mThreadMove = null;
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	private int mLineY;
	private static final int LINE_STEP = 4;
	private static final int LINE_COUNT = 50;

	public void run() {
		Canvas c = null;

		Paint pFPS = new Paint();
		pFPS.setColor(Color.RED);
		pFPS.setAntiAlias(true);
		pFPS.setTextSize(60);

		String strFps = "";
		long now;
		long start;
		long stop;

		long fps = 0;
		int nFrameRev = 0;
		int nSkip;
		long sleep;

		while (mThreadMove != null) {
			c = null;
			nFrameRev++;

			// FPS 計算
			now = System.currentTimeMillis();
			// Starting fps at 0 makes this fire on the first pass; after that, strFps holds the
			// number of passes counted in each one-second window.
			if (fps + 1000 < now) {
				strFps = "" + nFrameRev;
				fps = now;
				nFrameRev = 0;
			}

			try {
				synchronized (mHolder) {
					c = mHolder.lockCanvas();
					// A null canvas (surface not ready) restarts the loop at once without
					// sleeping, and the finally block posts nothing because c is null.
					if (c == null) {
						continue;
					}
					if (redraw) {
						c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					}

					start = System.currentTimeMillis();

					if( redraw ) {
						move();
						c.save();
						draw(c);
						c.restore();
					}

					stop = System.currentTimeMillis();
					// Calc elaped time & sleep time.
					sleep = ONE_FRAME_TICK - (stop-start);
					if( 0 < sleep ) {
						try {
							Thread.sleep(sleep);
						}
						catch( Exception e ) {
						}
					}

					// If elapsed time is over 1 tick, skip some frame.
					nSkip = 0;
					while( sleep < 0 && nSkip < MAX_FRAME_SKIPS ) {
						sleep += ONE_FRAME_TICK;
						nSkip += 1;
					}
				}
			} finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (c != null) {
					mHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	private void move() {

		mLineY += LINE_STEP * 5;

		// mLineY advances 20 per frame and wraps to 0 once it passes the height plus 200; for a
		// height of 1000, it wraps after exceeding 1200.
		if (mScrHeight + (LINE_COUNT * LINE_STEP) < mLineY) {
			mLineY = 0;
		}

	}

	public void onDraw() {
		Canvas c = mHolder.lockCanvas();
		draw(c);
		mHolder.unlockCanvasAndPost(c);
	}

	public void draw(Canvas c) {
		int w = mScrWidth;
		int h = mScrHeight;

		// [SAVE PICTURE]
		int	x, y;
		float fx;
		if( mGlobals != null && mGlobals.onShutter_flag ) {
			Paint pSave = new Paint();
			pSave.setTextSize(40);
			pSave.setFakeBoldText(true);
			float fw = pSave.measureText("[SAVE PICTURE]");
			// Centers the text horizontally and places its baseline 10 px above the vertical
			// middle.
			fx = (w-fw)/2.0f;
			y = (h/2)-10;
			pSave.setColor(Color.RED);
			// The alpha is set after the color because setColor replaces the alpha; 40 out of 255
			// makes the label faint.
			pSave.setAlpha(40);
			c.drawText("[SAVE PICTURE]", fx, y, pSave);
		}
		Paint pLaser = new Paint();

		pLaser.setTextSize(80);
		pLaser.setFakeBoldText(true);

		if (mGlobals == null) {
			return;
		}

		// タッチフォーカスの円の表示
		if( mGlobals.onTouchFocus_flag ) {
			Paint pRectColor = new Paint();
			pRectColor.setColor(0xff00ff00);
			pRectColor.setStrokeWidth(12);
			pRectColor.setStyle(Paint.Style.STROKE);
			x = w/2;
			y = h/2;
			c.drawCircle(x, y, 100, pRectColor);

			pRectColor.setStrokeWidth(6);
			c.drawCircle(x, y, 80, pRectColor);
		}

		// PM2.5, PM10の表示
		int sz = ((w / 100) * 5);
		int lim = (h / 100) * 2;
		pLaser.setTextSize(sz);
		pLaser.setFakeBoldText(true);
		pLaser.setAntiAlias(true);

		DecimalFormat deci = new DecimalFormat("##0.0");
		double pm25 = mGlobals.PM2p5;
		double pm10 = mGlobals.PM10;

		String str_pm25 = "PM2.5: " + deci.format(pm25) + " \u03bcg/m3";
		float fw = pLaser.measureText(str_pm25);
		// Right-aligns each line with a 20 px margin from the edge.
		fx = w-fw-20;
		y = h-lim-50;
		// A dark-gray stroke pass followed by a white fill pass gives outlined text that stays
		// readable over any preview.
		pLaser.setColor(Color.DKGRAY);
		pLaser.setStrokeWidth(3.0f);
		pLaser.setStyle(Paint.Style.STROKE);
		c.drawText(str_pm25,fx,y,pLaser);

		pLaser.setColor(Color.WHITE);
		pLaser.setStrokeWidth(0.0f);
		pLaser.setStyle(Paint.Style.FILL);
		c.drawText(str_pm25,fx,y, pLaser);

		String str_pm10 = "PM10 : " + deci.format(pm10) + " \u03bcg/m3";
		fw = pLaser.measureText(str_pm10);
		fx = w-fw-20;
		y = h-lim;
		pLaser.setColor(Color.DKGRAY);
		pLaser.setStrokeWidth(3.0f);
		pLaser.setStyle(Paint.Style.STROKE);
		c.drawText(str_pm10,fx,y,pLaser);

		pLaser.setColor(Color.WHITE);
		pLaser.setStrokeWidth(0.0f);
		pLaser.setStyle(Paint.Style.FILL);
		c.drawText(str_pm10,fx,y,pLaser);
	}

}
