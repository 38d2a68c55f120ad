/*
 * Tests the options menu and the graph button. Log files are created in the pmlog folder under
 * ApplicationDataDir. The graph toggles only after warm-up, clearing logs asks first and is
 * refused while recording, and Mail To shares one log or all of them through the FileProvider.
 */
package org.renmelix.pocketpm2p5sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {

	private File log(String name) throws Exception {
		// Makes the folder if needed and writes just a CSV header ending in CRLF, which is enough
		// for the clear and share code to find a file.
		File file = new File(globals.ApplicationDataDir, "pmlog/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "DATE,TIME\r\n".getBytes());
		return file;
	}

	@Test
	public void graphButtonTogglesTheTrendGraphAfterWarmUp() throws Exception {
		measure();
		View graph = activity.findViewById(R.id.btn_1);
		graph.performClick();
		// Before the warm-up notice, the click leaves the trend graph off.
		assertFalse(globals.trend);
		SimulatedSensor.sendLine(">FINISH WARM");
		waitFor("recording", () -> globals.recording);
		graph.performClick();
		assertTrue(globals.trend);
		RecordingCanvas canvas = RecordingCanvas.drawn(activity.findViewById(R.id.indicate_surface_view),
				Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
		// The "sec" text shows that the trend graph was drawn.
		assertTrue(canvas.texts.contains("sec"));
		graph.performClick();
		assertFalse(globals.trend);
	}

	@Test
	public void logClearAsksThenDeletesOnOkOnly() throws Exception {
		start();
		File csv = log("pmlog.csv");
		File kml = log("20260101_120000.kml");
		select(R.id.opt_log_clear);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_log_data_clear), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel keeps both files.
		assertTrue(csv.exists() && kml.exists());

		select(R.id.opt_log_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK deletes every log in the folder, both the CSV and the KML file.
		assertFalse(csv.exists() || kml.exists());
		assertEquals(activity.getString(R.string.msg_recorded_data_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logClearDoesNothingWhileRecording() throws Exception {
		measure();
		SimulatedSensor.sendLine(">FINISH WARM");
		waitFor("recording", () -> globals.recording);
		// Clears any dialog from earlier, so a null result can only mean that no dialog was
		// opened.
		ShadowAlertDialog.reset();
		select(R.id.opt_log_clear);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void mailToSharesOneOrEveryLogFile() throws Exception {
		start();
		globals.MailAddress = "lab@example.org";
		globals.MailSubject = "PM log";
		globals.MailText = "attached";
		select(R.id.opt_mail_to);
		// An empty folder means no share intent is started.
		assertNull("an empty folder sends nothing", shadowOf(activity).getNextStartedActivity());

		File csv = log("pmlog.csv");
		select(R.id.opt_mail_to);
		Intent one = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, one.getAction());
		// A single file is sent with ACTION_SEND as one content URI from the app's provider
		// authority, along with the address, subject and text.
		assertEquals(FileProvider.getUriForFile(activity, "org.renmelix.pocketpm2p5sensor.provider", csv), one.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("lab@example.org", one.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("PM log", one.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("attached", one.getStringExtra(Intent.EXTRA_TEXT));

		log("20260101_120000.kml");
		select(R.id.opt_mail_to);
		Intent several = shadowOf(activity).getNextStartedActivity();
		// With two files the action becomes ACTION_SEND_MULTIPLE and carries one URI per file.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
		ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		for (Uri uri : uris) {
			assertEquals("content", uri.getScheme());
			assertEquals("org.renmelix.pocketpm2p5sensor.provider", uri.getAuthority());
		}
		// The list of files to send is emptied after the intent is built.
		assertTrue(globals.SendDataList.isEmpty());
	}
}
