package org.renmelix.pocketpm2p5sensor.gpsnmea;

/** RMC: status ("A" valid, "V" void) and the position in signed decimal degrees. */
public class NmeaGprmc {
	public final String status;
	public final double latitude;
	public final double longitude;

	NmeaGprmc(String[] fields) {
		status = fields[2];
		if ("A".equals(status)) {
			latitude = NmeaFactory.degrees(fields[3], fields[4]);
			longitude = NmeaFactory.degrees(fields[5], fields[6]);
		} else {
			latitude = 0;
			longitude = 0;
		}
	}
}
