/*
 * Runs the whole app once in Robolectric. It grants the camera, storage and location permissions
 * and builds MainActivity. It then plugs in SimulatedSensor, switches measurement on and feeds the
 * sensor lines one a second while running the main looper. At the end it draws the readout into
 * target/readout.png and prints the screen state, the commands the sensor received and the CSV
 * log, then tears the activity down.
 */
package org.renmelix.pocketpm2p5sensor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric, its host here, as a user would, with the simulated sensor
 * on the USB port sending the lines of the file named by -Dsensor.lines, one a second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimulatedSensor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		// Falls back to stubs/sensor-lines.txt when sensor.lines is unset. A missing file makes
		// readAllLines throw before the app starts.
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("sensor.lines", "stubs/sensor-lines.txt")));
		Globals globals = (Globals) RuntimeEnvironment.getApplication();
		// Granted before setup, so the app finds every permission it checks already given.
		shadowOf(globals).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		MainActivity activity = controller.get();

		// Attached once the activity is set up, so the attach broadcast is sent while the app
		// runs.
		SimulatedSensor.attach(activity);
		Switch measure = activity.findViewById(R.id.Measure_Switch);
		measure.setChecked(true);
		for (String line : lines) {
			SimulatedSensor.sendLine(line);
			// Ten steps of 100 ms give about one second per line. Each step runs the work posted
			// to the main looper while the Physicaloid reader thread receives in the background.
			for (int i = 0; i < 10; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
		// drawn() sizes the surface to the bitmap and draws the readout into it, so the bitmap
		// becomes the picture saved below.
		RecordingCanvas canvas = RecordingCanvas.drawn(activity.findViewById(R.id.indicate_surface_view), bitmap);
		// Relative to the working directory. FileOutputStream throws if target does not exist.
		File png = new File("target/readout.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// warmup is tested before start, so a warming-up app is reported as such even while start
		// is set.
		System.out.println("Screen: " + (globals.warmup ? "warming up" : globals.start ? "measuring" : "idle")
				+ ", PM2.5 " + globals.PM2p5 + ", PM10 " + globals.PM10
				+ ", GPS " + (canvas.bitmaps.contains(globals.img_gps_acquired) ? "acquired" : "none"));
		System.out.println("Readout texts: " + canvas.texts + " (picture: " + png.getAbsolutePath() + ")");

		measure.setChecked(false);
		System.out.println("Sensor received: " + SimulatedSensor.commands);
		File csv = new File(globals.ApplicationDataDir, "pmlog/pmlog.csv");
		System.out.println("CSV " + csv + ":");
		// Carriage returns are removed so CRLF lines print plainly; "(none)" when no log was
		// written.
		System.out.print(csv.exists() ? new String(Files.readAllBytes(csv.toPath()), "UTF-8").replace("\r", "") : "(none)\n");
		controller.pause().stop().destroy();
	}
}
