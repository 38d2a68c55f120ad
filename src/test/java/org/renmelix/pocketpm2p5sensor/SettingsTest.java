/*
 * Drives the three settings screens that the main menu opens, in Robolectric. Each test stores or
 * sets preference values and checks that each summary follows its value. It then ends the screen
 * and hands the main activity a cancelled result, as Back does. Finally it reads what the app
 * loaded into Globals, or, for the serial screen, the line coding the next port opening sets.
 */
package org.renmelix.pocketpm2p5sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.renmelix.pocketpm2p5sensor.pref.MeasurementPrefActivity;
import org.renmelix.pocketpm2p5sensor.pref.SensorPrefActivity;
import org.renmelix.pocketpm2p5sensor.pref.SerialPrefActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends AppTest {
	/**
	 * The start request captured by open(). back() delivers its result for the same intent, so the
	 * main activity takes it as the answer to the screen it started.
	 */
	private ShadowActivity.IntentForResult opened;
	/**
	 * Controller of the settings screen that is open. back() drives it to destroyed.
	 */
	private ActivityController<? extends Activity> screen;
	/**
	 * The preference fragment of the open screen, where list() and text() look up preferences by
	 * key.
	 */
	private PreferenceFragment fragment;

	/** Opens the settings screen of the menu item, as the app starts it. */
	private void open(int itemId, Class<? extends Activity> screenClass) {
		// The menu item has to start the screen for a result, since the next line reads only
		// starts made for a result.
		select(itemId);
		opened = shadowOf(activity).getNextStartedActivityForResult();
		// Checks that the menu item maps to the expected screen class before building that screen.
		assertEquals(screenClass.getName(), opened.intent.getComponent().getClassName());
		// Built from the captured intent, so the screen gets exactly what the app sent it.
		screen = Robolectric.buildActivity(screenClass, opened.intent).setup();
		// The screen's preferences are expected as a PreferenceFragment in the content container;
		// anything else there makes this cast throw.
		fragment = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	private void back() {
		// The screen is torn down before the result arrives, so the main activity handles the
		// result with the settings screen already gone, as after Back.
		screen.pause().stop().destroy();
		shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, new Intent());
	}

	private void store(String key, String value) {
		// commit() writes synchronously, so the value is already stored when the screen opens and
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(globals).edit().putString(key, value).commit();
	}

	private ListPreference list(String key) {
		// Null when no preference has the key; the cast throws when the key names an
		// EditTextPreference.
		return (ListPreference) fragment.findPreference(key);
	}

	private EditTextPreference text(String key) {
		return (EditTextPreference) fragment.findPreference(key);
	}

	@Test
	public void measurementSettingsShowFollowAndLoadOnReturn() {
		start();
		// Stored before opening, so the summary checked below comes from storage and not from the
		// screen.
		store("averageterm_list", "5");
		open(R.id.opt_measure_setting, MeasurementPrefActivity.class);
		assertEquals("5 readings", list("averageterm_list").getSummary().toString());
		// The value "-1" is shown as "No trend graph" and is loaded as TrendTerm -1.
		list("trendterm_list").setValue("-1");
		assertEquals("No trend graph", list("trendterm_list").getSummary().toString());
		list("kmloutput").setValue("1");
		assertEquals("On", list("kmloutput").getSummary().toString());
		text("mailaddress").setText("lab@example.org");
		assertEquals("lab@example.org", text("mailaddress").getSummary().toString());
		back();

		assertEquals(5, globals.AverageTerm);
		assertEquals(-1, globals.TrendTerm);
		assertEquals(1, globals.KmlOutput);
		assertEquals("lab@example.org", globals.MailAddress);
		// With TrendTerm -1 the graph button btn_1 is hidden, although it is visible after a plain
		// start.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_1).getVisibility());
	}

	@Test
	public void sensorSettingsClampTheCoefficientsOnLoad() {
		start();
		// 2.5 is above the range the app loads. The summary still shows the stored 2.5, but
		// PM2p5Coeff becomes 2.0 after return.
		store("pm25_coefficient", "2.5");
		open(R.id.opt_sensor_setting, SensorPrefActivity.class);
		assertEquals("2.5", text("pm25_coefficient").getSummary().toString());
		// 0.3 is below the range. It is shown as 0.3 but loaded as PM10Coeff 0.5.
		text("pm10_coefficient").setText("0.3");
		assertEquals("0.3", text("pm10_coefficient").getSummary().toString());
		list("pmmode_list").setValue("1");
		assertEquals("PM2.5", list("pmmode_list").getSummary().toString());
		text("warmup_term").setText("30");
		back();

		assertEquals(2.0f, globals.PM2p5Coeff, 0);
		assertEquals(0.5f, globals.PM10Coeff, 0);
		assertEquals(1, globals.PMMode);
		assertEquals(30, globals.WarmupTerm);
	}

	@Test
	public void serialSettingsMakeTheNextPortConfiguration() {
		start();
		open(R.id.opt_serial_setting, SerialPrefActivity.class);
		// With nothing stored the baud rate summary shows 38400.
		assertEquals("38400", list("baudrate_list").getSummary().toString());
		list("baudrate_list").setValue("9600");
		list("databits_list").setValue("7");
		list("parity_list").setValue("2");
		list("stopbits_list").setValue("2");
		list("flowcontrol_list").setValue("1");
		assertEquals("9600", list("baudrate_list").getSummary().toString());
		assertEquals("Even", list("parity_list").getSummary().toString());
		assertEquals("On (DTR/RTS)", list("flowcontrol_list").getSummary().toString());
		back();

		// Plugging the sensor in after return makes the app open the port with the new settings.
		// SimulatedSensor records these as {baud, stop bits, parity, data bits, line state}. Flow
		// control "1" turns on both DTR (1) and RTS (2), giving 3, and parity "2" (Even) goes out
		// as 2.
		SimulatedSensor.attach(activity);
		// baud rate, stop bits, parity, data bits, DTR|RTS
		assertArrayEquals(new int[] {9600, 2, 2, 7, 3}, SimulatedSensor.lineCoding);
	}
}
