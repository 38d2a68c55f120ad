package org.renmelix.pocketpm2p5sensor.gpsnmea;

/** GSA: fix mode (mode2: 1 none, 2 2D, 3 3D) and the position dilution of precision. */
public class NmeaGpgsa {
	public final int mode2;
	public final float pdop;

	NmeaGpgsa(String[] fields) {
		mode2 = Integer.parseInt(fields[2]);
		String value = NmeaFactory.field(fields, 15);
		pdop = value.isEmpty() ? 0 : Float.parseFloat(value);
	}
}
