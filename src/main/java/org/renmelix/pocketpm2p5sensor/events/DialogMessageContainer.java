/*
 * Holds the setup for a message dialog: a caller-chosen call id, message and title text, whether
 * the positive, neutral and negative buttons show and their labels, an optional item list with a
 * preset index, and a date. The constructor presets that date to today. It also carries a callback
 * handler and a result container, and the handler's method receives the call id, an event number
 * and such a container. Each property has a getter and a setter with the same name.
 */
package org.renmelix.pocketpm2p5sensor.events;

import java.util.Calendar;

public class DialogMessageContainer {
	// Call ID which is set by the application
	private int mCallId = 0;
	public int CallId() {return mCallId;}
	public void CallId(int value) {mCallId = value;}
	
	private String mMsg = "";
	/**
	 * Expects a non-null message: after Msg(null), this getter throws NullPointerException. The
	 * same holds for Title().
	 */
	public String Msg()  		{return mMsg.toString();}
	public void   Msg(String value) 	{mMsg= value;}
	
	private String mTitle = "";
	public String Title()  		{return mTitle.toString();}
	public void   Title(String value) 	{mTitle = value;}


	private boolean mPositive = true;
	public boolean Positive() {return mPositive;}
	public void Positive(boolean value) {mPositive = value;}
	

	private String mPositiveTitle = "OK";
	public String PositiveTitle() {return mPositiveTitle;}
	public void PositiveTitle(String value) {mPositiveTitle = value;}


	private boolean mNeutral = false;
	public boolean Neutral() {return mNeutral;}
	public void Neutral(boolean value) {mNeutral = value;}
	
	private String  mNeutralTitle = "SKIP";
	public String NeutralTitle() {return mNeutralTitle;}
	public void NeutralTitle(String value) {mNeutralTitle = value;}


	private boolean mNegative = false;
	public boolean Negative() {return mNegative;}
	public void Negative(boolean value) {mNegative = value;}

	
	private String  mNegativeTitle = "NG";
	public String NegativeTitle() {return mNegativeTitle;}
	public void NegativeTitle(String value) {mNegativeTitle = value;}

	private DialogMessageCallbackHandler 		mDialogMessageCallbackHandler   = null;
	public DialogMessageCallbackHandler getListener() { return mDialogMessageCallbackHandler; }
	public void setListener(DialogMessageCallbackHandler listener) { mDialogMessageCallbackHandler = listener; }
	/**
	 * Puts the handler back to null, the state it starts in.
	 */
	public void removeListener() {
		mDialogMessageCallbackHandler = null;
	}

	// Inside Containers
	private DialogResultContainer data = new DialogResultContainer();
	/**
	 * Returns the held object itself, not a copy, so values written through it are seen by anyone
	 * holding this container.
	 */
	public DialogResultContainer DialogResultContainer() {return data;}
	public void  DialogResultContainer(DialogResultContainer value) {data = value;}
	// Items
	private String[] mItems;
	/**
	 * Stays null until Items(String[]) is called.
	 */
	public String[] Items() {return mItems;}
	public void Items(String[] value) {mItems=value;}
	/**
	 * Defaults to 0 when no index is set.
	 */
	private int mItemIndex;
	public int ItemIndex() {return mItemIndex;}
	public void ItemIndex(int value) {mItemIndex = value;}
	
	// Date or Clock
	private int year, monthOfYear, dayOfMonth;
	public int Year() {return year;}
	public void Year(int value) {year = value;}
	public int MonthOfYear() {return monthOfYear;}
	public void MonthOfYear(int value) {monthOfYear = value;}
	public int DayOfMonth() {return dayOfMonth;}
	public void DayOfMonth(int value) {dayOfMonth = value;}

	public DialogMessageContainer() {
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so a container built in March stores 2 here, not 3.
		monthOfYear = calendar.get(Calendar.MONTH);
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
	}
	
}
