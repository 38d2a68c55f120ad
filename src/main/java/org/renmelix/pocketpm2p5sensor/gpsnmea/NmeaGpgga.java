package org.renmelix.pocketpm2p5sensor.gpsnmea;

/** GGA: fix quality (0 none) and altitude above mean sea level; unreadable fields stay 0. */
public class NmeaGpgga {
	public int quality;
	public double altitude;

	public NmeaGpgga(String nmea) {
		String[] fields = NmeaFactory.fields(nmea);
		try {
			quality = Integer.parseInt(NmeaFactory.field(fields, 6));
			altitude = Double.parseDouble(NmeaFactory.field(fields, 9));
		} catch (NumberFormatException e) {
			// no fix
		}
	}
}
