package org.renmelix.pocketpm2p5sensor.gpsnmea;

/** Garmin PGRMM: the map datum in use. */
public class NmeaPgrmm {
	public String Datum;

	public NmeaPgrmm(String nmea) {
		Datum = NmeaFactory.field(NmeaFactory.fields(nmea), 1);
	}
}
