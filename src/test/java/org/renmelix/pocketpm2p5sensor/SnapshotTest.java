/*
 * Checks the snapshot popup end to end. The test registers a back camera with Robolectric, warms
 * the simulated sensor up, sends one reading and sets a position, then opens the popup from the
 * menu. It plays the surface host by calling the popup's and the overlay's surface callbacks with
 * its own holder. It reads what the overlay and the photo stamp draw through a RecordingCanvas. It
 * checks that the shutter saves one dated JPEG and adds it to SendDataList, and that the menu item
 * opens and closes the popup. A second test presses the shutter in landscape, where the layout
 * uses the ids ending in 2.
 */
package org.renmelix.pocketpm2p5sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.renmelix.pocketpm2p5sensor.toolview.CameraPopupOverlay;
import org.renmelix.pocketpm2p5sensor.toolview.CameraPopupView;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

public class SnapshotTest extends AppTest {

	/** The host's part: a holder whose surface is valid. */
	private static class Holder implements SurfaceHolder {
		final Surface surface = new Surface(new SurfaceTexture(0));
		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() {return false;}
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Canvas lockCanvas() {return null;}
		public Canvas lockCanvas(Rect dirty) {return null;}
		public void unlockCanvasAndPost(Canvas canvas) {}
		public Rect getSurfaceFrame() {return new Rect();}
		public Surface getSurface() {return surface;}
	}

	@Test
	public void snapshotShowsPreviewAndOverlayAndSavesAStampedPhoto() throws Exception {
		// Camera id 0 is registered as back-facing so the app has a camera to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		measure();
		// This line ends the warm-up. recording is only true after it, so the test waits for that
		// before sending a reading.
		SimulatedSensor.sendLine(">FINISH WARM");
		waitFor("recording", () -> globals.recording);
		// Raw 123 and 456 appear on screen as 12.3 and 45.6 μg/m3, one tenth of the sent numbers.
		SimulatedSensor.sendLine(">PM2.5=123,PM10=456");
		handled();
		// This position is what the stamp shows as "Y:035.5000 X:-139.2500": at least three
		// integer digits, four decimals, sign kept.
		globals.Latitude.DecimalDegrees(35.5);
		globals.Longitude.DecimalDegrees(-139.25);

		select(R.id.opt_snapshot);
		assertTrue(globals.IsCameraPopup);
		SurfaceView preview = activity.findViewById(R.id.Popup_Camera_Surface_View);
		CameraPopupView popup = (CameraPopupView) activity.findViewById(R.id.Popup_Camera_Surface_View_fl).getParent().getParent();
		long now = SystemClock.uptimeMillis();
		// A touch before the surface exists leaves onTouchFocus_flag false, so no camera is open
		// yet.
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse("no camera before the surface", globals.onTouchFocus_flag);
		Holder holder = new Holder();
		// Created, then sized 720x960, as a host would report a new surface.
		popup.surfaceCreated(holder);
		popup.surfaceChanged(holder, 0, 720, 960);
		ViewGroup frame = activity.findViewById(R.id.Popup_Camera_Surface_View_fl);
		// The overlay is the frame's second child; the cast throws if the layout order changes.
		CameraPopupOverlay overlay = (CameraPopupOverlay) frame.getChildAt(1);
		overlay.surfaceChanged(holder, 0, 720, 960);
		RecordingCanvas canvas = new RecordingCanvas(Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888));
		overlay.draw(canvas);
		assertTrue(canvas.texts.toString(), canvas.texts.contains("PM2.5: 12.3 \u03bcg/m3"));
		// The overlay's draw loop is checked to end before its surface is destroyed, as StartTest
		// does for the readout.
		destroyMidFrame(overlay);

		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Once the surface has been created the camera is open, and the same touch now sets the
		// focus flag.
		assertTrue(globals.onTouchFocus_flag);

		activity.findViewById(R.id.Popup_button_shutter1).performClick();
		idle();
		// Photos go to a folder named by today's date (yyyyMMdd) under ApplicationDataDir. The
		// file name is that date, "_" and six digits, and exactly one is expected.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File[] photos = new File(globals.ApplicationDataDir, day).listFiles();
		assertEquals(1, photos.length);
		assertTrue(photos[0].getName().matches(day + "_\\d{6}\\.jpg"));
		// The newest SendDataList entry points at the saved photo.
		assertEquals(photos[0].getPath(), globals.SendDataList.get(globals.SendDataList.size() - 1).FilePath());
		// the stamp: values, date and signed position
		canvas = new RecordingCanvas(Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888));
		// DrawText is called directly on a 1000x750 canvas to read the stamp lines. The last line
		// carries the signed position.
		popup.DrawText(canvas, 1000, 750);
		assertTrue(canvas.texts.contains("PM10 : 45.6 \u03bcg/m3"));
		assertTrue(canvas.texts.toString(), canvas.texts.get(canvas.texts.size() - 1).endsWith("  Y:035.5000 X:-139.2500"));

		// Closing removes the popup views, so the preview id is no longer found.
		activity.findViewById(R.id.Popup_button_close).performClick();
		assertFalse(globals.IsCameraPopup);
		assertTrue(activity.findViewById(R.id.Popup_Camera_Surface_View) == null);

		// The menu item toggles the popup: the first select opens it and the second closes it.
		select(R.id.opt_snapshot);
		assertTrue(globals.IsCameraPopup);
		select(R.id.opt_snapshot);
		assertFalse(globals.IsCameraPopup);
	}

	/**
	 * The land qualifier picks the landscape layout, whose preview frame and shutter use the ids
	 * ending in 2. Here no camera info is added and only surfaceCreated is called before the
	 * shutter, yet one photo is expected.
	 */
	@Test
	@Config(qualifiers = "land")
	public void landscapeShutterSavesAPhotoWithNoCloseButton() throws Exception {
		measure();
		SimulatedSensor.sendLine(">FINISH WARM");
		waitFor("recording", () -> globals.recording);
		select(R.id.opt_snapshot);
		CameraPopupView popup = (CameraPopupView) activity.findViewById(R.id.Popup_Camera_Surface_View_fl2).getParent().getParent();
		popup.surfaceCreated(new Holder());
		activity.findViewById(R.id.Popup_button_shutter2).performClick();
		idle();
		File[] photos = new File(globals.ApplicationDataDir, new SimpleDateFormat("yyyyMMdd").format(new Date())).listFiles();
		assertEquals(1, photos.length);
	}
}
