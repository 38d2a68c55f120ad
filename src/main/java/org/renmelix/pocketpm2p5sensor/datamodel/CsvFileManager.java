/*
 * Writes sensor readings to a CSV log and, optionally, a KML placemark file under the application
 * data directory, then asks the Android media scanner to index the files. Init must run first: it
 * sets the fixed CSV path and, when KmlOutput is 1, a timestamped KML path, creates the folder,
 * and resets the placemark buffer and header flag. Each LogPut call appends one CSV row built from
 * the shared Globals values. When a location is valid, it also builds a placemark that is either
 * appended straight to the KML file or buffered until LogFinish writes header, placemarks and
 * closing tags. IsInit(false) empties both paths, so later LogPut and LogFinish calls do nothing.
 */
package org.renmelix.pocketpm2p5sensor.datamodel;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.renmelix.pocketpm2p5sensor.Globals;

public class CsvFileManager {

	private Context mContext = null;
	private Globals mGlobals = null;
	/**
	 * Set true only by Init or IsInit(true); nothing in this class checks it, callers read it
	 * through IsInit().
	 */
	private boolean initFlag = false;
	private String filePath = "";
	/**
	 * KML file path; it stays empty unless KmlOutput is 1, and the length-below-5 checks in
	 * LogFinish, LogPut and IndexEntry treat a short value as "no KML file".
	 */
	private String filePath2 = "";
	private String folderPath = "";
	private boolean reIndex = false;
	/**
	 * Records that the KML header is already in filePath2, so streaming mode writes it once and
	 * LogFinish with an empty buffer closes the document only when a header exists.
	 */
	private boolean headerOut_flag = false;
	/**
	 * Placemark strings held when TrendTerm is not negative, written out as a block by LogFinish.
	 */
	private List<String> kmlBody = new ArrayList<String>();
	
	public CsvFileManager(Context context) {
		mContext = context;
		// The application context is cast to Globals, so the app's Application class must be
		// Globals or this throws ClassCastException.
		mGlobals = (Globals) mContext.getApplicationContext();
	}

	// IsInitを判定するメソッド
	public boolean IsInit(){
		return this.initFlag;
	}
	
	// initFlagをセットするメソッド
	public void IsInit(boolean flag){
		this.initFlag = flag;
		// 強制falseの場合、情報をクリア
		if(flag != true){
			this.filePath = "";
			this.filePath2 = "";
			this.kmlBody = new ArrayList<String>();
			this.reIndex = false;
			this.headerOut_flag = false;
		}
	}

    /**
     * dateTime is in epoch milliseconds and names the KML file as yyyyMMdd_HHmmss.kml in the
     * default time zone, so each session gets its own KML file, while every session appends to the
     * same pmlog.csv.
     */
    public void Init(long dateTime) {

    headerOut_flag = false;
    String strDate = "";
    SimpleDateFormat smplDateFormat = new SimpleDateFormat("yyyyMMdd");
    // The quoted '.kml' is literal pattern text, so format returns the whole file name with its
    // extension.
    SimpleDateFormat smplTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss'.kml'");

    strDate = "";
    if(mGlobals.KmlOutput==1){strDate=smplTimeFormat.format(new Date(dateTime));}
    // FilePathのセット
    this.folderPath = mGlobals.ApplicationDataDir + "pmlog/";
    this.filePath = mGlobals.ApplicationDataDir + "pmlog/pmlog.csv";
    this.filePath2 = "";
    if(mGlobals.KmlOutput==1){this.filePath2 = mGlobals.ApplicationDataDir + "pmlog/" + strDate;}

    // フォルダがある事の確認
    this.CheckFolder(this.filePath);
    this.kmlBody = new ArrayList<String>();

    // セットアップを完了にしておく
    this.initFlag = true;
    this.reIndex = false;
    this.headerOut_flag = false;
    }

