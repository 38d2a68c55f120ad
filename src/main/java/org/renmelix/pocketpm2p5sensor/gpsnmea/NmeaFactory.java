package org.renmelix.pocketpm2p5sensor.gpsnmea;

import android.util.Pair;

/**
 * Reads one NMEA sentence at a time. parse gives its id ("$GPRMC", ...); the getters give the
 * sentence read last when it is of their kind and could be read, otherwise null.
 */
public class NmeaFactory {
	private long mTimestamp;
	private String mId = "";
	private String mSentence = "";
	private NmeaGpgsa mGsa;
	private NmeaGprmc mRmc;

	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	public String parse(String nmea) {
		mSentence = nmea.trim();
		String[] fields = fields(mSentence);
		mId = fields[0];
		mGsa = null;
		mRmc = null;
		try {
			if (mId.endsWith("GSA")) {
				mGsa = new NmeaGpgsa(fields);
			} else if (mId.endsWith("RMC")) {
				mRmc = new NmeaGprmc(fields);
			}
		} catch (RuntimeException e) {
			// a short or malformed sentence gives no object
		}
		return mId;
	}

	public NmeaGpgsa getGSA() {return "$GPGSA".equals(mId) ? mGsa : null;}
	public NmeaGpgsa getGnGSA() {return "$GNGSA".equals(mId) ? mGsa : null;}
	public NmeaGpgsa getQzGSA() {return "$QZGSA".equals(mId) ? mGsa : null;}
	public NmeaGprmc getRMC() {return mRmc;}

	public Pair<String, String> getPair() {
		return new Pair<>(mId, mSentence);
	}

	/** The comma-separated fields of a sentence, without its "*hh" checksum. */
	static String[] fields(String nmea) {
		String body = nmea.trim();
		int star = body.indexOf('*');
		if (star >= 0) {
			body = body.substring(0, star);
		}
		return body.split(",", -1);
	}

	static String field(String[] fields, int index) {
		return index < fields.length ? fields[index] : "";
	}

	/** ddmm.mmmm (or dddmm.mmmm) and its hemisphere as signed decimal degrees. */
	static double degrees(String value, String hemisphere) {
		double raw = Double.parseDouble(value);
		int deg = (int) (raw / 100);
		double decimal = deg + (raw - deg * 100) / 60.0;
		return ("S".equals(hemisphere) || "W".equals(hemisphere)) ? -decimal : decimal;
	}
}
