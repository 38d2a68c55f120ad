/*
 * Reads raw NMEA sentences through an NmeaManager listener and updates Globals. Three GSA variants
 * each set a flag for a 2D or 3D fix. An RMC sentence with status A stores latitude and longitude,
 * and PGRME and PGRMM set accuracy and datum. After each sentence, gotDate is stamped and
 * LocationEffective is set when any GSA flag is up and the last RMC was valid. LocationEffective
 * drops back to false once more than 60 s pass without that. onResume and onBind start listening;
 * onPause, onUnbind and onDestroy stop it.
 */
package org.renmelix.pocketpm2p5sensor.gps;

import android.content.Context;
import android.location.GpsStatus;
import android.util.Log;
import android.util.Pair;

import java.util.Date;
import java.util.HashMap;

import org.renmelix.pocketpm2p5sensor.Globals;
import org.renmelix.pocketpm2p5sensor.gpsnmea.NmeaFactory;
import org.renmelix.pocketpm2p5sensor.gpsnmea.NmeaGpgga;
import org.renmelix.pocketpm2p5sensor.gpsnmea.NmeaGpgsa;
import org.renmelix.pocketpm2p5sensor.gpsnmea.NmeaGprmc;
import org.renmelix.pocketpm2p5sensor.gpsnmea.NmeaManager;
import org.renmelix.pocketpm2p5sensor.gpsnmea.NmeaPgrme;
import org.renmelix.pocketpm2p5sensor.gpsnmea.NmeaPgrmm;

