/*
 * Shows the app's modal dialogs and sends each user choice back through the listener held in the
 * shared DialogMessageContainer on the Globals application object. A caller fills that container
 * (title, message, button flags, items, prefill values, call id, listener) and then calls
 * CreateDialog or CreateDatePickerDialog. Every button handler rereads the container from Globals
 * at click time and calls DialogMessageResultNotify with the container's CallId, a result code and
 * a DialogResultContainer. The codes used are 1 for the positive button, 2 for neutral, 3 for
 * negative or cancel and 10 for a picked date.
 */
package org.renmelix.pocketpm2p5sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;

import java.math.BigDecimal;

import org.renmelix.pocketpm2p5sensor.events.DialogMessageContainer;
import org.renmelix.pocketpm2p5sensor.events.DialogResultContainer;

/**
 * Holds no dialog objects; the only state kept between calls is the activity, the Globals
 * reference and the current selection of a select dialog.
 */
public class Dialogs {
    private Globals mGlobals;
    private Activity mActivity;
    /**
     * Shared by every select dialog built by this instance, so only the most recently created
     * select dialog should be open at once.
     */
    private int mSelectIndex;
    /**
     * Fires with result code 10; monthOfYear comes from DatePickerDialog, which counts months from
     * 0, so March arrives as 2.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Read at callback time, so the listener and CallId are whatever the container holds
            // when the date is set.
            DialogMessageContainer dialogMessageContainer = mGlobals.dialogMessageContainer;
            if (dialogMessageContainer.getListener() != null) {
                try {
                    DialogResultContainer dialogResultContainer = new DialogResultContainer();
                    dialogResultContainer.Year(year);
                    dialogResultContainer.MonthOfYear(monthOfYear);
                    dialogResultContainer.DayOfMonth(dayOfMonth);
                    dialogMessageContainer.getListener().DialogMessageResultNotify(dialogMessageContainer.CallId(), 10, dialogResultContainer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The cast requires the app's Application class to be Globals; any other class makes this
     * throw ClassCastException.
     */
    public Dialogs(Activity activity) {
        mActivity = activity;
        mGlobals = (Globals) mActivity.getApplicationContext();
    }

    /**
     * Routes on the call id; for example 2 opens a number input, 10001 a confirmation and 10002 a
     * single-choice list.
     */
    public void CreateDialog(int callid) {
        DialogMessageContainer dialogMessageContainer = mGlobals.dialogMessageContainer;
        switch (callid) {
            // Listed first but still taken only when no case matches, so any id outside 10000 to
            // 10002 becomes an input dialog.
            default:
                CreateInputDialog(callid, dialogMessageContainer);
                break;
            case 10000:
            case 10001:
                CreateConfirmationDialog(callid, dialogMessageContainer);
                break;
            case 10002:
                CreateSelectDialog(callid, dialogMessageContainer);
        }
    }

