/*
 * Feeds fixes from Android's LocationManager into the shared Globals. The constructor fills
 * Globals from the GPS provider's last known fix, if location permission is held, and sets
 * LastPosition to true. onResume, only while the GPS provider is enabled, registers this listener
 * on every enabled provider. onLocationChanged then writes each live fix into Globals, moves the
 * previous time into TimeG_BF and clears LastPosition. onPause and onDestroy unregister the
 * listener, so pair each onResume with onPause.
 */
package org.renmelix.pocketpm2p5sensor.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.List;

import org.renmelix.pocketpm2p5sensor.Globals;

// GPS Class by android gps system
public class GpsLocation implements LocationListener {
	private Globals mGlobals;
	private Context mContext;							// Main Context
	private LocationManager mLocationManager = null;	// LocationManager Instance

    public GpsLocation(Context context,Globals globals) {
    	mContext = context;
    	mGlobals = globals;
    	// Location Service Init
    	mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    	if (mLocationManager != null) {
    		try {
    			// Returns only when both fine and coarse permission are missing; either one alone
    			// lets it continue. On return Globals is left as it was.
    			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
    	    	// Reads only the GPS provider's cached fix. This is null when that provider has
    	    	// none, and then nothing is written.
    	    	Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	    	if ( location != null ) {
    	    		// Last known position
    	    		if ( mGlobals.Latitude  == null )  mGlobals.Latitude  = new LatLong();
    	    		if ( mGlobals.Longitude == null )  mGlobals.Longitude = new LatLong();
    	    		mGlobals.Latitude.DecimalDegrees(location.getLatitude());
    	    		mGlobals.Longitude.DecimalDegrees(location.getLongitude());
    	    		mGlobals.Accuracy    = location.getAccuracy(); // ACCURACY
    	    		mGlobals.Altitude    = location.getAltitude();
    	    		mGlobals.TimeG       = location.getTime();
    	    		// 0 marks that the cached fix has no earlier fix time.
    	    		mGlobals.TimeG_BF    = 0L;
    	    		mGlobals.Speed       = location.getSpeed();
    	    		mGlobals.Bearing     = location.getBearing();
    	    		// True marks values taken from a cached fix. The first live fix sets it back
    	    		// to false.
    	    		mGlobals.LastPosition= true;
    	    	}
    		}
			catch (Exception e) {
				e.printStackTrace();
    		}
    	}
    }

    public void onResume() {
		// GPS Lock Start
    	if (mLocationManager!=null) {
			try {
				// GPSが有効になっているか確認
				boolean exists = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (exists) {
					if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					// 全プロバイダーのイベントをリスナーに通知
					List<String> providerList = mLocationManager.getProviders(true);
					for (String provider : providerList) {
						// Asks for updates at most every 1000 ms and for moves of at least 1 m.
						mLocationManager.requestLocationUpdates(provider, 1000, 1,this);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
	public void onPause() {
	   	// removeUpdates(this) drops this listener from every provider it was registered on.
	   	if (mLocationManager!=null) mLocationManager.removeUpdates(this);	// Stop Listener
	}
	
	public void onDestroy() {
	   	if(mLocationManager != null) {
	   		try {
	   			// Errors here are swallowed so teardown cannot throw.
	   			mLocationManager.removeUpdates(this);
	   		}
	   		catch(Exception e) {
	   		}
	   	}
	}

    @Override
    public void onLocationChanged(Location location) {
    	if(mGlobals.Latitude==null ) mGlobals.Latitude = new LatLong();
    	if(mGlobals.Longitude==null) mGlobals.Longitude= new LatLong();
    	mGlobals.Latitude.DecimalDegrees(location.getLatitude());
    	mGlobals.Longitude.DecimalDegrees(location.getLongitude());
    	mGlobals.Accuracy     = location.getAccuracy(); // Android Accuracy
    	mGlobals.Altitude     = location.getAltitude();
		// Must run before TimeG is replaced. For example, fixes at 10000 ms and then 11000 ms
		// leave TimeG_BF 10000 and TimeG 11000, so their difference gives the gap between fixes.
		mGlobals.TimeG_BF     = mGlobals.TimeG;
    	mGlobals.TimeG        = location.getTime();
    	mGlobals.Speed        = location.getSpeed();
    	mGlobals.Bearing      = location.getBearing();
		mGlobals.LastPosition = false;
    }
    
    @Override
    public void onProviderDisabled(String provider) {
        // Provider enable and disable events change nothing; toString() has no effect.
        provider.toString();
    }
    
    @Override
    public void onProviderEnabled(String provider) {
    	provider.toString();
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
		// Stores the provider's raw status code as given.
		mGlobals.Status = status;
    }
}
