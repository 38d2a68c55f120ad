/*
 * Keeps an angle as absolute decimal degrees plus a separate sign, and splits it into whole
 * degrees, whole minutes and fractional seconds whenever it is set. The copy constructor and Clone
 * rebuild from the signed value.
 */
package org.renmelix.pocketpm2p5sensor.gps;

public class LatLong {
	private double decimalDegrees;
	public double DecimalDegrees() {return decimalDegrees;}
	private int  sign;
	public void DecimalDegrees(double value) {
		if(value<0.0) sign = -1; else sign = 1;
		decimalDegrees=  Math.abs(value);
		degrees =  (int)decimalDegrees;
		// Example: -35.5125 gives sign -1 and degrees 35. The minute value is 0.5125 × 60 = 30.75,
		// so minutes is 30, and seconds is 0.75 × 60 = 45.0, within floating-point rounding.
		double minuteDecimal	= (decimalDegrees-degrees)*60.0;
		minutes = (int)minuteDecimal;
		seconds = (minuteDecimal-minutes)*60.0;
	}
	public int Sign() {return sign;}
	private int degrees;
	public int Degrees() {return degrees;}
	private int minutes;
	public int Minutes() {return minutes;}
	private double seconds;
	public double Seconds() {return seconds;}
	
	public LatLong() {	// Constructor
		
	}
	
	public LatLong(LatLong source) {	// CopyConstructor
		// Multiplying by sign restores the negative value before it is split again.
		DecimalDegrees(source.decimalDegrees * source.sign);
	}
	
	public LatLong Clone() {	// Clone
		return new LatLong(this);
	}
}
