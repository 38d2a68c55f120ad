/*
 * Tests the serial protocol against the shadowed USB sensor. SimulatedSensor records the commands
 * the app writes, such as POWON, START, STOP, POWOFF and the settings upload. It also feeds
 * ">KEY=value" lines to the app's reader thread, which parses them into Globals. handled() sends a
 * numbered SUSPEND TERM reply and waits for it, which synchronizes the test with that thread. The
 * tests cover attach and detach, warm-up, averaging, trend, CSV and KML logging, menu state and
 * how the reader puts lines together.
 */
package org.renmelix.pocketpm2p5sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.view.Menu;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SerialTest extends AppTest {

	/**
	 * A warm-up notice makes the app send START, and recording begins after that.
	 */
	private void finishWarmUp() throws InterruptedException {
		SimulatedSensor.sendLine(">FINISH WARM");
		SimulatedSensor.awaitCommand("START");
		waitFor("recording", () -> globals.recording);
	}

	private String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void attachOpensThePortAndDetachWhileOpenAlertsAndEnds() throws Exception {
		start();
		assertFalse(globals.openSerial);
		SimulatedSensor.attach(activity);
		assertTrue(globals.SensorAttached);
		assertTrue(globals.openSerial);
		// the reader thread is running: a reply reaches Globals
		SimulatedSensor.sendLine(">LED COMMON=1");
		// A reply reaching Globals shows that the reader thread is running.
		waitFor("LED COMMON reply", () -> globals.SENSOR_LEDCOMMON == 1);

		SimulatedSensor.detach(activity);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// A detach while the port is open shows the abnormal-end alert, and its OK button finishes
		// the activity.
		assertEquals(activity.getString(R.string.msg_abnormally_terminated), shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void detachWhileClosedTurnsTheSwitchOff() {
		start();
		measureSwitch().setChecked(true);	// no sensor: the port stays closed
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idle();
		assertFalse(measureSwitch().isChecked());
		assertFalse(globals.SensorAttached);
		// A detach with the port closed turns the switch off without any alert.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
	}

	@Test
	public void measureOnWarmsUpStartsAndOffStops() throws Exception {
		measure();
		assertTrue(globals.start);
		assertTrue(globals.warmup);
		// 38400 8N1, no flow control: the serial settings' defaults
		assertArrayEquals(new int[] {38400, 0, 0, 8, 0}, SimulatedSensor.lineCoding);
		IndicateSurfaceView view = activity.findViewById(R.id.indicate_surface_view);
		Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		// The warm-up text is drawn only while warmup is set.
		assertTrue(RecordingCanvas.drawn(view, screen).texts.contains("WARMING UP..."));
		finishWarmUp();
		assertFalse(globals.warmup);
		assertFalse(RecordingCanvas.drawn(view, screen).texts.contains("WARMING UP..."));

		SimulatedSensor.commands.clear();
		measureSwitch().setChecked(false);
		SimulatedSensor.awaitCommand("POWOFF");
		// The app sends STOP before POWOFF, and nothing else in between.
		assertEquals(Arrays.asList("STOP", "POWOFF"), SimulatedSensor.commands);
		assertFalse(globals.openSerial);
		assertFalse(globals.start);
		assertFalse(globals.recording);
		assertEquals(activity.getString(R.string.msg_data_recording_was_stopped), lastToast());
	}

	@Test
	public void warmUpCountdownStartsRecordingWithoutFinishNotice() throws Exception {
		start();
		globals.WarmupTerm = 0;	// one second of warm-up
		SimulatedSensor.attach(activity);
		measureSwitch().setChecked(true);
		long switchedOn = System.currentTimeMillis();
		SimulatedSensor.awaitCommand("START");
		// Allows some timer slack around the one-second countdown.
		assertTrue(System.currentTimeMillis() - switchedOn >= 900);
		waitFor("recording", () -> globals.recording);
	}

	@Test
	public void readingsShowAverageTrendAndBackground() throws Exception {
		measure();
		globals.AverageTerm = 2;
		finishWarmUp();
		// Raw values are in tenths: 100 becomes 10.0 and 1500 becomes 150.0.
		SimulatedSensor.sendLine(">PM2.5=100,PM10=1500");
		handled();
		assertEquals(10.0f, globals.PM2p5, 0.001);
		assertEquals(150.0f, globals.PM10, 0.001);
		SimulatedSensor.sendLine(">PM2.5=124,PM10=456");
		handled();
		// the mean of the last two readings
		assertEquals(11.2f, globals.PM2p5, 0.001);
		// (10.0 + 12.4) / 2 = 11.2 and (150.0 + 45.6) / 2 = 97.8.
		assertEquals(97.8f, globals.PM10, 0.001);
		// The trend slot holds the averaged value, and the PM10 maximum is still the first
		// reading's 150.0.
		assertEquals(11.2, globals.trend_pm25[1], 0.001);
		assertEquals(150.0, globals.trend_pm10_max, 0.001);

		IndicateSurfaceView view = activity.findViewById(R.id.indicate_surface_view);
		RecordingCanvas canvas = RecordingCanvas.drawn(view, Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
		assertTrue(canvas.texts.toString(), canvas.texts.containsAll(Arrays.asList("11.2", "97.8")));
		// PM2.5 11.2 is in the first band, PM10 97.8 in the second: the worse one wins
		assertTrue(canvas.bitmaps.contains(globals.bg_yellow));
	}

	@Test
	public void recordingEndsAfterTheTrendTermAndTurnsTheSwitchOff() throws Exception {
		measure();
		globals.TrendTerm = 1;
		finishWarmUp();
		// A TrendTerm of 1 gives 60 trend slots.
		assertEquals(60, globals.trend_pm25.length);
		SimulatedSensor.commands.clear();
		// Sends 61 readings, one more than the slots, so recording ends by itself and turns the
		// switch off.
		for (int i = 1; i <= 61; i++) {
			SimulatedSensor.sendLine(">PM2.5=" + i + ",PM10=" + (i * 2));
		}
		waitFor("the switch off", () -> !measureSwitch().isChecked());
		assertFalse(globals.recording);
		assertEquals(60, globals.trend_index);
		// With 60 slots filled, the maximum is 6.0 from the 60th reading, 60 in tenths. The 61st
		// reading is not stored.
		assertEquals(6.0, globals.trend_pm25_max, 0.001);
		assertTrue(SimulatedSensor.commands.containsAll(Arrays.asList("STOP", "POWOFF")));
	}

	@Test
	public void sensorRepliesFillTheSensorValues() throws Exception {
		start();
		SimulatedSensor.attach(activity);
		for (String reply : new String[] {">LED COMMON=1", ">WARMUP TERM=20", ">MEASURE TERM=30",
				">PM MODE=2", ">PM SCALE=3", ">LUMINANCE=7", ">PM2.5 COEFFICIENT=12500", ">PM10 COEFFICIENT=8000"}) {
			SimulatedSensor.sendLine(reply);
		}
		handled();
		assertEquals(1, globals.SENSOR_LEDCOMMON);
		assertEquals(20, globals.SENSOR_WARMUPTERM);
		assertEquals(30, globals.SENSOR_MEASURETERM);
		assertEquals(2, globals.SENSOR_PMMODE);
		assertEquals(3, globals.SENSOR_PMSCALE);
		assertEquals(7, globals.SENSOR_LUMINANCE);
		// Coefficients arrive multiplied by 10000: 12500 becomes 1.25 and 8000 becomes 0.8.
		assertEquals(1.25f, globals.SENSOR_PM25COEFF, 0.0001);
		assertEquals(0.8f, globals.SENSOR_PM10COEFF, 0.0001);
		assertTrue(globals.gotSENSOR);
	}

	@Test
	public void aSecondWarmUpNoticeStartsANewRecording() throws Exception {
		measure();
		finishWarmUp();
		SimulatedSensor.commands.clear();
		SimulatedSensor.sendLine(">FINISH WARM");
		SimulatedSensor.awaitCommand("START");
		// The toast comes before the new recording starts on the timer thread.
		waitFor("the finished log's toast and a new recording", () -> activity.getString(R.string.msg_data_recording_was_stopped).equals(lastToast()) && globals.recording);
	}

	@Test
	@Config(qualifiers = "de")	// a comma as the decimal separator
	public void logsEveryReadingToCsvAndKml() throws Exception {
		measure();
		globals.KmlOutput = 1;
		finishWarmUp();
		SimulatedSensor.sendLine(">PM2.5=123,PM10=456");
		handled();
		globals.Latitude.DecimalDegrees(35.5);
		globals.Longitude.DecimalDegrees(-139.25);
		globals.Altitude = 12.7;
		globals.LocationEffective = true;
		SimulatedSensor.sendLine(">PM2.5=600,PM10=700");
		handled();
		measureSwitch().setChecked(false);

		File dir = new File(globals.ApplicationDataDir, "pmlog");
		List<String> csv = Files.readAllLines(new File(dir, "pmlog.csv").toPath());
		assertEquals("DATE,TIME,Latitude,Longitude,Altitude,PM2.5(ug/m3),PM10(ug/m3)", csv.get(0).trim());
		// Before a fix, latitude, longitude and altitude are empty. The values keep a point as the
		// decimal mark even in the German locale.
		assertTrue(csv.get(1), csv.get(1).trim().endsWith(",,,,12.3,45.6"));
		// Altitude 12.7 is written as 12. A raw 600 is logged as 60.0.
		assertTrue(csv.get(2), csv.get(2).trim().endsWith(",35.5,-139.25,12,60.0,70.0"));
		// Matches only the timestamp-named KML file.
		File[] kml = dir.listFiles((d, name) -> name.matches("\\d{8}_\\d{6}\\.kml"));
		assertEquals(1, kml.length);
		String placemarks = new String(Files.readAllBytes(kml[0].toPath()), "UTF-8");
		assertTrue(placemarks.endsWith("</Document></kml>\r\n"));
		// Only the reading taken with a position becomes a placemark. KML coordinates are written
		// longitude first, then latitude, then altitude.
		assertEquals(1, placemarks.split("<Placemark>", -1).length - 1);
		assertTrue(placemarks.contains("<styleUrl>#Mark3</styleUrl>"));
		assertTrue(placemarks.contains("<coordinates>-139.25,35.5,12</coordinates>"));
	}

	@Test
	public void withoutTrendTermKmlIsStreamedAndClosedAtTheEnd() throws Exception {
		measure();
		globals.KmlOutput = 1;
		// With no trend term, each placemark is written to the KML file as it arrives, and the
		// closing tags wait for the stop.
		globals.TrendTerm = -1;
		globals.LocationEffective = true;
		finishWarmUp();
		SimulatedSensor.sendLine(">PM2.5=2600,PM10=700");
		handled();
		File[] kml = new File(globals.ApplicationDataDir, "pmlog").listFiles((d, name) -> name.endsWith(".kml"));
		String streamed = new String(Files.readAllBytes(kml[0].toPath()), "UTF-8");
		// A reading of 2600 (260.0) gets the Mark6 style.
		assertTrue(streamed.contains("<styleUrl>#Mark6</styleUrl>"));
		assertFalse(streamed.contains("</kml>"));
		measureSwitch().setChecked(false);
		String closed = new String(Files.readAllBytes(kml[0].toPath()), "UTF-8");
		// Stopping only appends the footer to what was already streamed.
		assertTrue(closed.startsWith(streamed) && closed.endsWith("</Document></kml>\r\n"));
	}

	@Test
	public void sensorUploadSendsEverySettingThenSaves() throws Exception {
		start();
		SimulatedSensor.attach(activity);
		globals.SuspendTerm = 5;
		globals.PM2p5Coeff = 1.25f;
		globals.PM10Coeff = 0.5f;
		SimulatedSensor.commands.clear();
		select(R.id.opt_sensor_upload);
		SimulatedSensor.awaitCommand("SAVEEPR");
		// Numbers are zero-padded to fixed widths: 5 is sent as 005. Coefficients are times 10000
		// in five digits, so 1.25 becomes 12500 and 0.5 becomes 05000. SAVEEPR comes last.
		assertEquals(Arrays.asList("LEDCOM=0", "SUSPEND=005", "WARMUP=010", "MEASURE=010", "PMMODE=0", "PMSCALE=0",
				"LUMINAN=000", "COEFF=12500,05000", "SAVEEPR"), SimulatedSensor.commands);
		assertEquals(activity.getString(R.string.msg_parameter_uploaded), lastToast());
	}

	@Test
	public void menuEnablesOnlySnapshotWhileMeasuring() throws Exception {
		measure();
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			// While measuring, only the snapshot item is enabled. After stopping, every item
			// except snapshot is enabled.
			assertEquals(menu.getItem(i).getItemId() == R.id.opt_snapshot, menu.getItem(i).isEnabled());
		}
		measureSwitch().setChecked(false);
		for (int i = 0; i < menu.size(); i++) {
			assertEquals(menu.getItem(i).getItemId() != R.id.opt_snapshot, menu.getItem(i).isEnabled());
		}
	}

	@Test
	public void readerDropsMalformedLinesJoinsSplitOnesAndDropsCarriageReturns() throws Exception {
		measure();
		finishWarmUp();
		SimulatedSensor.sendLine(">PM2.5=77");			// no PM10 field
		// Carriage returns inside the line are dropped, so "1\r23" is read as 123, which is 12.3.
		// The malformed line before it changes nothing.
		SimulatedSensor.sendLine(">PM2.5=1\r23,PM10=4\r56");
		handled();
		assertEquals(12.3f, globals.PM2p5, 0.001);
		assertEquals(45.6f, globals.PM10, 0.001);

		SimulatedSensor.send(">PM2.5=2");
		Thread.sleep(1500);				// the app has taken the first half
		// The second part is joined to the first: "2" and "50" make 250, which is 25.0, and 300
		// becomes 30.0.
		SimulatedSensor.send("50,PM10=300\r\n");
		handled();
		assertEquals(25.0f, globals.PM2p5, 0.001);
		assertEquals(30.0f, globals.PM10, 0.001);
	}
}
