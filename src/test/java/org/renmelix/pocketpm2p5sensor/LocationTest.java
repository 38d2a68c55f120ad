/*
 * Drives location input through Robolectric's ShadowLocationManager: live fixes, NMEA sentences, a
 * last known location and a disabled provider. Each test then checks the Globals position fields,
 * the GPS icon drawn on the indicator surface, the CSV log and the expiry of a fix. Positions are
 * stored as a magnitude and a sign, so the tests multiply DecimalDegrees by Sign to get signed
 * degrees.
 */
package org.renmelix.pocketpm2p5sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.renmelix.pocketpm2p5sensor.gpsnmea.NmeaFactory;
import org.renmelix.pocketpm2p5sensor.gpsnmea.NmeaPgrme;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends AppTest {

	private static ShadowLocationManager gps() {
		// This is the same LocationManager the app gets from the application context, so simulated
		// events reach the listeners the app registered.
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location fix(double latitude, double longitude, double altitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private boolean gpsIconAcquired() {
		// Draws the indicator surface onto an offscreen bitmap. The RecordingCanvas keeps the
		// bitmaps and texts that were drawn.
		RecordingCanvas canvas = RecordingCanvas.drawn(activity.findViewById(R.id.indicate_surface_view),
				Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
		// Exactly one of the two GPS icons must be drawn.
		assertTrue(canvas.bitmaps.contains(globals.img_gps_acquired) != canvas.bitmaps.contains(globals.img_gps_none));
		return canvas.bitmaps.contains(globals.img_gps_acquired);
	}

	@Test
	public void aFixReachesTheReadoutAndTheLogAndExpiresAfterTenSeconds() throws Exception {
		measure();
		SimulatedSensor.sendLine(">FINISH WARM");
		waitFor("recording", () -> globals.recording);
		assertFalse(gpsIconAcquired());

		gps().simulateLocation(fix(35.6812, -139.7671, 40.5));
		idle();
		assertTrue(globals.LocationEffective);
		assertEquals(35.6812, globals.Latitude.DecimalDegrees() * globals.Latitude.Sign(), 1e-9);
		assertEquals(-139.7671, globals.Longitude.DecimalDegrees() * globals.Longitude.Sign(), 1e-9);
		assertEquals(40.5, globals.Altitude, 1e-9);
		assertTrue(gpsIconAcquired());

		SimulatedSensor.sendLine(">PM2.5=123,PM10=456");
		handled();
		List<String> csv = Files.readAllLines(new File(globals.ApplicationDataDir, "pmlog/pmlog.csv").toPath());
		// The raw readings are in tenths: 123 is logged as 12.3. Altitude 40.5 is logged as 40.
		assertTrue(csv.get(1), csv.get(1).trim().endsWith(",35.6812,-139.7671,40,12.3,45.6"));

		// Moving the fix time back 10.5 s makes it older than ten seconds, so the app drops it.
		globals.gotDate = new Date(System.currentTimeMillis() - 10_500);
		waitFor("the fix to expire", () -> !globals.LocationEffective);
		assertFalse(gpsIconAcquired());
	}

	@Test
	public void gpsOffShowsTheLocationSettingsDialog() {
		// GPS is turned off before start, so the app finds it off while it starts up.
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void nmeaSentencesSetFixPositionAccuracyAndDatum() {
		start();
		gps().simulateNmeaMessage("$GPGSA,A,3,04,05,09,12,,,,,,,,,2.5,1.3,2.1*39", 0);
		gps().simulateNmeaMessage("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", 0);
		gps().simulateNmeaMessage("$PGRME,15.0,M,45.0,M,25.0,M*1C", 0);
		gps().simulateNmeaMessage("$PGRMM,WGS 84*06", 0);
		idle();
		assertTrue(globals.LocationEffective);
		// 4807.038 N is 48 degrees plus 7.038/60 = 48.1173. 01131.000 E is 11 + 31/60, about
		// 11.516666.
		assertEquals(48.1173, globals.Latitude.DecimalDegrees() * globals.Latitude.Sign(), 1e-9);
		assertEquals(11.516666, globals.Longitude.DecimalDegrees() * globals.Longitude.Sign(), 1e-6);
		// The fifth PGRME field, 25.0 M, is the spherical estimate.
		assertEquals(25.0f, globals.Accuracy, 1e-6);
		assertEquals("M", globals.AccuracyUnit);
		assertEquals("WGS 84", globals.Datum);
		RecordingCanvas canvas = RecordingCanvas.drawn(activity.findViewById(R.id.indicate_surface_view),
				Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
		assertTrue(canvas.texts.contains("WGS 84"));

		// south and west give negative degrees; GNGSA alone reports the fix
		gps().simulateNmeaMessage("$GNGSA,A,2,04,05,09,,,,,,,,,,3.1,2.0,2.4*2B", 0);
		// 3351.000 S gives -(33 + 51/60) = -33.85. 15112.000 W gives -(151 + 12/60) = -151.2.
		gps().simulateNmeaMessage("$GPRMC,000000,A,3351.000,S,15112.000,W,0,0,010125,,*00", 0);
		idle();
		assertEquals(-33.85, globals.Latitude.DecimalDegrees() * globals.Latitude.Sign(), 1e-9);
		assertEquals(-151.2, globals.Longitude.DecimalDegrees() * globals.Longitude.Sign(), 1e-9);
		// A clone keeps the negative sign.
		assertEquals(-1, globals.Longitude.Clone().Sign());
	}

	@Test
	public void voidEmptyAndShortSentencesSetNoPosition() {
		start();
		gps().simulateNmeaMessage("$GPGSA,A,3,04,05,09,12,,,,,,,,,2.5,1.3,2.1*39", 0);
		// Status V gives no position. The next sentence has no field 3, so NmeaGprmc throws and
		// parse catches it. The empty sentence gives the id "".
		gps().simulateNmeaMessage("$GPRMC,123519,V,4807.038,N,01131.000,E,,,230394,,*00", 0);
		gps().simulateNmeaMessage("$GPRMC,123519,A*00", 0);
		gps().simulateNmeaMessage("", 0);
		idle();
		// A 3D GSA on its own does not make the position effective without a valid RMC.
		assertFalse(globals.LocationEffective);
		assertEquals(0.0, globals.Latitude.DecimalDegrees(), 0);

		NmeaFactory factory = new NmeaFactory();
		factory.parse("$GPRMC,123519,A*00");
		assertNull(factory.getRMC());
		// Field 2 is missing, so the GSA constructor throws and getGSA stays null.
		factory.parse("$GPGSA,A");
		assertNull(factory.getGSA());
		assertEquals("", factory.parse(""));
		// Fields 5 and 6 are missing and read as "". Parsing the error throws and leaves it 0, and
		// the unit stays "".
		NmeaPgrme pgrme = new NmeaPgrme("$PGRME,15.0,M*00");
		assertEquals(0f, pgrme.SphericalError, 0);
		assertEquals("", pgrme.SphericalUnit);
	}

	@Test
	public void lastKnownPositionThenLiveUpdates() {
		// Set before start, so the app reads it while starting. LastPosition marks it as a stored
		// fix until a live one arrives.
		gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-12.5, 130.8, 5));
		start();
		assertTrue(globals.LastPosition);
		assertEquals(-12.5, globals.Latitude.DecimalDegrees() * globals.Latitude.Sign(), 1e-9);
		gps().simulateLocation(fix(-12.6, 130.9, 6));
		idle();
		assertFalse(globals.LastPosition);
		assertEquals(-12.6, globals.Latitude.DecimalDegrees() * globals.Latitude.Sign(), 1e-9);
		assertEquals(6.0, globals.Altitude, 1e-9);
	}
}