    /**
     * Each of the three buttons is added only when its flag in the container is true, and each
     * reports its own code: 1, 2 or 3.
     */
    private void CreateConfirmationDialog(final int callid, DialogMessageContainer dialogMessageContainer) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        // Back key and outside touches do not dismiss it, so the dialog closes only through one of
        // its buttons.
        alert.setCancelable(false);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setTitle(dialogMessageContainer.Title());
        alert.setMessage(dialogMessageContainer.Msg());
        if (dialogMessageContainer.Positive()) {
            alert.setPositiveButton(dialogMessageContainer.PositiveTitle(), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the global container at click time rather than the one passed in when
                    // the dialog was built.
                    DialogMessageContainer dialogMessageContainer = mGlobals.dialogMessageContainer;
                    if (dialogMessageContainer.getListener() != null) {
                        try {
                            DialogResultContainer dialogResultContainer = new DialogResultContainer();
                            dialogMessageContainer.getListener().DialogMessageResultNotify(dialogMessageContainer.CallId(), 1, dialogResultContainer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        if (dialogMessageContainer.Neutral()) {
            alert.setNeutralButton(dialogMessageContainer.NeutralTitle(), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogMessageContainer dialogMessageContainer = mGlobals.dialogMessageContainer;
                    if (dialogMessageContainer.getListener() != null) {
                        try {
                            DialogResultContainer dialogResultContainer = new DialogResultContainer();
                            dialogMessageContainer.getListener().DialogMessageResultNotify(dialogMessageContainer.CallId(), 2, dialogResultContainer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        if (dialogMessageContainer.Negative()) {
            alert.setNegativeButton(dialogMessageContainer.NegativeTitle(), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogMessageContainer dialogMessageContainer = mGlobals.dialogMessageContainer;
                    if (dialogMessageContainer.getListener() != null) {
                        try {
                            DialogResultContainer dialogResultContainer = new DialogResultContainer();
                            dialogMessageContainer.getListener().DialogMessageResultNotify(dialogMessageContainer.CallId(), 3, dialogResultContainer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        alert.show();
    }

    /**
     * Builds a text, integer or decimal entry field prefilled from the container's
     * DialogResultContainer, with OK and Cancel buttons.
     */
    private void CreateInputDialog(final int callid, DialogMessageContainer dialogMessageContainer) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setTitle(dialogMessageContainer.Title());
        // Only call ids below 5 get the inflated field and the two buttons; ids 1, 2 and 3 also
        // set the input type and prefill.
        if (callid < 5) {
            final View inputView = LayoutInflater.from(mActivity).inflate(R.layout.input_text_dialog, null);
            final EditText edit = (EditText) inputView.findViewById(R.id.dialog_edittext);
            if (callid == 1) {
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                edit.setText(String.valueOf(dialogMessageContainer.DialogResultContainer().Text()));
            } else if (callid == 2) {
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                edit.setText(String.valueOf(dialogMessageContainer.DialogResultContainer().Number()));
            } else if (callid == 3) {
                // Allows a decimal point; the prefill is the BigDecimal's plain string form.
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                edit.setText(String.valueOf(dialogMessageContainer.DialogResultContainer().Decimal().toString()));
            }
            alert.setView(inputView);

            alert.setPositiveButton("OK", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Hides the soft keyboard first, using the input view's window token, before
                    // the listener is notified.
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
                    DialogMessageContainer dialogMessageContainer = mGlobals.dialogMessageContainer;
                    if (dialogMessageContainer.getListener() != null) {
                        try {
                            DialogResultContainer dialogResultContainer = new DialogResultContainer();
                            EditText edit = (EditText) inputView.findViewById(R.id.dialog_edittext);
                            if (callid == 1) {
                                dialogResultContainer.Text(edit.getText().toString());
                            } else if (callid == 2) {
                                // An empty or non-numeric entry, or one past int range such as
                                // 3000000000, throws in parseInt and leaves 0.
                                int number = 0;
                                try {
                                    number = Integer.parseInt(edit.getText().toString());
                                } catch (Exception e) {
                                    // unparsable input keeps 0
                                }
                                dialogResultContainer.Number(number);
                            } else if (callid == 3) {
                                // Text such as "3.50" yields 3.50 with its scale kept; "" or "abc"
                                // throws and leaves 0.
                                BigDecimal decimal = new BigDecimal(0);
                                try {
                                    decimal = new BigDecimal(edit.getText().toString());
                                } catch (Exception e) {
                                    // unparsable input keeps 0
                                }
                                dialogResultContainer.Decimal(decimal);
                            }
                            // OK always reports code 1, even when the number could not be parsed
                            // and 0 was sent.
                            dialogMessageContainer.getListener().DialogMessageResultNotify(dialogMessageContainer.CallId(), 1, dialogResultContainer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            alert.setNegativeButton("Cancel", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
                    DialogMessageContainer dialogMessageContainer = mGlobals.dialogMessageContainer;
                    if (dialogMessageContainer.getListener() != null) {
                        try {
                            DialogResultContainer dialogResultContainer = new DialogResultContainer();
                            // Cancel reports code 3 with an empty result container.
                            dialogMessageContainer.getListener().DialogMessageResultNotify(dialogMessageContainer.CallId(), 3, dialogResultContainer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        alert.show();
    }

    /**
     * Shows a single-choice list from the container's Items and reports the chosen item and its
     * index.
     */
    private void CreateSelectDialog(final int callid, DialogMessageContainer dialogMessageContainer) {
        // This starts at the preselected item before each show, and a tap changes it.
        mSelectIndex = dialogMessageContainer.ItemIndex();
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setTitle(dialogMessageContainer.Title());

        OnClickListener SelectedItemListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                mSelectIndex = index;
            }
        };
        // ItemIndex sets the checked row; -1 shows no row checked.
        alert.setSingleChoiceItems(dialogMessageContainer.Items(), dialogMessageContainer.ItemIndex(), SelectedItemListener);
        alert.setPositiveButton(dialogMessageContainer.PositiveTitle(), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogMessageContainer dialogMessageContainer = mGlobals.dialogMessageContainer;
                DialogResultContainer dialogResultContainer = new DialogResultContainer();
                // With ItemIndex 2 and a tap on row 0, mSelectIndex is 0, so Items()[0] and index
                // 0 go out with code 1; with -1 and no tap, code 3 is sent instead.
                if (mSelectIndex > -1) {
                    dialogResultContainer.SelectedItem(dialogMessageContainer.Items()[mSelectIndex]);
                    dialogResultContainer.SelectedItemIndex(mSelectIndex);
                    dialogMessageContainer.getListener().DialogMessageResultNotify(dialogMessageContainer.CallId(), 1, dialogResultContainer);
                } else {
                    dialogMessageContainer.getListener().DialogMessageResultNotify(dialogMessageContainer.CallId(), 3, dialogResultContainer);
                }
            }
        });
        alert.setNegativeButton(dialogMessageContainer.NegativeTitle(), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogMessageContainer dialogMessageContainer = mGlobals.dialogMessageContainer;
                DialogResultContainer dialogResultContainer = new DialogResultContainer();
                // The negative button always reports code 3 with no selection, even if a row was
                // tapped.
                dialogMessageContainer.getListener().DialogMessageResultNotify(dialogMessageContainer.CallId(), 3, dialogResultContainer);
            }
        });

        alert.show();
    }

    /**
     * Prefills the picker from the container's Year, MonthOfYear and DayOfMonth; the month must be
     * 0-based, as DatePickerDialog expects.
     */
    protected void CreateDatePickerDialog() {
        DialogMessageContainer dialogMessageContainer = mGlobals.dialogMessageContainer;
        int year = dialogMessageContainer.Year();
        int monthOfYear = dialogMessageContainer.MonthOfYear();
        int dayOfMonth = dialogMessageContainer.DayOfMonth();
        // The result goes through mDateSetListener, which reports code 10.
        DatePickerDialog dialog = new DatePickerDialog(mActivity, android.R.style.Theme_Black_NoTitleBar, mDateSetListener, year, monthOfYear, dayOfMonth);
        dialog.show();
    }
}