public class GpsNmea {
	private final String TAG = "GpsStatus";
	private Globals	mGlobals;
	private NmeaManager mNmeaManager;
	private NmeaFactory mNmeaFactory;
	/**
	 * Holds one entry per key from getPair, so a newer sentence replaces the older one under the
	 * same key.
	 */
	private HashMap<String, String> mHash = new HashMap<>();
	/**
	 * Each of these three flags is true when its GSA sentence's mode2 is 2 or 3. They persist
	 * until the same sentence type arrives again.
	 */
	private boolean GpsMode2A = false;	// GPS Mode 2
	private boolean GpsMode2B = false;	// GSA Mode 2
	private boolean GpsMode2C = false;	// QZGSA Mode 2
	/**
	 * Set by RMC status A and cleared by any other RMC status.
	 */
	private boolean GpsDataEffective = false;
	public GpsNmea(Context context,Globals globals) {
		// Create Gps Class
		mGlobals = globals;
		// NMEA Function Class
		mNmeaManager = new NmeaManager(context);
		mNmeaFactory = new NmeaFactory();
    	if(mNmeaManager != null) {
    		try {
				GpsMode2A = false;
				GpsMode2B = false;
				GpsMode2C = false;
				GpsDataEffective = false;
    	       	// GPS Module Initialize
    			if( mGlobals.Latitude  == null ) mGlobals.Latitude  = new LatLong();
    			// Created here because execNmea writes into these objects without a null check.
    			if( mGlobals.Longitude == null ) mGlobals.Longitude = new LatLong();
				mGlobals.LocationEffective = false;
				mGlobals.GpsFirstFix = false;
				// Gives the 60-second age check a start time before any fix.
				mGlobals.gotDate = new Date(System.currentTimeMillis()); // 現在の日付と時刻を取得
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
	}
	public void onResume() {
     	if (mNmeaManager != null) {
     		mNmeaManager.addNmeaListener(GpsStatuslistener); // NMEA Listener Start
     		mNmeaManager.requestLocationUpdates();
    	}
	}
	public void onBind() {onResume();}
	public void onPause() {
		if(mNmeaManager != null) {
			mNmeaManager.removeNmeaListener();
			mNmeaManager.removeUpdates();
		}
	}
	public void onUnbind() {onPause();}
	public void onDestroy() {onPause();}
	
	GpsStatus.NmeaListener GpsStatuslistener = new GpsStatus.NmeaListener() {
		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			execNmea(timestamp, nmea);
		}
	};

	/**
	 * Nmeaを処理します。
	 * @param timestamp		取得日時
	 * @param nmea			測位結果
	 */
	private void execNmea(long timestamp, String nmea) {
		mNmeaFactory.setTimestamp(timestamp);
		// Dispatches on the returned sentence id. Ids not matched below are still stored and
		// logged.
		String sentenceId = mNmeaFactory.parse(nmea);

	    if ("$GPGSA".equals(sentenceId)) {
	        NmeaGpgsa gsa = mNmeaFactory.getGSA();
	        if(gsa != null) {
				// In NMEA GSA, mode 2 is a 2D fix and 3 a 3D fix; 1 means no fix.
				GpsMode2A = (gsa.mode2 == 2||gsa.mode2 == 3);
				// Accuracy also comes from PGRME, so it holds whichever of the GSA PDOP or the
				// PGRME error arrived last.
				mGlobals.Accuracy = gsa.pdop;
			}
	    } else if ("$GPGGA".equals(sentenceId)) {
	        new NmeaGpgga(nmea); // GPGGA
	    } else if ("$GPGSV".equals(sentenceId)) {
	    } else if ("$GPRMC".equals(sentenceId)) {
	        NmeaGprmc rmc = mNmeaFactory.getRMC();
	        if (rmc != null) {
	        	// ステータス(A→有効, V→無効)
	        	if (rmc.status.equals("A")) {
	        		// 緯度経度を取得
					GpsDataEffective = true;
					// Uses the objects the constructor guaranteed, so these calls do not need a
					// null check.
					mGlobals.Latitude.DecimalDegrees(rmc.latitude);
					mGlobals.Longitude.DecimalDegrees(rmc.longitude);
				} else {
					// Any status other than A, such as V, clears validity, and the stored position
					// keeps its last value.
					GpsDataEffective = false;
				}
	        }
	    } else if ("$GNGSA".equals(sentenceId)) {
			// The GNGSA sentence feeds the second flag, so a fix reported there counts as well.
			NmeaGpgsa gngsa = mNmeaFactory.getGnGSA();
			if(gngsa != null) {
				GpsMode2B = (gngsa.mode2 == 2||gngsa.mode2 == 3);
			}
	    } else if ("$QZGSA".equals(sentenceId)) {
			NmeaGpgsa qzssgsa = mNmeaFactory.getQzGSA();
			if(qzssgsa != null) {
				GpsMode2C = (qzssgsa.mode2 == 2||qzssgsa.mode2 == 3);
			}
	    } else if ("$QZGSV".equals(sentenceId)) {
	    } else if ("$PGLOR".equals(sentenceId)) {
	    } else if ("$PGRME".equals(sentenceId)) {
	    	NmeaPgrme pgrme = new NmeaPgrme(nmea);
	    	if (pgrme != null) {
				mGlobals.Accuracy = pgrme.SphericalError;
				mGlobals.AccuracyUnit = pgrme.SphericalUnit;
			}
	    } else if ("$PGRMM".equals(sentenceId)) {
	    	NmeaPgrmm pgrmm = new NmeaPgrmm(nmea);
	    	if (pgrmm != null) {
				mGlobals.Datum = pgrmm.Datum;
			}
	    }
		// HashMapにNMEA文を保存
		Pair<String, String> p = mNmeaFactory.getPair();
		// Runs for every sentence, including ids with no branch above.
		mHash.put(p.first, p.second);

		String str = "";
		// HashMap iteration order is not defined, so the logged lines are not in order of arrival.
		for (String key : mHash.keySet()) {
			str += mHash.get(key) + "\n";
		}
		Log.d("NMEA", str);

		// GPS Status
		// 測位モード(2D/3D)とRMCのステータスが有効なら取得日時を更新する
		if(!(GpsMode2A||GpsMode2B||GpsMode2C)||!GpsDataEffective) {
		} else {
			// Reached only when some GSA flag is up and GpsDataEffective is true. For example, a
			// GSA with mode2 3 followed by an RMC with status A stamps the time on that RMC.
			mGlobals.gotDate = new Date(System.currentTimeMillis());
			mGlobals.LocationEffective = true;
		}
		// どれかが取得したときから時間経過もチェック
		if(mGlobals.LocationEffective) {
			// Example: gotDate at 100000 ms and now at 161000 ms gives 61000 > 60000, so validity
			// is dropped. At exactly 60000 it stays true.
			if (System.currentTimeMillis() - mGlobals.gotDate.getTime() > 60 * 1000) {
				mGlobals.LocationEffective = false;
			}
		}
}
}
