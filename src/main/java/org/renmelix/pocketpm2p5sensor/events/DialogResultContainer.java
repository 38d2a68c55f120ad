/*
 * Carries the values a dialog hands back: a text, an int, six BigDecimal slots, a selected item
 * with its index, and a date. Every field has a default (empty string, 0, BigDecimal zero, index
 * -1, zero date parts), so a slot the dialog never fills reads as that default.
 */
package org.renmelix.pocketpm2p5sensor.events;

import java.math.BigDecimal;

public class DialogResultContainer {
	
	// Inside Datas
	private String mText = "";
	public String Text() {return mText.toString();}
	/**
	 * value.toString() runs here, so Text(null) throws NullPointerException when it is set, not
	 * later when it is read. SelectedItem(String) behaves the same way.
	 */
	public void Text(String value) {mText = value.toString();}
	
	private int mNumber = 0;
	public int Number() {return mNumber;} // primitive Result
	
	public void Number(int value) {mNumber = value;}
	
	/**
	 * Starts at zero with scale 0. BigDecimal is immutable, so the getter hands out the stored
	 * instance.
	 */
	private BigDecimal mDecimal = new BigDecimal(0);
	public BigDecimal Decimal() {return mDecimal;} // Bignum Result #1
	public void Decimal(BigDecimal value) {mDecimal = value;}
	
	private BigDecimal mDecimal2 = new BigDecimal(0);
	public BigDecimal Decimal2() {return mDecimal2;} // Bignum Result #2
	public void Decimal2(BigDecimal value) {mDecimal2 = value;}
	
	private BigDecimal mDecimal3 = new BigDecimal(0);
	public BigDecimal Decimal3() {return mDecimal3;} // Bignum Result #3
	public void Decimal3(BigDecimal value) {mDecimal3 = value;}
	
	private BigDecimal mDecimal4 = new BigDecimal(0);
	public BigDecimal Decimal4() {return mDecimal4;} // Bignum Result #4
	public void Decimal4(BigDecimal value) {mDecimal4 = value;}
	
	private BigDecimal mDecimal5 = new BigDecimal(0);
	public BigDecimal Decimal5() {return mDecimal5;} // Bignum Result #5
	public void Decimal5(BigDecimal value) {mDecimal5 = value;}
	
	private BigDecimal mDecimal6 = new BigDecimal(0);
	public BigDecimal Decimal6() {return mDecimal6;} // Bignum Result #6
	public void Decimal6(BigDecimal value) {mDecimal6 = value;}
	
	private String mSelectedItem = "";
	public String SelectedItem() {return mSelectedItem.toString();}
	public void SelectedItem(String value) {mSelectedItem = value.toString();}
	
	/**
	 * -1 is not a valid array index, so it means no item has been chosen yet.
	 */
	private int mSelectedItemIndex = -1;
	public int SelectedItemIndex() {return mSelectedItemIndex;}
	public void SelectedItemIndex(int value) {mSelectedItemIndex = value;}
	
	// Date
	private int year = 0, monthOfYear = 0, dayOfMonth = 0;
	public int Year() {return year;}
	public void Year(int value) {year = value;}
	public int MonthOfYear() {return monthOfYear;}
	public void MonthOfYear(int value) {monthOfYear = value;}
	public int DayOfMonth() {return dayOfMonth;}
	public void DayOfMonth(int value) {dayOfMonth = value;}

}
