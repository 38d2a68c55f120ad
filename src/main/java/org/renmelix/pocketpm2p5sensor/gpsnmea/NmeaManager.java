/*
 * Passes the location service's NMEA sentences to an old-style GpsStatus.NmeaListener. It also
 * keeps a GPS location request open so that sentences keep arriving. addNmeaListener and
 * requestLocationUpdates both do nothing unless fine location permission is granted. At most one
 * listener adapter is registered at a time. Callbacks for both the adapter and the location
 * request run on the main looper.
 */
package org.renmelix.pocketpm2p5sensor.gpsnmea;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

/**
 * Hands the NMEA sentences of the location service to a GpsStatus.NmeaListener, and keeps the GPS
 * provider running so that they flow. Nothing is registered without the fine location permission.
 */
@SuppressWarnings("deprecation")
public class NmeaManager {
	private Context mContext;
	private LocationManager mLocationManager;
	private OnNmeaMessageListener mNmeaMessageListener;
	/**
	 * Location updates are ignored. removeUpdates must get the same object that
	 * requestLocationUpdates was given, so this field is never reassigned.
	 */
	private LocationListener mLocationListener = location -> {};

	public NmeaManager(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private boolean permitted() {
		return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public void addNmeaListener(GpsStatus.NmeaListener listener) {
		if (!permitted()) return;
		// Drops the adapter from an earlier call, so a second call does not deliver every sentence
		// twice.
		removeNmeaListener();
		// The new interface passes (message, timestamp) and the old one takes (timestamp,
		// message), so the arguments are swapped here.
		mNmeaMessageListener = (message, timestamp) -> listener.onNmeaReceived(timestamp, message);
		mLocationManager.addNmeaListener(mNmeaMessageListener, new Handler(Looper.getMainLooper()));
	}

	public void requestLocationUpdates() {
		if (!permitted()) return;
		// Asks for updates at most every 1000 ms, with no minimum distance.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
	}

	public void removeNmeaListener() {
		if (mNmeaMessageListener != null) {
			mLocationManager.removeNmeaListener(mNmeaMessageListener);
			// Clearing the field makes a second remove call do nothing.
			mNmeaMessageListener = null;
		}
	}

	public void removeUpdates() {
		mLocationManager.removeUpdates(mLocationListener);
	}
}
