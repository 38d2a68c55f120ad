/*
 * Tests MainActivity's dialogs by filling the shared Globals dialog container and posting the
 * dialog's message number to the activity's handler. In these tests, 200 is a confirmation, 201 is
 * text input and 203 is a single-choice list. Every result goes to one listener as {callId, event,
 * data}. Event 1 is the positive button, 2 is neutral, 3 is negative or no choice, and 10 is a
 * date that was set.
 */
package org.renmelix.pocketpm2p5sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.renmelix.pocketpm2p5sensor.events.DialogMessageContainer;
import org.renmelix.pocketpm2p5sensor.events.DialogResultContainer;
import org.renmelix.pocketpm2p5sensor.events.SimpleDialog;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends AppTest {
	/**
	 * Kept in the order the results arrive, so the newest result is always the last entry.
	 */
	private final List<Object[]> results = new ArrayList<>();

	/** Describes a dialog in Globals and asks MainActivity to open it, as the app's messages do. */
	private AlertDialog show(int message, int callId) {
		// The container is shared and keeps earlier settings. The title and extra buttons set once
		// in a test stay in force for every later show in that test.
		DialogMessageContainer container = globals.dialogMessageContainer;
		container.CallId(callId);
		container.setListener((id, event, data) -> results.add(new Object[] {id, event, data}));
		globals.hMainActivity.sendEmptyMessage(message);
		// Runs the handler so the dialog is already showing when the latest dialog is looked up.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Object[] click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		idle();
		// Assumes the click reported a result; with none, this would index -1.
		return results.get(results.size() - 1);
	}

	private DialogResultContainer input(int callId, String text) {
		// Call ids 1, 2 and 3 make the positive result carry text, a number or a decimal.
		AlertDialog dialog = show(201, callId);
		((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(text);
		Object[] result = click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, result[1]);
		return (DialogResultContainer) result[2];
	}

	@Test
	public void confirmationReportsEachButton() {
		start();
		globals.dialogMessageContainer.Title("Sure?");
		globals.dialogMessageContainer.Neutral(true);
		globals.dialogMessageContainer.Negative(true);
		AlertDialog dialog = show(200, 10000);
		assertEquals("Sure?", shadowOf(dialog).getTitle().toString());
		assertEquals(10000, click(dialog, DialogInterface.BUTTON_POSITIVE)[0]);
		assertEquals(1, results.get(0)[1]);
		// Each button is clicked on a newly shown dialog, and the reported events are 2 and 3.
		assertEquals(2, click(show(200, 10000), DialogInterface.BUTTON_NEUTRAL)[1]);
		assertEquals(3, click(show(200, 10000), DialogInterface.BUTTON_NEGATIVE)[1]);
	}

	@Test
	public void inputDialogsReadTextNumberAndDecimalWithFallbacks() {
		start();
		assertEquals("abc", input(1, "abc").Text());
		assertEquals(42, input(2, "42").Number());
		// Text that cannot be read falls back to zero: "" gives 0 for a number and "." gives
		// BigDecimal.ZERO for a decimal.
		assertEquals(0, input(2, "").Number());
		assertEquals(new BigDecimal("1.5"), input(3, "1.5").Decimal());
		assertEquals(BigDecimal.ZERO, input(3, ".").Decimal());
		assertEquals(3, click(show(201, 2), DialogInterface.BUTTON_NEGATIVE)[1]);
	}

	@Test
	public void singleChoiceReportsTheCheckedItemOrNothing() {
		start();
		globals.dialogMessageContainer.Items(new String[] {"one", "two", "three"});
		// An index of -1 means no item is checked. OK then reports event 3 instead of a selection.
		globals.dialogMessageContainer.ItemIndex(-1);
		assertEquals(3, click(show(203, 10002), DialogInterface.BUTTON_POSITIVE)[1]);

		AlertDialog dialog = show(203, 10002);
		// Checks the second item, so the result is "two" at index 1.
		shadowOf(dialog).clickOnItem(1);
		Object[] result = click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, result[1]);
		assertEquals("two", ((DialogResultContainer) result[2]).SelectedItem());
		assertEquals(1, ((DialogResultContainer) result[2]).SelectedItemIndex());

		// An index set in advance is reported even though no item was clicked.
		globals.dialogMessageContainer.ItemIndex(2);
		result = click(show(203, 10002), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, result[1]);
		assertEquals("three", ((DialogResultContainer) result[2]).SelectedItem());
	}

	@Test
	public void dateDialogReportsTheChosenDate() {
		start();
		// This dialog is built directly and not through the handler, so the listener has to be set
		// here.
		globals.dialogMessageContainer.setListener((id, event, data) -> results.add(new Object[] {id, event, data}));
		new Dialogs(activity).CreateDatePickerDialog();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(2025, 0, 31);
		Object[] result = click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The month is zero-based, as DatePicker uses it.
		assertEquals(10, result[1]);
		DialogResultContainer date = (DialogResultContainer) result[2];
		assertEquals(2025, date.Year());
		assertEquals(0, date.MonthOfYear());
		assertEquals(31, date.DayOfMonth());
	}

	@Test
	public void simpleDialogShowsAndDismissesItselfOnPause() {
		// start is not called here, so the inherited controller stays null and stop leaves this
		// host alone.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		new SimpleDialog().show(host.get().getSupportFragmentManager(), "simple");
		// Runs the pending show transaction now, so the dialog exists before it is looked up.
		host.get().getSupportFragmentManager().executePendingTransactions();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("タイトル", shadowOf(dialog).getTitle().toString());
		assertEquals("メッセージ", shadowOf(dialog).getMessage().toString());
		// Pausing the host is enough to dismiss the dialog.
		host.pause();
		idle();
		assertFalse(dialog.isShowing());
	}
}
