/*
 * Application subclass that acts as one process-wide store, reached by casting the application
 * context. It holds the main activity and handler, preloaded bitmaps and typeface, permission
 * states, the dialog request container used by Dialogs, the latest sensor readings and status
 * flags, sensor and user settings, the last location fix, and the trend and average buffers.
 * Fields are public and written and read directly by other classes. The ones marked volatile make
 * each write visible to other threads; the rest give no such guarantee.
 */
package org.renmelix.pocketpm2p5sensor;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.renmelix.pocketpm2p5sensor.datamodel.CsvFileManager;
import org.renmelix.pocketpm2p5sensor.datamodel.SendData;
import org.renmelix.pocketpm2p5sensor.events.DialogMessageContainer;
import org.renmelix.pocketpm2p5sensor.gps.LatLong;

/**
 * Must be declared as the application class in the manifest for the casts to it to work.
 */
public class Globals extends Application {

    public MainActivity mMainActivity;
    public CsvFileManager mCsvFileManager = null;
    public Handler hMainActivity = null;
    /**
     * Plain int, not volatile, unlike most of the shared flags below.
     */
    public int BF_BLE_DATASEQ = 0;

    /**
     * All images start as null and stay null until assigned elsewhere, so readers must not assume
     * they are loaded.
     */
    public Bitmap bg_blue = null;
    public Bitmap bg_yellow = null;
    public Bitmap bg_orange = null;
    public Bitmap bg_red = null;
    public Bitmap bg_purple = null;
    public Bitmap bg_black = null;
    public Bitmap img_pm10 = null;
    public Bitmap img_pm25 = null;
    public Bitmap img_ug_per_mm3 = null;
    public Bitmap img_rec = null;
    public Bitmap img_gps_acquired = null;
    public Bitmap img_gps_none = null;
    public Typeface mFace;
    public boolean DisplayLandscape = false;

    /**
     * -1 is the starting value for each permission before any result is stored.
     */
    public int permissionCAMERA = -1;
    public int permissionSTORAGE = -1;
    public int permissionLOCATION = -1;

    /**
     * An ArrayList is not synchronized, so any access from more than one thread needs outside
     * locking.
     */
    public List<SendData> SendDataList = new ArrayList<SendData>();
    /**
     * Created once here and reused; Dialogs reads it when a dialog is built and again when a
     * button is pressed, so it must still hold the same request until the dialog closes.
     */
    public DialogMessageContainer dialogMessageContainer = new DialogMessageContainer();

    /**
     * Volatile only makes single reads and writes visible; a check-then-set across threads is
     * still not atomic.
     */
    public volatile boolean PopupViewProcFlag = false;
    public volatile boolean CameraPopupViewFlag = false;
    public volatile boolean onTouchFocus_flag = false;
    public volatile boolean IsCameraPopup = false;
    public volatile boolean onShutter_flag = false;
    public volatile boolean SensorAttached = false;
    public volatile boolean openSerial = false;
    /**
     * Empty until a path is assigned.
     */
    public volatile String RootDir = "";
    public volatile String ApplicationDataDir = "";
    public volatile boolean recording = false;
    public volatile boolean recordFinish = false;
    public volatile boolean trend = false;
    public volatile boolean measure = false;
    public volatile boolean warmup = false;
    public volatile boolean start = false;
    public volatile String RecvData = "";
    public volatile float PM2p5 = 0;
    public volatile float PM10 = 0;
    public volatile int BATT = 0;
    public volatile float TEMP = 0;
    public volatile float TVOC = 0;
    public volatile float CO2 = 0;
    public volatile boolean gotPM = false;
    public volatile boolean recv_warmuping = false;
    public volatile boolean recv_warmupfinish = false;

    /**
     * Not volatile, unlike the similarly named settings further down.
     */
    public int SENSOR_LEDCOMMON = 0;
    public int SENSOR_SUSPENDTERM = 0;
    public int SENSOR_WARMUPTERM = 0;
    public int SENSOR_MEASURETERM = 0;
    public int SENSOR_PMMODE = 0;
    public int SENSOR_PMSCALE = 0;
    public int SENSOR_LUMINANCE = 0;
    public float SENSOR_PM25COEFF = 0;
    public float SENSOR_PM10COEFF = 0;
    public boolean gotSENSOR = false;

    public String ModelName = "";
    public String VersionName = "";

    /**
     * Set to 0 until assigned.
     */
    public volatile int AverageTerm = 0;
    public volatile int TrendTerm = 0;
    public volatile int KmlOutput = 0;
    public volatile String MailAddress = "";
    public volatile String MailSubject = "";
    public volatile String MailText = "";

    /**
     * All start at 0, apart from the two coefficients below.
     */
    public volatile int LedCommon = 0;
    public volatile int SuspendTerm = 0;
    public volatile int WarmupTerm = 0;
    public volatile int MeasureTerm = 0;
    public volatile int PMMode = 0;
    public volatile int PMScale = 0;
    public volatile int Luminance = 0;
    /**
     * Start at 1, while SENSOR_PM25COEFF and SENSOR_PM10COEFF start at 0.
     */
    public volatile float PM2p5Coeff = 1;
    public volatile float PM10Coeff = 1;

    /**
     * Each LatLong is created here, so these references are never null at start.
     */
    public LatLong Latitude = new LatLong();
    public LatLong Longitude = new LatLong();
    public float Accuracy = 0;
    public String AccuracyUnit = "";
    public double Altitude = 0;
    public long TimeG = 0;
    public long TimeG_BF = 0;
    public float Speed = 0;
    public float Bearing = 0;
    public String Datum = "";
    public boolean LastPosition = false;
    public boolean LocationEffective = false;
    public boolean GpsFirstFix = false;
    /**
     * Starts at 1; its meaning is set by the code that reads it.
     */
    public int Status = 1;
    public Date gotDate = new Date();
    /**
     * Fixed starting values; any code may overwrite them at run time.
     */
    public volatile double PMpeak1 = 999.9;
    public volatile double PMpeak2 = 850;
    public volatile double PMpeak3 = 425;
    public volatile double PMpeakdiv = 1.66;

    public volatile int trend_index = 0;
    /**
     * Volatile covers only the array reference, not writes to its elements, and each array is null
     * until allocated.
     */
    public volatile double[] trend_pm25;
    public volatile double[] trend_pm10;
    public volatile double trend_pm25_max = 0;
    public volatile double trend_pm10_max = 0;
    public volatile int average_index = 0;
    /**
     * Null until allocated; average_index and average_flag start at 0 and false.
     */
    public volatile double[] average_pm25;
    public volatile double[] average_pm10;
    public volatile boolean average_flag = false;

    // trim
    public float X_Scale = 1f;
    /**
     * Both scales start at 1f, while TrimX and TrimWidth start at 0.
     */
    public float Y_Scale = 1f;
    public volatile int TrimX;
    public volatile int TrimWidth;

}