	/**
	 * Writes the XML declaration, the opening kml and Document elements and six Style definitions,
	 * Mark1 to Mark6, that placemarks reference by styleUrl; the styles differ only in the icon
	 * colour parameter. Write errors are printed and swallowed, so the caller goes on writing.
	 */
	private void PutLogXmlHeader(BufferedWriter outBw){

    try {

    outBw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    		 + "<kml xmlns=\"http://earth.google.com/kml/2.2\">"
    		 + "<Document>\r\n");
    // Level1
    outBw.write("<Style id=\"Mark1\">\r\n");
    outBw.write("  <IconStyle>\r\n");
    outBw.write("    <scale>1</scale>\r\n");
    outBw.write("    <Icon>\r\n");
    // The & in the URL is escaped as &amp; because a bare ampersand is invalid XML.
    outBw.write("      <href>http://chart.apis.google.com/chart?chst=d_map_pin_letter&amp;chld=|00ff00|</href>\r\n");
    outBw.write("    </Icon>\r\n");
    outBw.write("  </IconStyle>\r\n");
    outBw.write("  <LineStyle>\r\n");
    outBw.write("    <color>FFFFFFCD</color>\r\n");
    outBw.write("    <width>4</width>\r\n");
    outBw.write("  </LineStyle>\r\n");
    outBw.write("</Style>\r\n");
    // Level2
    outBw.write("<Style id=\"Mark2\">\r\n");
    outBw.write("  <IconStyle>\r\n");
    outBw.write("    <scale>1</scale>\r\n");
    outBw.write("    <Icon>\r\n");
    outBw.write("      <href>http://chart.apis.google.com/chart?chst=d_map_pin_letter&amp;chld=|ffff00|</href>\r\n");
    outBw.write("    </Icon>\r\n");
    outBw.write("  </IconStyle>\r\n");
    outBw.write("  <LineStyle>\r\n");
    outBw.write("    <color>FFFFFFCD</color>\r\n");
    outBw.write("    <width>4</width>\r\n");
    outBw.write("  </LineStyle>\r\n");
    outBw.write("</Style>\r\n");
    // Level3
    outBw.write("<Style id=\"Mark3\">\r\n");
    outBw.write("  <IconStyle>\r\n");
    outBw.write("    <scale>1</scale>\r\n");
    outBw.write("    <Icon>\r\n");
    outBw.write("      <href>http://chart.apis.google.com/chart?chst=d_map_pin_letter&amp;chld=|ff9900|</href>\r\n");
    outBw.write("    </Icon>\r\n");
    outBw.write("  </IconStyle>\r\n");
    outBw.write("  <LineStyle>\r\n");
    outBw.write("    <color>FFFFFFCD</color>\r\n");
    outBw.write("    <width>4</width>\r\n");
    outBw.write("  </LineStyle>\r\n");
    outBw.write("</Style>\r\n");
    // Level4
    outBw.write("<Style id=\"Mark4\">\r\n");
    outBw.write("  <IconStyle>\r\n");
    outBw.write("    <scale>1</scale>\r\n");
    outBw.write("    <Icon>\r\n");
    outBw.write("      <href>http://chart.apis.google.com/chart?chst=d_map_pin_letter&amp;chld=|ff0000|</href>\r\n");
    outBw.write("    </Icon>\r\n");
    outBw.write("  </IconStyle>\r\n");
    outBw.write("  <LineStyle>\r\n");
    outBw.write("    <color>FFFFFFCD</color>\r\n");
    outBw.write("    <width>4</width>\r\n");
    outBw.write("  </LineStyle>\r\n");
    outBw.write("</Style>\r\n");
    // Level5
    outBw.write("<Style id=\"Mark5\">\r\n");
    outBw.write("  <IconStyle>\r\n");
    outBw.write("    <scale>1</scale>\r\n");
    outBw.write("    <Icon>\r\n");
    outBw.write("      <href>http://chart.apis.google.com/chart?chst=d_map_pin_letter&amp;chld=|ff00ff|</href>\r\n");
    outBw.write("    </Icon>\r\n");
    outBw.write("  </IconStyle>\r\n");
    outBw.write("  <LineStyle>\r\n");
    outBw.write("    <color>FFFFFFCD</color>\r\n");
    outBw.write("    <width>4</width>\r\n");
    outBw.write("  </LineStyle>\r\n");
    outBw.write("</Style>\r\n");
    // Level6
    outBw.write("<Style id=\"Mark6\">\r\n");
    outBw.write("  <IconStyle>\r\n");
    outBw.write("    <scale>1</scale>\r\n");
    outBw.write("    <Icon>\r\n");
    outBw.write("      <href>http://chart.apis.google.com/chart?chst=d_map_pin_letter&amp;chld=|cccccc|</href>\r\n");
    outBw.write("    </Icon>\r\n");
    outBw.write("  </IconStyle>\r\n");
    outBw.write("  <LineStyle>\r\n");
    outBw.write("    <color>FFFFFFCD</color>\r\n");
    outBw.write("    <width>4</width>\r\n");
    outBw.write("  </LineStyle>\r\n");
    outBw.write("</Style>\r\n");
    outBw.write("\r\n");

    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    } catch (Exception e){
        e.printStackTrace();
    }
    	
    }
	
	public void LogFinish(){


    // 書き込むファイルが無ければ抜ける
    if(this.filePath2.length()<5)
        return;

    // With no buffered placemarks (streaming mode, or nothing logged), only closing tags are
    // appended, and only after a header was written, so no file is created when nothing was
    // logged.
    if(kmlBody.size()<1){
    	if(headerOut_flag){
    			try {
    					// Append mode keeps the placemarks LogPut already streamed ahead of the
    					// closing tags.
    					FileOutputStream os = new FileOutputStream(this.filePath2, true);
    					OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
    					BufferedWriter outBw = new BufferedWriter(osw);
    					outBw.write("\r\n");
    					outBw.write("</Document></kml>\r\n");
    					outBw.flush();
    					outBw.close();
    					os.close();
    					this.IndexEntry(this.filePath2, "text/plain");
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				} catch (Exception e){
    					e.printStackTrace();
    				}
    	}
    	return;
    		}

    try {

        FileOutputStream os = new FileOutputStream(this.filePath2, true);
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
        BufferedWriter outBw = new BufferedWriter(osw);

        // Buffered mode writes header, all placemarks and closing tags in one pass.
        this.PutLogXmlHeader(outBw);
        headerOut_flag = true;
        for(String placemark : kmlBody){
            outBw.write(placemark);
        }

        outBw.write("\r\n");
        outBw.write("</Document></kml>\r\n");
        outBw.flush();
        outBw.close();
        os.close();
        this.IndexEntry(this.filePath2, "text/plain");

    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    } catch (Exception e){
        e.printStackTrace();
    }
    	
	}
	
	/**
	 * now_mSec feeds the date and time columns. Returns true once the CSV row is written and false
	 * if there is no path or the CSV write fails; KML errors in streaming mode are only printed
	 * and do not change the result.
	 */
	public boolean LogPut(long now_mSec){

    if(this.filePath.length()<5)
    return false;
  
    boolean mNewfileFlag =false;

    // A missing file (the open throws FileNotFoundException, an IOException) or an empty one gets
    // a header row first.
    try {
    FileInputStream in = new FileInputStream(this.filePath);
    if(in.available()<1){
        mNewfileFlag=true;
        reIndex=true;
    }
    in.close();
    } catch (IOException e) {
    	reIndex=true;
        mNewfileFlag=true;
    }

    SimpleDateFormat smpldateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd");
    SimpleDateFormat smplTimeFormat = new SimpleDateFormat("HH':'mm':'ss");
    // Locale.US symbols force a dot separator, so a comma-decimal locale can't split a value
    // across CSV columns; "0.0" keeps one decimal, e.g. 12.34 becomes "12.3".
    DecimalFormat  mDf1Digits = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    
    double dLatitude = mGlobals.Latitude.DecimalDegrees() * mGlobals.Latitude.Sign();
    double dLongitude = mGlobals.Longitude.DecimalDegrees() * mGlobals.Longitude.Sign();
	// The int cast truncates toward zero, e.g. 12.9 becomes 12 and -3.7 becomes -3.
	int intAltitude = (int)mGlobals.Altitude;
    float pm2p5_past_E2 = mGlobals.PM2p5;
    float pm10_past_E2 = mGlobals.PM10;

    // ファイルに書き出す
    try {

    FileOutputStream os = new FileOutputStream(this.filePath, true);
    OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
    BufferedWriter outBw = new BufferedWriter(osw);
    // Header part
    if(mNewfileFlag){
        // Rows end with "\r" followed by newLine(), giving "\r\n" where the line separator is
        // "\n".
        outBw.write("DATE,TIME,Latitude,Longitude,Altitude,PM2.5(ug/m3),PM10(ug/m3)\r");
        outBw.newLine();
    }
  
    // DATE
    String strDate = smpldateFormat.format(new Date(now_mSec));
    outBw.write(strDate);
    outBw.write(",");

    // TIME
    String strTime = smplTimeFormat.format(new Date(now_mSec));
    outBw.write(strTime);
    outBw.write(",");

    // Latitude,Longitude,Altitude
    if (mGlobals.LocationEffective) {
        outBw.write(String.valueOf(dLatitude));
        outBw.write(",");
        outBw.write(String.valueOf(dLongitude));
        outBw.write(",");
        outBw.write(String.valueOf(intAltitude));
        outBw.write(",");
    	}
    else
    {
        outBw.write(",,,");
    	}
  
    // PM2.5
    String strpm2p5_past = mDf1Digits.format(pm2p5_past_E2);
    outBw.write(strpm2p5_past);
    outBw.write(",");

    // PM10
    String strpm10_past = mDf1Digits.format(pm10_past_E2);
    outBw.write(strpm10_past);
    outBw.write("\r");
    outBw.newLine();

    //close
    outBw.flush();
    outBw.close();
    os.close();

    // Placemarks are built only with KML output on and a valid location, so the KML holds only
    // located points while the CSV holds every reading.
    if(mGlobals.KmlOutput==1){
    	if(mGlobals.LocationEffective){
    		String xmlBody = "";

    		xmlBody = xmlBody + "<Placemark>\r\n";
    		xmlBody = xmlBody + "  <name>" + strpm2p5_past + " ug/m3</name>\r\n";
    		xmlBody = xmlBody + "  <description>\r\n";
    		// CDATA lets the HTML div and br tags sit inside the description without XML escaping.
    		xmlBody = xmlBody + "    <![CDATA[<div dir=\"ltr\">";
    		xmlBody = xmlBody + "Date： " + strDate + "<br>";
    		xmlBody = xmlBody + "Time： " + strTime + "<br>";
    		xmlBody = xmlBody + "PM2.5： " + strpm2p5_past + "<br>";
    		xmlBody = xmlBody + "PM10 ： " + strpm10_past + "</div>]]>\r\n";
    		xmlBody = xmlBody + "  </description>\r\n";
    		// PM2.5の値でマーカー色のレベルを決める
    		if(pm2p5_past_E2<=15.4){xmlBody = xmlBody + "  <styleUrl>#Mark1</styleUrl>\r\n";}
    		else if(pm2p5_past_E2<=40.4){xmlBody = xmlBody + "  <styleUrl>#Mark2</styleUrl>\r\n";}
    		else if(pm2p5_past_E2<=65.4){xmlBody = xmlBody + "  <styleUrl>#Mark3</styleUrl>\r\n";}
    		else if(pm2p5_past_E2<=150.4){xmlBody = xmlBody + "  <styleUrl>#Mark4</styleUrl>\r\n";}
    		else if(pm2p5_past_E2<=250.4){xmlBody = xmlBody + "  <styleUrl>#Mark5</styleUrl>\r\n";}
    		else{xmlBody = xmlBody + "  <styleUrl>#Mark6</styleUrl>\r\n";}
    		xmlBody = xmlBody + "  <Point>\r\n";
		    xmlBody = xmlBody + "    <altitudeMode>absolute</altitudeMode>\r\n";
    		// KML coordinates are ordered longitude, latitude, altitude.
    		xmlBody = xmlBody + "    <coordinates>" + String.valueOf(dLongitude) + "," +  String.valueOf(dLatitude) + "," + String.valueOf(intAltitude) + "</coordinates>\r\n";
    		xmlBody = xmlBody + "  </Point>\r\n";
    		xmlBody = xmlBody + "</Placemark>\r\n";

    		// A negative TrendTerm appends each placemark to the KML file as it comes, writing the
    		// header once. Otherwise placemarks are buffered in kmlBody until LogFinish.
    		if(mGlobals.TrendTerm < 0){
		    // Because Init resets headerOut_flag, the header is written once per session file.
		    if(this.filePath2.length()>=5){
    			try {
    			FileOutputStream os2 = new FileOutputStream(this.filePath2, true);
    			OutputStreamWriter osw2 = new OutputStreamWriter(os2, "UTF-8");
    			BufferedWriter outBw2 = new BufferedWriter(osw2);
    			if(!this.headerOut_flag){
    				this.PutLogXmlHeader(outBw2);
    				this.headerOut_flag = true;
    			}
			outBw2.write(xmlBody);
    		    outBw2.flush();
    		    outBw2.close();
    		    os2.close();
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			} catch (Exception e){
    				e.printStackTrace();
    			}
    		    }
    			}else{
    			// Buffered placemarks reach disk only when LogFinish runs.
    			this.kmlBody.add(xmlBody);
		    			}
		    }

    	}

    return true;

    } catch (UnsupportedEncodingException e) {
    e.printStackTrace();
    return false;
    } catch (IOException e) {
    e.printStackTrace();
    return false;
    } catch (Exception e){
    e.printStackTrace();
    return false;
    }

}

	/**
	 * An empty KML path is skipped by IndexEntry's length check, so only the CSV is scanned then.
	 */
	public void ReIndexEntry(){
		this.IndexEntry(this.filePath, "text/plain");
		this.IndexEntry(this.filePath2, "text/plain");
	}
	
	// 現在のファイルパスを返す
	public String FilePath(){
		return this.filePath;
	}
	public String FilePath2(){
		return this.filePath2;
	}

	// ファイルインデックスしようとする場合の処理
	public void IndexEntry(String strPath, String mType){
		// Paths under 5 characters or MIME types under 3 are ignored; the scan runs asynchronously
		// and its completion is only logged by the listener below.
		if(strPath.length()<5)
			return;
		if(mType.length()<3)
			return;
		
			try {
				String[] paths = {strPath};
				String[] mimeTypes = {mType};
				MediaScannerConnection.scanFile(
					mContext,
					paths,
					mimeTypes,
					mScanCompletedListener
				);
			}
			// 何も例外処理をしない
			catch (Exception e) {
			}
	}
	
	//スキャンが終了したときの処理
	MediaScannerConnection.OnScanCompletedListener mScanCompletedListener =
	    new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
				Log.v("OnScanCompletedListener","Scan completed: path = " + path);
			}
	    };

	
	// フォルダのチェックを行う
	// ファイルパスを渡す
	public void CheckFolder(String fpath){
		// mkdirs' result is unchecked, so a failure shows up later as an IOException in LogPut; a
		// path with no parent makes getParentFile return null, and the resulting exception is
		// caught and printed.
		try {
			File file = new File(fpath);
			File parent = file.getParentFile();
				if (!parent.exists()) {
				// Mkdir
				parent.mkdirs();
				}
	
			} catch (Exception e) {
			e.printStackTrace();
		}
		}
}
