package org.renmelix.pocketpm2p5sensor.gpsnmea;

/** Garmin PGRME: estimated errors; SphericalError and its unit are the overall (spherical) one. */
public class NmeaPgrme {
	public float SphericalError;
	public String SphericalUnit = "";

	public NmeaPgrme(String nmea) {
		String[] fields = NmeaFactory.fields(nmea);
		SphericalUnit = NmeaFactory.field(fields, 6);
		try {
			SphericalError = Float.parseFloat(NmeaFactory.field(fields, 5));
		} catch (NumberFormatException e) {
			// no estimate
		}
	}
}
