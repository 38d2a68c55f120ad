/*
 * Runs a handheld particulate sensor over a USB serial link and records its readings. Physicaloid
 * opens the port, a background reader thread splits the incoming bytes into lines, and
 * ResponseRecv parses lines marked with '>' into the shared Globals application object, which the
 * views, GPS helpers and CsvFileManager also read. A 100 ms timer counts down the warm-up after
 * the Measure switch sends POWON, then sends START and begins CSV recording. Recording stops when
 * the switch goes off, when the trend buffer fills or when the sensor is unplugged. Menu actions
 * upload sensor settings, mail or clear the log files and open three settings screens whose values
 * are reloaded on return. onCreate loads settings, the first onWindowFocusChanged creates the
 * serial object and its receivers, and onResume starts the timer and location updates.
 */
package org.renmelix.pocketpm2p5sensor;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationResult;
import com.physicaloid.lib.Physicaloid;
import com.physicaloid.lib.usb.driver.uart.UartConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.renmelix.pocketpm2p5sensor.datamodel.CsvFileManager;
import org.renmelix.pocketpm2p5sensor.datamodel.SendData;
import org.renmelix.pocketpm2p5sensor.events.DialogMessageCallbackHandler;
import org.renmelix.pocketpm2p5sensor.events.DialogResultContainer;
import org.renmelix.pocketpm2p5sensor.gps.GpsLocation;
import org.renmelix.pocketpm2p5sensor.gps.GpsNmea;
import org.renmelix.pocketpm2p5sensor.gps.LocationClient;
import org.renmelix.pocketpm2p5sensor.pref.MeasurementPrefActivity;
import org.renmelix.pocketpm2p5sensor.pref.SensorPrefActivity;
import org.renmelix.pocketpm2p5sensor.pref.SerialPrefActivity;
import org.renmelix.pocketpm2p5sensor.toolview.CameraPopupView;

/**
 * Implements four callbacks: OnTouchListener records touches on the decor view, Runnable is the
 * once-a-second location-expiry loop, Handler.Callback receives dialog requests through
 * Globals.hMainActivity, and OnLocationResultListener receives fixes from LocationClient.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements android.view.View.OnTouchListener, Runnable, Handler.Callback, LocationClient.OnLocationResultListener{
	//===========================================================================================
	//定数
	//===========================================================================================
	private final String TAG = MainActivity.class.getSimpleName();
	private static final boolean SHOW_DEBUG = false;
	private static final int REQUEST_CODE = 100;
	private static final int REQUEST_CHECK_SETTINGS = 10;
	private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
	private static final String LOCATION_KEY = "location-key";
	private static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
	/**
	 * run() clears Globals.LocationEffective once the last fix stamped by onLocationResult is
	 * older than this many milliseconds.
	 */
	private static final int LOCATION_EFFECTIVE_TIMEOUT_MILLISECONDS = 10000;	// GPS、位置情報の有効時間(ミリ秒)
	private final static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	/**
	 * Added to the warm-up countdown when measurement starts. For example, WarmupTerm 10 gives
	 * warmupTime = 10*1000 + 1000 = 11000 ms.
	 */
	final static private int WAIT_TIME = 1000;	//1秒間

	private GpsLocation mGpsLocation;
	private LocationClient mLocationClient;

	/**
	 * These codes choose the terminator that changeEscapeSequence appends to every outgoing
	 * command. With the default LF, "START\r\n" goes out as START, CR, LF, LF.
	 */
	private final static int LINEFEED_CODE_CR = 0;
	private final static int LINEFEED_CODE_CRLF = 1;
	private final static int LINEFEED_CODE_LF = 2;
	/**
	 * Set by closeUsbSerial and by the detach broadcast, and read by the reader thread after each
	 * 50 ms sleep. mainloop clears it before starting a new reader.
	 */
	private boolean mStop = false;
	private int mWriteLinefeedCode = LINEFEED_CODE_LF;
	/**
	 * These five serial values are overwritten by loadSerialSettingValues just before each open,
	 * so the initial values only hold until preferences are read.
	 */
	private int mBaudrate = 38400;		// ボーレート
	private int mDataBits = 8;			// データビット
	private int mParity = 0;			// パリティ
	private int mStopBits = 0;			// ストップビット
	private int mFlowControl = 0;		// フロー制御
	/**
	 * True from mainloop until the reader thread sees mStop. openUsbSerial and the USB receiver
	 * check it so that only one reader is started.
	 */
	private boolean mRunningMainLoop = false;
	private static final int  REQUEST_CODE_FINE_LOCATION = 101;
	private static final int REQUEST_CODE_EXTERNAL_STORAGE = 102;
	private static final int REQUEST_CODE_CAMERA = 103;
	/**
	 * Created once in onResume. It is cancelled in onDestroy or when a sensor is unplugged while
	 * its port was open.
	 */
	private Timer mTimer = null;
	private TextView tvMsg;
	private float mLastTouchX;
	private float mLastTouchY;
	private float mCurrentX;
	private float mCurrentY;
	private Handler mHandler = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private float mDensity;
	private Button btnGraph;
	private Switch swMeasure;
	private CameraPopupView mCameraPopupView;
	private ActionBar mActionBar = null;
	/**
	 * Warm-up milliseconds left. The timer task subtracts 100 per tick while a sensor is attached
	 * and measurement has started. Warm-up ends once the value drops below zero. For example,
	 * 11000 needs 111 ticks to reach -100.
	 */
	private int warmupTime = 0;
	private boolean landscape = false;
	private Dialogs mDialogs;
	private Thread mThread = null;

	/**
	 * Runs on the Timer thread every 100 ms, not on the UI thread. Each tick either counts down
	 * the warm-up or reacts to warm-up notices that ResponseRecv has stored in Globals.
	 */
	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (mGlobals.SensorAttached) {
				// When the sensor reports that it is warming up, the flag is consumed and this
				// tick does not count down. Each such notice therefore pauses the countdown by one
				// tick.
				if (mGlobals.recv_warmuping) {						// センサからウォームアップ中の通知を受けた場合
					mGlobals.recv_warmuping = false;
				} else {
					if (mGlobals.start) {
						warmupTime = warmupTime - 100;				// 100ミリ秒ごとにカウントを減らす
					}
				}
			}
			if (mGlobals.warmup) {
				// The countdown has run out. Averaging restarts, START is sent and recording
				// begins, all on this timer thread.
				if (warmupTime < 0) {										// ウォームアップタイムが過ぎた場合
					mGlobals.warmup = false;

					InitAverageWork();										// 平均値を算出するための作業エリアを初期化

					try {
						// Timer.schedule with a period is fixed-delay, so this sleep pushes the
						// next tick back by 100 ms as well.
						Thread.sleep(100);
					}catch(InterruptedException e) {
						e.printStackTrace();
					}

					writeDataToSerial("START\r\n");										// スタートコマンドを送信

					RecordingOn();											// 自動記録開始
				}
			}
			
			// A finish notice from the sensor ends warm-up at once, whatever is left on the
			// countdown. It zeroes the countdown and clears both notice flags, so a later tick
			// does not repeat the start.
			if (mGlobals.recv_warmupfinish) {									// ウォームアップ完了
				mGlobals.recv_warmuping = false;
				mGlobals.recv_warmupfinish = false;
				warmupTime = 0;
				mGlobals.warmup = false;

				InitAverageWork();										// 平均値を算出するための作業エリアを初期化

				try {
					writeDataToSerial("START\r\n");									// スタートコマンドを送信
				}catch (NullPointerException e) {
					e.printStackTrace();
				}
				RecordingOn();											// 自動記録開始
			}
			
		}
	};
	
	/**
	 * Allocates fresh ring buffers of AverageTerm entries. An index of -1 puts the first reading
	 * at slot 0, and a false flag means the buffer has not wrapped yet. ResponseRecv only uses
	 * these buffers when start is set and AverageTerm is above 1.
	 */
	private void InitAverageWork() {
		mGlobals.average_pm25 = new double[mGlobals.AverageTerm];
		mGlobals.average_pm10 = new double[mGlobals.AverageTerm];
		
		mGlobals.average_index = -1;
		mGlobals.average_flag = false;
	}
	
	private Thread mMainLoop = null;
	/**
	 * Holds the line being received, kept zero-terminated. respIX is the next write position.
	 * mDataMark becomes true once a '>' byte appears anywhere in the current line.
	 */
	private byte[] mRESDATA = new byte[1024];
	private boolean mDataMark = false;
	private int respIX = 0;

	/**
	 * Clears mStop first so a stop request left over from closeUsbSerial does not end the new
	 * thread at once. mRunningMainLoop is set before the thread starts, so a caller checking it
	 * right away does not start a second reader.
	 */
	private void mainloop() {
		mStop = false;
		mRunningMainLoop = true;

		for (byte d : mRESDATA) {
			d = 0;
		}

		Thread mainLoop = new Thread(mLoop);
		mainLoop.start();
		mMainLoop = mainLoop;
	}

	/**
	 * Reader loop. It polls the port every 50 ms, drops CR bytes, and hands each LF-terminated
	 * line to ResponseRecv together with its '>' mark. For example, the bytes
	 * ">PM2.5=0123,PM10=0456" then CR LF arrive as one call with that text and a mark of true. The
	 * thread ends when mStop is seen after a sleep, or on any unexpected exception.
	 */
	private Runnable mLoop = new Runnable() {

		@Override
		public void run() {
			int len;
			byte[] rbuf = new byte[4096];
			int ix;
			for (;;) { // this is the main loop for transferring

				len = 0;
				try {
					try {
						if (mSerial.isOpened()) {
							len = mSerial.read(rbuf);
							rbuf[len] = 0; // add null end string
						}
					}catch (NullPointerException e){
						e.printStackTrace();
					}
					if (len > 0) {
						for (ix = 0; ix < len; ix++) {
							if (rbuf[ix] != 13) { // if not CR
								if (rbuf[ix] == 10) { // if LF
									ResponseRecv(mRESDATA, mDataMark);

									// Resetting the write position is enough to start the next
									// line. ResponseRecv stops at the first zero, and every
									// appended byte is followed by a zero, so the older bytes left
									// beyond it are never read.
									respIX = 0;
									for (byte dd : mRESDATA) {
										dd = 0;
									}
									mDataMark = false;
								} else {

									// The mark is set by a '>' at any position in the line.
									// ResponseRecv then checks the exact prefix itself.
									if (rbuf[ix] == '>') {
										mDataMark = true;
									}
									mRESDATA[respIX] = rbuf[ix];
									// Bytes past the end of mRESDATA are dropped.
									if (respIX < mRESDATA.length - 1) respIX++;
									// Keeps the accumulated line zero-terminated, because
									// ResponseRecv stops reading at the first zero byte.
									mRESDATA[respIX] = 0;
								}
							}
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A stop request is only seen after the current buffer has been processed and
					// the 50 ms sleep has passed.
					if (mStop == true) {
						mRunningMainLoop = false;
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
	};

	/**
	 * logOutFlag is true for one PM reading out of every DEF_LOG_TIME_COUNT. The reading that
	 * brings logTimeCount from 1 to 0 sets it and reloads the count to 60. In landscape mode only
	 * those flagged readings reach the CSV log, while in portrait every reading does.
	 */
	private boolean logOutFlag = false;
	private int logTimeCount = DEF_LOG_TIME_COUNT;
	private static final int DEF_LOG_TIME_COUNT = 60;
	private String mDataWork = "";
	private int mDataCount = 0;
	/**
	 * Rebuilds the line as a String, decoding each byte on its own, until the first zero. It then
	 * dispatches on the prefix. Lines marked with '>' update Globals: PM readings go through
	 * averaging, trend storage and logging, setting replies update the SENSOR_ fields, and warm-up
	 * notices set flags for the timer task. Any exception is printed and the line is dropped.
	 */
	private void ResponseRecv(byte[] recv, boolean recvMark) {
		String mMessage = "";

		try {
			for (int ix = 0; ix<recv.length; ix++){
				if (recv[ix] == 0) {
					break;
				}

				byte[] buf = new byte[1];
				buf[0] = recv[ix];
				try {
					mMessage += new String(buf, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			final String strA = mMessage.toString();

			if ( recvMark == true) {
				if (strA.length() >= 7) {
					// Expected form is ">PM2.5=nnnn,PM10=nnnn", split on the comma and then on
					// '='. Values arrive in tenths, so "0123" becomes 12.3 and "0456" becomes
					// 45.6.
					if (">PM2.5=".equals(strA.substring(0,7))){

						String[] rdata = strA.split(",", -1);
						String[] pm25 = rdata[0].split("=", -1);
						String[] pm10 = rdata[1].split("=", -1);

						try {
							mGlobals.RecvData = strA.toString();

							float pm2p5 = 0.0f;
							float Pm10 = 0.0f;
							try {
								// gotPM is set only when both values parse. A reading whose
								// values do not both parse is dropped.
								pm2p5 = Integer.parseInt(pm25[1].trim()) / 10.0f;
								Pm10 = Integer.parseInt(pm10[1].trim()) / 10.0f;
								mGlobals.gotPM = true;
							}catch (Exception e) {
								return;
							}
							// Moving average over the ring buffer. Before the buffer wraps, slots
							// 0 to average_index are summed. After it wraps, every slot is summed.
							// For example, with AverageTerm 3 and readings 10, 20, 30, 40, the
							// fourth reading overwrites slot 0, giving [40, 20, 30] and an average
							// of 30.
							if ((mGlobals.start)&&(mGlobals.AverageTerm > 1)) {
								mGlobals.average_index++;
								if (mGlobals.average_index >= mGlobals.average_pm25.length) {
									mGlobals.average_flag = true;
									mGlobals.average_index = 0;
								}
								mGlobals.average_pm25[mGlobals.average_index] = pm2p5;
								mGlobals.average_pm10[mGlobals.average_index] = Pm10;
								
								double sum_pm25 = 0;
								double sum_pm10 = 0;
								int sum_cnt = 0;
								for (int ix=0; ix<mGlobals.average_pm25.length; ix++) {
									if ((mGlobals.average_flag == false) && (ix > mGlobals.average_index)) {
										break;
									}
									sum_pm25 += mGlobals.average_pm25[ix];
									sum_pm10 += mGlobals.average_pm10[ix];
									sum_cnt++;
								}
								if (sum_cnt > 0) {
									pm2p5 = (float)(sum_pm25 / sum_cnt);
									Pm10 = (float)(sum_pm10 / sum_cnt);
								}
							}
							// Globals receives the averaged values when averaging is active, and
							// the raw values otherwise. The trend arrays and log below use the
							// same values.
							mGlobals.PM2p5 = pm2p5;
							mGlobals.PM10 = Pm10;

							logOutFlag = false;
							if (logTimeCount > 0) {
								--logTimeCount;
								if (logTimeCount == 0) {
									logTimeCount = DEF_LOG_TIME_COUNT;
									logOutFlag = true;
								}
							}
							if (mGlobals.recording)	{				// データの記録中
								// A negative TrendTerm means no trend graph, so a recording only
								// writes the CSV log and has no length limit.
								if (mGlobals.TrendTerm < 0) {
									if (mCsvFileManager != null) {
										if (mCsvFileManager.IsInit()) {
											if((mGlobals.DisplayLandscape == false) || (logOutFlag == true)){
												mCsvFileManager.LogPut(System.currentTimeMillis());
											}
										}
									}
								}else{
									// Otherwise each reading fills the next trend slot and raises
									// the stored maximum if it is higher. Recording stops when the
									// slots run out: TrendTerm 10 gives 600 slots, so 600
									// readings.
									mGlobals.trend_index++;
									if (mGlobals.trend_index < mGlobals.trend_pm25.length){
										mGlobals.trend_pm25[mGlobals.trend_index] = pm2p5;
										mGlobals.trend_pm10[mGlobals.trend_index] = Pm10;

										if (pm2p5>mGlobals.trend_pm25_max){	// 保持されている値以上の場合は、最大値を更新
											mGlobals.trend_pm25_max = pm2p5;
										}
										
										if (Pm10>mGlobals.trend_pm10_max){	// 保持されている値以上の場合は、最大値を更新
											mGlobals.trend_pm10_max = Pm10;
										}

										if (mCsvFileManager != null) {
											if (mCsvFileManager.IsInit()) {
												if((mGlobals.DisplayLandscape == false) || (logOutFlag == true)){
													mCsvFileManager.LogPut(System.currentTimeMillis());
												}
											}
										}
									}else{

										// recording is cleared here, on the reader thread, so
										// later readings are not stored. The stop itself is posted
										// to the UI thread. Because recording is already false,
										// RecordingOff inside MeasureStop returns at once, so the
										// log is finished directly in this block and its file is
										// not added to SendDataList.
										mGlobals.recording = false;

										mHandler.post(new Runnable() {
											@Override
											public void run() {
												MeasureStop();				// 計測停止

												if (mCsvFileManager != null) {
													if (mCsvFileManager.IsInit()) {
														mCsvFileManager.LogFinish();
													}
												}
												swMeasure.setChecked(false);	// Measureスイッチをoffに
											}
										});
									}
								}
							}
							// The flag only applies to the reading that set it, so it is cleared
							// after each PM line.
							logOutFlag = false;
							
						}catch (NumberFormatException e) {
							logOutFlag = false;
							e.printStackTrace();
						}

					}else if (strA.length() >= 11 && ">LED COMMON".equals(strA.substring(0,11))) {
						try {
							String[] rdata = strA.split("=", -1);
							mGlobals.SENSOR_LEDCOMMON = Integer.parseInt(rdata[1].trim());
							mGlobals.gotSENSOR = true;
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else if (strA.length() >= 13 && ">SUSPEND TERM".equals(strA.substring(0,13))) {
						try {
							String[] rdata = strA.split("=", -1);
							mGlobals.SENSOR_SUSPENDTERM = Integer.parseInt(rdata[1].trim());
							mGlobals.gotSENSOR = true;
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else if (strA.length() >= 12 && ">WARMUP TERM".equals(strA.substring(0,12))) {
						try {
							String[] rdata = strA.split("=", -1);
							mGlobals.SENSOR_WARMUPTERM = Integer.parseInt(rdata[1].trim());
							mGlobals.gotSENSOR = true;
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else if (strA.length() >= 13 && ">MEASURE TERM".equals(strA.substring(0,13))) {
						try {
							String[] rdata = strA.split("=", -1);
							mGlobals.SENSOR_MEASURETERM = Integer.parseInt(rdata[1].trim());
							mGlobals.gotSENSOR = true;
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else if (strA.length() >= 8 && ">PM MODE".equals(strA.substring(0,8))) {
						try {
							String[] rdata = strA.split("=", -1);
							mGlobals.SENSOR_PMMODE = Integer.parseInt(rdata[1].trim());
							mGlobals.gotSENSOR = true;
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else if (strA.length() >= 9 && ">PM SCALE".equals(strA.substring(0,9))) {
						try {
							String[] rdata = strA.split("=", -1);
							mGlobals.SENSOR_PMSCALE = Integer.parseInt(rdata[1].trim());
							mGlobals.gotSENSOR = true;
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else if (strA.length() >= 10 && ">LUMINANCE".equals(strA.substring(0,10))) {
						try {
							String[] rdata = strA.split("=", -1);
							mGlobals.SENSOR_LUMINANCE = Integer.parseInt(rdata[1].trim());
							mGlobals.gotSENSOR = true;
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else if (strA.length() >= 18 && ">PM2.5 COEFFICIENT".equals(strA.substring(0,18))) {
						try {
							String[] rdata = strA.split("=", -1);
							// Coefficients come back scaled by 10000, so "=12500" becomes 1.25.
							// This matches the scaling used by SensorUpload_onClick.
							mGlobals.SENSOR_PM25COEFF = Integer.parseInt(rdata[1].trim()) / 10000.0f;
							mGlobals.gotSENSOR = true;
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else if (strA.length() >= 17 && ">PM10 COEFFICIENT".equals(strA.substring(0,17))) {
						try {
							String[] rdata = strA.split("=", -1);
							mGlobals.SENSOR_PM10COEFF = Integer.parseInt(rdata[1].trim()) / 10000.0f;
							mGlobals.gotSENSOR = true;
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else if (">WARMUP".equals(strA.substring(0,7))) {							// ウォームアップ開始通知
						mGlobals.recv_warmuping = true;
					}else if (strA.length() >= 12 && ">FINISH WARM".equals(strA.substring(0,12))) {					// ウォームアップ完了通知
						mGlobals.recv_warmupfinish = true;
					}
				}
			}else{
				if (strA.length() >= 2) {
					if ("OK".equals(strA.substring(0,2))) {
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one command. The text first goes through changeEscapeSequence, which turns backslash
	 * escapes into characters and appends the linefeed. The byte count passed is the character
	 * count, which equals the byte count for the ASCII commands sent here. A NullPointerException
	 * from the write leads to one reopen with 50 ms pauses and a single retry. If mSerial itself
	 * is null, the close call throws and the retry is abandoned in the outer catch.
	 */
	private void writeDataToSerial(String data) {				// 引数の文字列をシリアル経由で送信する
		boolean errorFlag = false;
		String sendText = data.toString();
		sendText = changeEscapeSequence(sendText);

		try {
			mSerial.write(sendText.getBytes(), sendText.length());

		}catch (NullPointerException e) {
			e.printStackTrace();
			errorFlag = true;
		}
		if (errorFlag == true) {
			try {
				mSerial.close();
				mGlobals.openSerial = false;

				try {
					Thread.sleep(50);
				}catch(InterruptedException e) {
					e.printStackTrace();
				}
				openUsbSerial();

				try {
					Thread.sleep(50);
				}catch(InterruptedException e) {
					e.printStackTrace();
				}

				mSerial.write(sendText.getBytes(), sendText.length());

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private CsvFileManager mCsvFileManager;

	/**
	 * Derives ApplicationDataDir as the external storage root plus the app name and a trailing
	 * slash. It then passes a file path inside that directory, so the overload creates the
	 * directory itself as the file's parent.
	 */
	public void CheckFolder() {											// 作業用フォルダの有無を調べ、無い場合は作成する
		try {
			File extDir = Environment.getExternalStorageDirectory();
			mGlobals.RootDir = extDir.getPath().toString();
			mGlobals.ApplicationDataDir = mGlobals.RootDir + "/"+ getString(R.string.app_name)+"/";
			CheckFolder(mGlobals.ApplicationDataDir + "DataFile.xml");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every missing permission is requested; onRequestPermissionsResult finishes the activity if
	 * any is still refused.
	 */
	private void CheckPermission() {
		mGlobals.permissionCAMERA = 0;
		mGlobals.permissionSTORAGE = 0;
		mGlobals.permissionLOCATION = 0;
		boolean requestCamera = false;
		boolean requestStorage = false;
		boolean requestLocation = false;
		
		mGlobals.permissionCAMERA = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
		mGlobals.permissionSTORAGE = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mGlobals.permissionLOCATION = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
	
		if (mGlobals.permissionLOCATION!=PackageManager.PERMISSION_GRANTED) {
			requestLocation = true;	
		}
		
		if (mGlobals.permissionSTORAGE!=PackageManager.PERMISSION_GRANTED) {
			requestStorage = true;	
		}
		
		if (mGlobals.permissionCAMERA!=PackageManager.PERMISSION_GRANTED) {
			requestCamera = true;	
		}
		
		// Only the missing permissions are requested, in the order location, storage, camera. The
		// branches below build each such combination, and the first branch covers the case where
		// all three are missing.
		if ((requestLocation == true) && (requestStorage == true) && (requestCamera == true)){
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
					REQUEST_CODE);
			
		}else{
			if ((requestLocation == true) || (requestStorage == true) || (requestCamera == true)){
				if (requestLocation == true) {
					if (requestStorage == true) {
						if (requestCamera == true) {
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
									REQUEST_CODE);
						}else{
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
									REQUEST_CODE);
						}
					}else{
						if (requestCamera == true) {
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
									REQUEST_CODE);
						}else{
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
									REQUEST_CODE);
						}
					}
				}else{
					if (requestStorage == true) {
						if (requestCamera == true) {
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
									REQUEST_CODE);
						}else{
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									REQUEST_CODE);
						}
					}else{
						if (requestCamera == true) {
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.CAMERA},
									REQUEST_CODE);
						}
					}
				}
			}			
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// All three permissions are checked again instead of reading grantResults. If any one is
		// still refused, a toast is shown and the activity finishes.
		if (requestCode == REQUEST_CODE) {
			mGlobals.permissionCAMERA = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
			mGlobals.permissionSTORAGE = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
			mGlobals.permissionLOCATION = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);

			if ((mGlobals.permissionCAMERA != PackageManager.PERMISSION_GRANTED)||(mGlobals.permissionSTORAGE != PackageManager.PERMISSION_GRANTED)||(mGlobals.permissionLOCATION != PackageManager.PERMISSION_GRANTED)) {
				String msg = getString(R.string.msg_not_started);
				Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * The Application object, cast to Globals. It carries the measurement state shared with
	 * IndicateSurfaceView, GpsNmea, GpsLocation, CsvFileManager and the dialogs.
	 */
	private Globals mGlobals;
	private LinearLayout mControlOverlayView;
	private IndicateSurfaceView mIndicateSurfaceView;
	private int mViewWidth;
	private int mViewHeight;
	private Context mContext;
	private Activity mActivity;
	private static final int MENU_ID_MEASUREMENT = 0;
	private static final int MENU_ID_SENSORSETTING = 1;
	private static final int MENU_ID_SERIALSETTING = 2;

	/**
	 * Action string for the USB permission broadcast. onWindowFocusChanged registers mUsbReceiver
	 * for it, and the receiver reopens the port when it arrives.
	 */
	private static final String ACTION_USB_PERMISSION = "org.renmelix.pocketpm2p5sensor.USB_PERMISSION";

	// ================================================================================================
	// USB Serial関連
	// ================================================================================================
	private Physicaloid mSerial;									// Physicaloidのインスタンス
	private static final String PREF_KEY_DEVICE_NAME = "device_name";
	private static final String PREF_KEY_DEVICE_ADDRESS = "device_address";
	private GpsNmea mGpsNmea;
	private Menu mOptMenu = null;
	
	//===========================================================================================
	//ライフサイクルイベント処理
	//===========================================================================================
	@Override
	public void onLocationResult(LocationResult result) {
		if (result == null) {
			mGlobals.LocationEffective = false;
			return;
		}
		
		mGlobals.Latitude.DecimalDegrees(result.getLastLocation().getLatitude());	//緯度
		mGlobals.Longitude.DecimalDegrees(result.getLastLocation().getLongitude());	//経度
		mGlobals.Accuracy = result.getLastLocation().getAccuracy();
		mGlobals.Speed = result.getLastLocation().getSpeed();
		mGlobals.Bearing = result.getLastLocation().getBearing();
		mGlobals.Altitude = result.getLastLocation().getAltitude();	//高度
		mGlobals.gotDate = new Date(System.currentTimeMillis());
		mGlobals.LocationEffective = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 画面の向きを固定する。
		if ("F-01D".equals(Build.MODEL.toString())) {		// F-01Dの場合は、Landscapeに設定する。
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			landscape = true;
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			// 画面をオンのまま維持する

		setContentView(R.layout.activity_main);

		mActivity = this;
		mContext = this;

		mGlobals = (Globals) this.getApplication();
		mGlobals.DisplayLandscape = landscape;
		
		// A handler bound to this activity's handleMessage, stored in Globals so other classes can
		// ask this activity to show a dialog.
		mGlobals.hMainActivity = new Handler(this);

		getWindow().getDecorView().setOnTouchListener(this);
		try {
			mActionBar = getActionBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mIndicateSurfaceView = (IndicateSurfaceView) findViewById(R.id.indicate_surface_view);
		mIndicateSurfaceView.SetGlobals(mGlobals);

		mGlobals.ModelName = Build.MODEL.toString();					// 機種名取得
		PackageManager pm = this.getPackageManager();					// アプリ情報からバージョン表示
		mGlobals.VersionName = "";
		try {
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(),0);
			mGlobals.VersionName = packageInfo.versionName;
		}catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mControlOverlayView = (LinearLayout) getLayoutInflater().inflate(R.layout.control_overlay, null);
		try {
			ViewGroup.LayoutParams controlPanelLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			addContentView(mControlOverlayView, controlPanelLayout);
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Runtime permission requests are only made on API levels above 22.
		if (Build.VERSION.SDK_INT > 22) {
			CheckPermission();
		}

		mDialogs = new Dialogs(this);

		loadMeasurementSettingValues();
		loadSensorSettingValues();										// センサへ設定するための設定値をシステム環境設定から読み込む
		loadSerialSettingValues();

		SetPeakValue();
		mGlobals.mFace = Typeface.createFromAsset(getAssets(), "fonts/Aileron-UltraLightItalic.otf");
		warmupTime = (mGlobals.WarmupTerm*1000) + WAIT_TIME;

		getWindowsSize();	/* 画面サイズを取得 */
		getControls();		/* コントロールを取得 */

		mCsvFileManager = new CsvFileManager(this);											// CSVFileManagerのインスタンス生成
		mGlobals.mCsvFileManager = mCsvFileManager;
		CheckFolder();																		// 作業用フォルダの有無を調べ、無い場合は作成する
		
		// Created on the UI thread, so Runnables posted to it by the reader thread and by
		// ExternalMeasureStop run on the UI thread.
		mHandler = new Handler();
	}

	/* コントロールを取得する */
	private void getControls() {
		/**
		 * 測定開始ボタン／測定停止ボタン
		 */
		swMeasure = (Switch)mControlOverlayView.findViewById(R.id.Measure_Switch);
		btnGraph = (Button)mControlOverlayView.findViewById(R.id.btn_1);
		btnGraph.setText("Graph");
		btnGraph.setTextColor(Color.WHITE);
		// A negative TrendTerm hides the Graph button and turns trend display off.
		// onActivityResult repeats this check after the measurement settings change.
		if (mGlobals.TrendTerm < 0) {
			btnGraph.setVisibility(View.INVISIBLE);
			mGlobals.trend = false;
		}else{
			btnGraph.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * コントロールを押下した場合の、事象行動を定義
	 */
	private void setControlsBehavior() {
		/**
		 * 測定開始ボタン
		 */
		swMeasure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mCameraPopupView != null) {							// 別画面表示中の場合は、いったんキャンセルする
					mCameraPopupView.dismissPopup();
					mCameraPopupView = null;
				}
				if (isChecked) {
					if (mSerial == null) {
					}else {
						mGlobals.trend = false;
						MeasureStop();									// 測定動作中の場合は、動作停止後に、下記のシリアルイベントを発生する

						logOutFlag = false;
						logTimeCount = DEF_LOG_TIME_COUNT;
						
						openUsbSerial();								// シリアルポート再オープン

						if (mSerial.isOpened()) {						// シリアルのオープン成功時は、測定開始できる
							// ログファイル作成は、ウォームアップ完了後の計測開始時とする。
							mGlobals.warmup = true;

							writeDataToSerial("POWON\r\n");								// PowerOnコマンドを送信

							mGlobals.start = true;
							warmupTime = (mGlobals.WarmupTerm*1000) + WAIT_TIME;
							mGlobals.warmup = true;
							mGlobals.trend = false;
						}else{
							mSerial.close();
							mGlobals.openSerial = false;
							
							openUsbSerial();							// シリアルポート再オープン

							if (mSerial.isOpened()) {					// シリアルのオープン成功時は、測定開始できる
								// ログファイル作成は、ウォームアップ完了後の計測開始時とする。
								mGlobals.warmup = true;

								writeDataToSerial("POWON\r\n");							// PowerOnコマンドを送信

								mGlobals.start = true;
								warmupTime = (mGlobals.WarmupTerm*1000) + WAIT_TIME;
								mGlobals.warmup = true;
								mGlobals.trend = false;
							}
						}
					}
				} else {
					MeasureStop();
				}
				
				OptMenuEnable();
			}
		});
		/**
		 * トレンドボタン
		 */
		btnGraph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCameraPopupView != null) {								// 別画面表示中の場合は、いったんキャンセルする
					mCameraPopupView.dismissPopup();
					mCameraPopupView = null;
				}

				// While warming up the graph cannot be shown, and the trend flag is forced off.
				if (mGlobals.warmup) {										// ウォームアップ中は、何もしない
					mGlobals.trend = false;
					return;
				}

				if (mGlobals.trend) {
					mGlobals.trend = false;									// trendフラグをfalseに
				}else {
					mGlobals.trend = true;									// trendフラグをtrueに
				}
			}
		});
	}

	/**
	 * Does nothing unless the port is open. It ends recording, sends STOP and POWOFF 100 ms apart
	 * and closes the port, which also waits for the reader thread. This all runs on the caller's
	 * thread, so the caller is blocked for at least 200 ms. The start and warm-up state is reset
	 * only if the port really closed.
	 */
	private void MeasureStop() {
		if (mSerial != null) {
			if (mSerial.isOpened()) {
				RecordingOff();													// 記録中のデータは終了処理を行う
				
				writeDataToSerial("STOP\r\n");									// STOPコマンドを送信
				try {
					Thread.sleep(100);
				}catch(InterruptedException e) {
					e.printStackTrace();
				}

				writeDataToSerial("POWOFF\r\n");								// PowerOffコマンドを送信
				try {
					Thread.sleep(100);
				}catch(InterruptedException e) {
					e.printStackTrace();
				}

				closeUsbSerial();												// シリアルポートを閉じる

				if (mSerial.isOpened() == false) {								// シリアル停止時は、各フラグをfalseに
					mGlobals.start = false;
					warmupTime = (mGlobals.WarmupTerm*1000) + WAIT_TIME;
					mGlobals.warmup = false;
				}
			}else{
			}
		}else {
		}
	}
	/**
	 * Only acts during a measurement that is past warm-up, on API levels above 16. It toggles the
	 * camera popup according to Globals.IsCameraPopup. If creating the popup fails, the partly
	 * made popup is dismissed and dropped.
	 */
	private void Snapshot_onClick(){
		if (mSerial == null) {
			return;
		}
		if (mSerial.isOpened() == false) {
			return;
		}
	
		if (mGlobals.start == false) {
			return;
		}
	
		if (mGlobals.warmup) {
			// ウォームアップ中は、何もしない
			return;
		}

		if (Build.VERSION.SDK_INT > 16) {
			if (mGlobals.IsCameraPopup == false) {								// カメラPopupが無表示の場合は表示させる
				try {
					mCameraPopupView = new CameraPopupView(mActivity, mContext, getWindow());
					mCameraPopupView.showPopup();								// カメラプレビューを表示する
				}catch (Exception e) {
					e.printStackTrace();
					if (mCameraPopupView != null) {
						mCameraPopupView.dismiss();
					}
					mCameraPopupView = null;
				}
			}else{
				if (mCameraPopupView != null) {
					mCameraPopupView.dismissPopup();
					mCameraPopupView = null;
				}
			}
		}
	}
	/**
	 * Refused while recording. It rebuilds SendDataList from every file in the pmlog folder, so an
	 * empty folder, or a listing that fails, leaves the list empty and the method returns without
	 * sending. One file uses ACTION_SEND and several use ACTION_SEND_MULTIPLE. On API 24 and
	 * above, URIs come from FileProvider with authority package name plus ".provider", which must
	 * match a provider declared under that authority.
	 */
	private void Mailto_onClick(){
		if (mGlobals.recording) return;
		
		if (mCameraPopupView != null) {			// カメラPopupが表示中の時は、カメラPopupを終了する
			mCameraPopupView.dismissPopup();
			mCameraPopupView = null;
		}
		mGlobals.SendDataList.clear();		// 送信ファイルリストの列挙前に、リストをクリアする
		CheckFolder(mGlobals.ApplicationDataDir + "pmlog/pmlog.csv");	// 対象フォルダの有無を調べ、無い場合は作成する
		try {
			String targetDirName = mGlobals.ApplicationDataDir + "pmlog";
			File dir = new File(targetDirName);
			File[] files = dir.listFiles();

			for (File f : files) {
				if (f.getPath().length()>0) {
					SendData sendData = new SendData();
					sendData.DataType("text/plain");
					sendData.FilePath(f.getPath());
					mGlobals.SendDataList.add(sendData);
				}
			}
		}catch (Exception err) {
			err.printStackTrace();
		}
		
		if (mGlobals.SendDataList.size() < 1) {
			return;
		}
		
		Intent sendIntent = new Intent();

		if (mGlobals.SendDataList.size() == 1) {
			sendIntent.setAction(Intent.ACTION_SEND);
		}else{
			sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);		// ファイルが複数の場合は、ACTION_SEND_MULTIPLEにする
		}

		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mGlobals.MailAddress});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,mGlobals.MailSubject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, mGlobals.MailText);
		sendIntent.setType("text/plain");

		if (mGlobals.SendDataList.size() == 1) {							// データが1ファイルの場合
			String fname = mGlobals.SendDataList.get(0).FilePath().toString();
			if (Build.VERSION.SDK_INT < 24) {
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fname)));
			}else{
				sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(fname)));
			}
		}else{																// データが複数ファイルの場合
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for(SendData data : mGlobals.SendDataList) {
				String fname = data.FilePath().toString();
				if (Build.VERSION.SDK_INT < 24) {								// AndroidN未満の場合Uri.fromFile()でUriを取得する
					uris.add(Uri.fromFile(new File(fname)));
				}else{															// AndroidN以降の場合FileProvider.getUriForFile() でUriを取得する
					uris.add(FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(fname)));
				}
			}
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		try {
		    startActivity(sendIntent);
		}catch (Exception err) {
			err.printStackTrace();
		}
		
		// startActivity returns without waiting for the mail app, so the list is cleared as soon
		// as the intent has been handed over.
		if(mGlobals.SendDataList.size() > 0) {							// 送信完了後は、送信ファイルリストはクリアする
			mGlobals.SendDataList.clear();
		}
	}
	/**
	 * Needs an open port and no recording in progress. It writes each stored setting as a
	 * KEY=value command 100 ms apart, then SAVEEPR. The "000" format pads terms, for example 5
	 * becomes "005". The toast appears whatever the write results were.
	 */
	private void SensorUpload_onClick(){
		if (mGlobals.recording) return;
		if (mSerial == null) return;
		if (mSerial.isOpened() == false) return;
		
		if (mCameraPopupView != null) {	// カメラPopupが表示中の時は、カメラPopupを終了する
			mCameraPopupView.dismissPopup();
			mCameraPopupView = null;
		}
		DecimalFormat df1 = new DecimalFormat("000");
		String strWork = "";
		
		strWork = "LEDCOM=" + String.valueOf(mGlobals.LedCommon) + "\r\n";
		writeDataToSerial(strWork);
		try {
			Thread.sleep(100);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}

		strWork = "SUSPEND=" + df1.format(mGlobals.SuspendTerm) + "\r\n";
		writeDataToSerial(strWork);
		try {
			Thread.sleep(100);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}

		strWork = "WARMUP=" + df1.format(mGlobals.WarmupTerm) + "\r\n";
		writeDataToSerial(strWork);
		try {
			Thread.sleep(100);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}

		strWork = "MEASURE=" + df1.format(mGlobals.MeasureTerm) + "\r\n";
		writeDataToSerial(strWork);
		try {
			Thread.sleep(100);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}

		strWork = "PMMODE=" + String.valueOf(mGlobals.PMMode) + "\r\n";
		writeDataToSerial(strWork);
		try {
			Thread.sleep(100);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}

		strWork = "PMSCALE=" + String.valueOf(mGlobals.PMScale) + "\r\n";
		writeDataToSerial(strWork);
		try {
			Thread.sleep(100);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}

		strWork = "LUMINAN=" + df1.format(mGlobals.Luminance) + "\r\n";
		writeDataToSerial(strWork);
		try {
			Thread.sleep(100);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}

		DecimalFormat df4 = new DecimalFormat("00000");

		// Coefficients are sent multiplied by 10000 and padded to five digits. For example, 1.25
		// and 0.5 become "12500" and "05000", the same scale that ResponseRecv divides by.
		strWork = "COEFF=" + df4.format(mGlobals.PM2p5Coeff * 10000) + "," + df4.format(mGlobals.PM10Coeff * 10000) + "\r\n";
		writeDataToSerial(strWork);
		try {
			Thread.sleep(100);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}

		strWork = "SAVEEPR\r\n";
		writeDataToSerial(strWork);

		Toast.makeText(mActivity, getString(R.string.msg_parameter_uploaded), Toast.LENGTH_LONG).show();
	}
	/*
	 * 測定開始時の計測記録の初期化と開始処理
	 */
	public void RecordingOn() {
		mGlobals.trend = false;												// トレンドグラフ表示時の場合は、解除する

		if (mSerial == null) {
			return;
		}
		if (mSerial.isOpened() == false) {
			return;
		}

		if (mGlobals.start == false) {
			return;
		}

		String errMsg = "";
		// errMsg tracks the last step reached, so a toast reading "3:" plus the exception text
		// means the failure happened while allocating the trend buffers.
		try {
			errMsg = "1:";
			if (mGlobals.recording) {
				RecordingOff();
			}
			errMsg = "2:";

			if (mCsvFileManager != null) {
				mCsvFileManager.Init(System.currentTimeMillis());
			}
			errMsg = "3:";
			if (mGlobals.TrendTerm < 0) {
				mGlobals.trend_pm25 = new double[3600];											// double型の配列3600個を扱う領域を作成
				mGlobals.trend_pm10 = new double[3600];											// double型の配列3600個を扱う領域を作成
			}else {
				mGlobals.trend_pm25 = new double[mGlobals.TrendTerm * 60];						// trendTerm x 60(sec) = (TrendTerm min)
				mGlobals.trend_pm10 = new double[mGlobals.TrendTerm * 60];						// trendTerm x 60(sec) = (TrendTerm min)
			}
			errMsg = "4:";
			mGlobals.trend_index = -1;
			mGlobals.recording = true;							// 記録開始
			errMsg = "5:";
			mGlobals.recordFinish = false;

		}catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				String msg = e.getMessage().toString();
				Toast.makeText(mActivity, errMsg+msg, Toast.LENGTH_LONG).show();
			}
		}
	}
	/*
	 * 測定中のデータ記録終了処理
	 */
	private void RecordingOff() {
		// Returns at once unless recording is on, which is why callers that clear recording
		// themselves must finish the log on their own. The finished file is added to SendDataList
		// only if its path is not already listed. A non-empty second path is added without that
		// check.
		if (mGlobals.recording == false) return;
		mGlobals.recording = false;
		boolean inList = false;

		if (mCsvFileManager != null) {
			if (mCsvFileManager.IsInit()) {
				mCsvFileManager.LogFinish();				// ログファイルの終了処理
				mCsvFileManager.ReIndexEntry();

				SendData sendData = new SendData();	// 測定完了時は、最新のデータを送信ファイルリストに加える
				sendData.DataType("text/plain");
				sendData.FilePath(mCsvFileManager.FilePath());

				// 既存のリスト内にあるデータは追加しない
				for (SendData data : mGlobals.SendDataList) {
					if (data.FilePath().equals(sendData.FilePath())) inList = true;
				}
				if (inList == false) {
					mGlobals.SendDataList.add(sendData);
				}
				if ("".equals(mCsvFileManager.FilePath2()) == false) {		// 2つ目のファイルがある場合は追加
					sendData = new SendData();
					sendData.DataType("text/plain");
					sendData.FilePath(mCsvFileManager.FilePath2());
					mGlobals.SendDataList.add(sendData);
				}
			}
		}
		// The warm-up timer also ends recording, so the toast goes through the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, getString(R.string.msg_data_recording_was_stopped), Toast.LENGTH_LONG).show();
			}
		});
	}

	/* フォーカスが変わった時に呼ばれるイベント処理 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The setup below runs only on the first focus change, while mSerial is still null. The
		// control listeners are set again on every focus change and replace the earlier ones.
		super.onWindowFocusChanged(hasFocus);
		if (mSerial == null) {
			mSerial = new Physicaloid(this);								// Physicaloidのインスタンス生成

			// ブロードキャストレシーバー関連の設定
			// intent-filterのactionと同じ文字列を設定する

			// For PermissionGet
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			// For Connect
			IntentFilter filter2 = new IntentFilter();
			filter2.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			// For DisConnect
			IntentFilter filter3 = new IntentFilter();
			filter3.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

			// ブロードキャストレシーバー登録
			registerReceiver(mUsbReceiver, filter);
			// One receiver is registered for three actions, and onDestroy unregisters it once.
			registerReceiver(mUsbReceiver, filter2);
			registerReceiver(mUsbReceiver, filter3);

			// USBシリアルのオープンを試みる
			openUsbSerial();

			// Opening, closing and reopening leaves the port open with a new reader.
			// closeUsbSerial stops and joins the reader started by the first open, and the second
			// open starts a new one. If the port cannot open yet, the attach and permission
			// broadcasts try again.
			if ((mSerial != null) && (mSerial.isOpened() == true)) {
				closeUsbSerial();
			}
			openUsbSerial();
		}

		// コントロールイベントのセット
		setControlsBehavior();
	}

	/* onStartといった名前ですが画面が表示されるタイミングで処理が行われる */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/* 動作を一時停止する処理 */
	@Override
	protected void onPause() {
		// Closes the camera popup and stops location updates and both GPS helpers. onResume
		// restarts them.
		super.onPause();
		if (mCameraPopupView != null) {
			mCameraPopupView.dismissPopup();
			mCameraPopupView = null;
		}
		if (null != mLocationClient) {
			mLocationClient.stopLocationUpdates();
		}
		if (mGpsNmea != null) {
			mGpsNmea.onPause();
		}
		if (mGpsLocation != null) {
			mGpsLocation.onPause();
		}
	}

	/**
	 * Creates the 100 ms warm-up timer, the location client, GpsNmea, GpsLocation and the
	 * location-expiry thread, each only once. Location updates are restarted on every resume,
	 * because onPause stops them.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(mTimerTask, 100, 100);
		}

		if (mLocationClient == null) {
			mLocationClient = new LocationClient(mContext, this);
		}
		if (null != mLocationClient) {
			mLocationClient.startLocationUpdates();
		}
		if (mGpsNmea == null) {
			mGpsNmea = new GpsNmea(mContext, mGlobals);
		}
		mGpsNmea.onResume();
		if (mGpsLocation == null) {
			mGpsLocation = new GpsLocation(mContext, mGlobals);
		}
		mGpsLocation.onResume();
		if (mThread == null) {
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/* 動作を停止した時に呼ばれる処理 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Closing the port also joins the reader thread. Unregistering is wrapped because the
		// detach path may already have unregistered the receiver. Setting mThread to null ends the
		// run() loop after its current sleep.
		super.onDestroy();

		if (mCameraPopupView != null) {
			mCameraPopupView.dismissPopup();
			mCameraPopupView = null;
		}
		if (mSerial != null) {
			if (mSerial.isOpened()) {
				closeUsbSerial();
			}
		}

		try {
			unregisterReceiver(mUsbReceiver);
		} catch (Exception e) {
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		if (mGpsNmea != null) {
			mGpsNmea.onDestroy();
			mGpsNmea = null;
		}
		
		if (mThread != null) {
			mThread=null;
		}
	}
	// ================================================================================================
	// USBの接続・切断・許可の受信処理
	// ================================================================================================
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();

				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

					try {
						// An open port is closed and reopened, so the port always ends up reopened
						// with the current serial settings. close alone does not set mStop, so the
						// reader keeps running across the reopen.
						if (mSerial.isOpened() == false) {
							openUsbSerial();
						}
						if (mSerial.isOpened()) {
							mSerial.close();
							openUsbSerial();
						}
						if (mRunningMainLoop == false) {
							mainloop();
						}
						
					} catch (Exception e) {
						String str = e.getMessage();
						Toast.makeText(mActivity, str, Toast.LENGTH_LONG).show();
					}
					
					mGlobals.SensorAttached = true;
					mGlobals.recv_warmuping = false;
					mGlobals.recv_warmupfinish = false;
					warmupTime = (mGlobals.WarmupTerm*1000);
					mGlobals.warmup = true;
					
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					// If the port was not open, only the switch and SensorAttached are reset. If
					// it was open, the receiver, timer and GpsNmea are torn down and a dialog
					// offers only OK, which finishes the activity and kills the process.
					mStop = true;

					detachedUi();
					boolean openflag = false;
					try {
						if (mSerial == null) {
							openflag = false;
						} else {
							openflag = mSerial.isOpened();
							mSerial.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (openflag == false) {
						swMeasure.setChecked(false);
						mGlobals.SensorAttached = false;
					} else {
						try {
							unregisterReceiver(mUsbReceiver);
						} catch (Exception e) {
						}
						if (mTimer != null) {
							mTimer.cancel();
							mTimer = null;
						}

						if (mGpsNmea != null) {
							mGpsNmea.onPause();
							mGpsNmea.onDestroy();
							mGpsNmea = null;
						}
						
						AlertDialog.Builder alertDlg = new AlertDialog.Builder(mContext);
						alertDlg.setTitle(getString(R.string.msg_abnormally_terminated));
						alertDlg.setMessage(getString(R.string.err_sensor_was_disconnected));
						alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								finish();
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
						alertDlg.create().show();
					}
				} else if (ACTION_USB_PERMISSION.equals(action)) {
					// The lock is the receiver object itself, since this code runs inside the
					// anonymous BroadcastReceiver.
					synchronized (this) {
						if (mSerial.isOpened() == false) {
							openUsbSerial();
						}
						if (mSerial.isOpened()) {
							mSerial.close();
							openUsbSerial();
						}
					}
					if (mRunningMainLoop == false) {
						mainloop();
					}
					
					mGlobals.recv_warmuping = false;
					mGlobals.recv_warmupfinish = false;
					warmupTime = (mGlobals.WarmupTerm*1000);
					mGlobals.warmup = true;
					mGlobals.SensorAttached = true;
				}
			} catch (Exception e) {
				String str = e.getMessage();
				Toast.makeText(mActivity, str, Toast.LENGTH_LONG).show();
			}
		}
	};

	/*
	 * 外部からの計測停止処理
	 */
	public void ExternalMeasureStop() {
		mGlobals.recording = false;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MeasureStop();				// 計測停止

				if (mCsvFileManager != null) {
					if (mCsvFileManager.IsInit()) {
						mCsvFileManager.LogFinish();
					}
				}
				swMeasure.setChecked(false);	// Measureスイッチをoffに
			}
		});
	}
	
	//===========================================================================================
	// キー処理
	//===========================================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Kept for OptMenuEnable, which reads every item. That call needs this method to have run
		// first.
		mOptMenu = menu;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.opt_log_clear:
			if (mCameraPopupView != null) {
				mCameraPopupView.dismissPopup();
				mCameraPopupView = null;
			}
			if (mGlobals.recording == false) {							// 記録中は何もしない
				{
					// Log clearing is confirmed through a dialog with CallId 10001.
					// dialogMessageCallbackHandler calls log_clear when that ID comes back with
					// OK.
					mGlobals.dialogMessageContainer.Title(getString(R.string.msg_log_data_clear));
					mGlobals.dialogMessageContainer.Positive(true);
					mGlobals.dialogMessageContainer.Neutral(false);
					mGlobals.dialogMessageContainer.Negative(true);
					mGlobals.dialogMessageContainer.CallId(10001);

					mGlobals.dialogMessageContainer.setListener(dialogMessageCallbackHandler);
					mDialogs.CreateDialog(mGlobals.dialogMessageContainer.CallId());
				}
			}
			return true;
		case R.id.opt_mail_to:
			Mailto_onClick();
			return true;
		case R.id.opt_snapshot:
			Snapshot_onClick();
			return true;
		case R.id.opt_sensor_upload:
			SensorUpload_onClick();
			return true;
		case R.id.opt_measure_setting:
			if (mCameraPopupView != null) {
				mCameraPopupView.dismissPopup();
				mCameraPopupView = null;
			}
			// Each settings screen has its own request code, which onActivityResult uses to decide
			// which group of values to reload.
			startActivityForResult(new Intent(this, MeasurementPrefActivity.class), MENU_ID_MEASUREMENT);
			return true;
		case R.id.opt_sensor_setting:
			if (mCameraPopupView != null) {
				mCameraPopupView.dismissPopup();
				mCameraPopupView = null;
			}
			startActivityForResult(new Intent(this, SensorPrefActivity.class), MENU_ID_SENSORSETTING);
			return true;
		case R.id.opt_serial_setting:
			if (mCameraPopupView != null) {
				mCameraPopupView.dismissPopup();
				mCameraPopupView = null;
			}
			startActivityForResult(new Intent(this, SerialPrefActivity.class), MENU_ID_SERIALSETTING);
			return true;
		default:
			return false;
		}
	}
	
	// ======================================================================================
	// Log Clear コントロール系
	// ======================================================================================
	private void log_clear() {
		if (mGlobals.recording == false) {							// 記録中は何もしない
			mGlobals.SendDataList.clear();		// 送信ファイルリストの列挙前に、リストをクリアする
			CheckFolder(mGlobals.ApplicationDataDir + "pmlog/pmlog.csv");	// 対象フォルダの有無を調べ、無い場合は作成する
			try {
				String targetDirName = mGlobals.ApplicationDataDir + "pmlog";
				File dir = new File(targetDirName);
				File[] files = dir.listFiles();

				for (File f : files) {
					SendData sendData = new SendData();
					sendData.DataType("text/plain");
					sendData.FilePath(f.getPath());
					mGlobals.SendDataList.add(sendData);
				}
			}catch (Exception err) {
				err.printStackTrace();
			}
			if (mGlobals.SendDataList.size()>0){
				for (SendData data : mGlobals.SendDataList) {
					String fname = data.FilePath().toString();
					try {
						File oldFile = new File(fname);
						oldFile.delete();
					}catch (Exception err) {
						err.printStackTrace();
					}
				}
				mGlobals.SendDataList.clear();
			}
			
			mGlobals.SendDataList.clear();		// クリア完了後は、リストをクリアする
			
			Toast.makeText(mActivity, getString(R.string.msg_recorded_data_cleared), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Creates only the parent directory of the given path, never the file itself. For example,
	 * ".../pmlog/pmlog.csv" ensures ".../pmlog/" exists. A path with no parent throws inside the
	 * try and is only printed.
	 */
	public void CheckFolder(String folderPath) {											// 作業用フォルダの有無を調べ、無い場合は作成する
		try {
			File newFile = new File(folderPath);
			File selectpath = newFile.getParentFile();
			if (selectpath.exists() == false) {
				selectpath.mkdirs();														// Log用フォルダを作成
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* メニューを選択したメニューのIDを取得 
	 *   引数：
	 *      requestCode：メニューの呼び出し元のID
	 *      resultCode : OK かキャンセルを確認
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Values are reloaded whatever the result code was. After sensor settings, SetPeakValue
		// runs again because PMScale may have changed. Serial values are also reread at every port
		// open.
		switch (requestCode) {
		case MENU_ID_MEASUREMENT:
			loadMeasurementSettingValues();					// 測定環境設定値のロード
			if (mGlobals.TrendTerm < 0) {
				btnGraph.setVisibility(View.INVISIBLE);
				mGlobals.trend = false;
			}else{
				btnGraph.setVisibility(View.VISIBLE);
			}
			break;
		case MENU_ID_SENSORSETTING:
			loadSensorSettingValues();						// センサ環境設定値のロード
			SetPeakValue();
			break;
		case MENU_ID_SERIALSETTING:
			loadSerialSettingValues();						// USBシリアル環境設定値のロード
			break;
		}
	}
	
	/**
	 *  MeasurementPrefActivityでの環境設定値を、変数に取込む
	 */
	void loadMeasurementSettingValues() {
		// List preferences store strings, so each value is parsed as an integer. A value that does
		// not parse throws, and the fields after it keep their previous values.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			String averageterm = sharedPref.getString("averageterm_list", Integer.toString(1));
			mGlobals.AverageTerm = Integer.valueOf(averageterm);
			String trendterm = sharedPref.getString("trendterm_list", Integer.toString(10));
			mGlobals.TrendTerm = Integer.valueOf(trendterm);
			String kmlOutput = sharedPref.getString("kmloutput", Integer.toString(0));
			mGlobals.KmlOutput= Integer.valueOf(kmlOutput);				// KMLファイル生成フラグをKMLOutputメニューの値でセットする
			
			
			mGlobals.MailAddress = sharedPref.getString("mailaddress", "");
			mGlobals.MailSubject = sharedPref.getString("mailsubject", "");
			mGlobals.MailText = sharedPref.getString("mailtext", "");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  SensorPrefActivityでの環境設定値を、変数に取込む
	 */
	void loadSensorSettingValues() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			String ledCommon = sharedPref.getString("ledcommon_list", Integer.toString(0));
			mGlobals.LedCommon = Integer.valueOf(ledCommon);

			String suspendTerm = sharedPref.getString("suspend_term", Integer.toString(1));
			mGlobals.SuspendTerm = Integer.valueOf(suspendTerm);

			String warmupTerm = sharedPref.getString("warmup_term", Integer.toString(10));
			mGlobals.WarmupTerm = Integer.valueOf(warmupTerm);

			String measureTerm = sharedPref.getString("measure_term", Integer.toString(10));
			mGlobals.MeasureTerm = Integer.valueOf(measureTerm);

			String pmmode= sharedPref.getString("pmmode_list", Integer.toString(0));
			mGlobals.PMMode = Integer.valueOf(pmmode);

			String pmscale = sharedPref.getString("pmscale_list", Integer.toString(0));
			mGlobals.PMScale = Integer.valueOf(pmscale);

			String luminance = sharedPref.getString("luminance", Integer.toString(0));
			mGlobals.Luminance = Integer.valueOf(luminance);

			String pm25coeff = sharedPref.getString("pm25_coefficient", Float.toString(1.0f));
			mGlobals.PM2p5Coeff = Float.valueOf(pm25coeff);

			String pm10coeff = sharedPref.getString("pm10_coefficient", Float.toString(1.0f));
			mGlobals.PM10Coeff  = Float.valueOf(pm10coeff);
			
			// Coefficients are clamped to the range 0.5 to 2.0, so a stored 2.5 becomes 2.0 and
			// 0.3 becomes 0.5. The clamp is skipped if an earlier parse failed.
			if (mGlobals.PM2p5Coeff < 0.5f) {	// 0.5 未満の場合、0.5に補正する
				mGlobals.PM2p5Coeff = 0.5f;
			}
			if (mGlobals.PM2p5Coeff > 2.0f) {	// 2.0を超えた場合、2.0に補正する
				mGlobals.PM2p5Coeff = 2.0f;
			}
			if (mGlobals.PM10Coeff < 0.5f) {		// 0.5 未満の場合、0.5に補正する
				mGlobals.PM10Coeff = 0.5f;
			}
			if (mGlobals.PM10Coeff > 2.0f) {	// 2.0を超えた場合、2.0に補正する
				mGlobals.PM10Coeff = 2.0f;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  SerialPrefActivityでの環境設定値を、変数に取込む
	 */
	void loadSerialSettingValues() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			String baudrate_fix = sharedPref.getString("baudrate_list", Integer.toString(38400));
			mBaudrate = Integer.valueOf(baudrate_fix);

			String databits_list = sharedPref.getString("databits_list", Integer.toString(8));
			mDataBits = Integer.valueOf(databits_list);

			String parity_list = sharedPref.getString("parity_list", Integer.toString(0));
			mParity = Integer.valueOf(parity_list);

			String stopbits_list = sharedPref.getString("stopbits_list", Integer.toString(0));
			mStopBits = Integer.valueOf(stopbits_list);

			String flowcontrol_list = sharedPref.getString("flowcontrol_list", Integer.toString(0));
			mFlowControl = Integer.valueOf(flowcontrol_list);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * PMScale 0 to 3 choose the ranges noted beside each branch, and any other value falls to the
	 * last one. PMpeakdiv is the second peak divided by 512; for example, scale 0 gives 850/512,
	 * about 1.66.
	 */
	private void SetPeakValue(){

		if (mGlobals.PMScale == 0) {				// 0.1-999.9ug/m3
			mGlobals.PMpeak1 = 999.9;
			mGlobals.PMpeak2 = 850.0;
			mGlobals.PMpeak3 = 425.0;
			mGlobals.PMpeakdiv = 850.0 / 512.0;
		}else if (mGlobals.PMScale == 1){			// 0.1-499.9ug/m3
			mGlobals.PMpeak1 = 499.9;
			mGlobals.PMpeak2 = 425.0;
			mGlobals.PMpeak3 = 212.5;
			mGlobals.PMpeakdiv = 425.0 / 512.0;
		}else if (mGlobals.PMScale == 2){			// 0.1-333.3ug/m3
			mGlobals.PMpeak1 = 333.3;
			mGlobals.PMpeak2 = 283.4;
			mGlobals.PMpeak3 = 141.7;
			mGlobals.PMpeakdiv = 283.0 / 512.0;
		}else if (mGlobals.PMScale == 3){			// 0.1-249.9ug/m3
			mGlobals.PMpeak1 = 249.9;
			mGlobals.PMpeak2 = 212.5;
			mGlobals.PMpeak3 = 106.3;
			mGlobals.PMpeakdiv = 212.5 / 512.0;
		}else {										// 0.1-199.9ug/m3
			mGlobals.PMpeak1 = 199.9;
			mGlobals.PMpeak2 = 170.0;
			mGlobals.PMpeak3 = 85.0;
			mGlobals.PMpeakdiv = 170.0 / 512.0;
		}
	}
	
	private String unescapeJava(String escaped) throws IOException {
		if (escaped == null) {
			return "";
		}
		int sz = escaped.length();
		StringBuffer unicode = new StringBuffer(4);
		boolean hadSlash = false;
		boolean inUnicode = false;
		StringBuilder out = new StringBuilder();

		for (int i = 0; i < sz; i++) {
			char ch = escaped.charAt(i);
			if (inUnicode) {
				// if in unicode, then we're reading unicode
				// values in somehow
				unicode.append(ch);
				if (unicode.length() == 4) {
					// unicode now contains the four hex digits
					// which represents our unicode character
					try {
						int value = Integer.parseInt(unicode.toString(), 16);
						out.append((char) value);
						unicode.setLength(0);
						inUnicode = false;
						hadSlash = false;
					} catch (NumberFormatException nfe) {
						throw new IOException("Unable to parse unicode value: " + unicode, nfe);
					}
				}
				continue;
			}
			if (hadSlash) {
				hadSlash = false;
				switch (ch) {
				case '\\':
					out.append('\\');
					break;
				case '\'':
					out.append('\'');
					break;
				case '\"':
					out.append('"');
					break;
				case 'r':
					out.append('\r');
					break;
				case 'f':
					out.append('\f');
					break;
				case 't':
					out.append('\t');
					break;
				case 'n':
					out.append('\n');
					break;
				case 'b':
					out.append('\b');
					break;
				case 'u': {
					// uh-oh, we're in unicode country....
					inUnicode = true;
					break;
				}
				default:
					out.append(ch);
					break;
				}
				continue;
			} else if (ch == '\\') {
				hadSlash = true;
				continue;
			}
			out.append(ch);
		}
		if (hadSlash) {
			// then we're in the weird case of a \ at the
			// end of the string, let's output it anyway.
			out.append('\\');
		}
		return out.toString();
	}
	
	/**
	 * If unescaping throws, an empty string comes back without a linefeed, and writeDataToSerial
	 * then writes zero bytes. Otherwise the terminator selected by mWriteLinefeedCode is appended.
	 */
	private String changeEscapeSequence(String data) {
		String ret;
		String sendText = data.toString();

		// ////////////////////////////////////////////////////////
		// Escape sequence
		// ////////////////////////////////////////////////////////
		try {
			ret = unescapeJava(sendText);
		}catch (IOException ex) {
			ret = "";
			return ret;
		}

		// ////////////////////////////////////////////////////////
		// Add Linefeed-code
		// ////////////////////////////////////////////////////////
		switch (mWriteLinefeedCode) {
		case LINEFEED_CODE_CR:
			ret += "\r";
			break;
		case LINEFEED_CODE_CRLF:
			ret += "\r\n";
			break;
		case LINEFEED_CODE_LF:
			ret += "\n";
			break;
		}

		return ret;
	}

	int loadDefaultBaudrate() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to 9600 when the preference is unset, whereas loadSerialSettingValues falls
		// back to 38400.
		return Integer.valueOf( sharedPref.getString("baudrate_list",
				Integer.toString(9600)) );
	}

	// ================================================================================================
	// USB Serial関連
	// ================================================================================================

	private void openUsbSerial() {
		// An already open port is left as it is. A fresh open rereads the serial preferences and
		// applies them. Flow control value 1 turns on both DTR and RTS. The reader thread is
		// started whenever it is not running, but not when open fails.
		if (mSerial == null) {
			mGlobals.openSerial = false;
			return;
		}
		if (!mSerial.isOpened()){
			if (!mSerial.open()) {
				mGlobals.openSerial = false;
				return;
			}else{
				// set serial Configuration
				loadSerialSettingValues();
				boolean dtrEnable = false;
				boolean rtsEnable = false;
				if ( mFlowControl == 1 ) {
					dtrEnable = true;
					rtsEnable = true;
				}
				mSerial.setConfig(new UartConfig(
						mBaudrate, 		// Baud rate
						mDataBits,	// Data bits
						mStopBits,	// Stop bit
						mParity,			// Parity
						dtrEnable,		// DTR
						rtsEnable));		// RTS
				mGlobals.openSerial = true;
			}
		}
		if (mRunningMainLoop == false) {
			mainloop();
		}
	}

	/**
	 * Callers must ensure mSerial is not null. Setting mStop makes the reader thread exit on its
	 * next pass; waiting for that lets the next openUsbSerial start a new reader.
	 */
	private void closeUsbSerial() {
		detachedUi();
		mStop = true;

		mSerial.close();
		mGlobals.openSerial = false;
		try {
			// Blocks the caller until the reader thread sees mStop, which can take one 50 ms sleep
			// plus any read in progress.
			if (mMainLoop != null) mMainLoop.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {

		// Any new intent delivered to the running activity tries to open the port and start the
		// reader.
		openUsbSerial();
	}

	private void detachedUi() {

		mGlobals.openSerial = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		
		switch(action){
			case MotionEvent.ACTION_DOWN:
				mLastTouchX = event.getX();
				mLastTouchY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				
				break;
			case MotionEvent.ACTION_UP:
				mCurrentX = event.getX();
				mCurrentY = event.getY();
				
				break;
			case MotionEvent.ACTION_CANCEL:
				mCurrentX = event.getX();
				mCurrentY = event.getY();
				break;
		}
		// Returning true makes the decor view consume every touch event after the coordinates are
		// stored.
		return true;
	}

	@Override
	public void run() {
		long sTime = 0L;
		int wTime = 0;
		
		while (mThread != null) {
			
			sTime = System.currentTimeMillis();
			
			if (mGlobals != null) {
				
				try {
					// 有効なロケーション有無を判定する。
					if (mGlobals.LocationEffective == true) {
					
						long gotLong = mGlobals.gotDate.getTime();
						long newLong = System.currentTimeMillis();
						if (newLong - gotLong > LOCATION_EFFECTIVE_TIMEOUT_MILLISECONDS) {		// 有効時間が経過した場合は、GPSは無効とする
							mGlobals.LocationEffective = false;
						}
					}
					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			wTime = (int)(1000L - (System.currentTimeMillis() - sTime) );
			if (wTime > 0) {
				
				try {
					Thread.sleep(wTime);
				}catch (Exception e){
				}
			}
		}
		
	}
	
	private void getWindowsSize() {
		mDensity = getResources().getDisplayMetrics().density;															// この端末の密度を取得
		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();							// 画面のインスタンスを取得
		Point size = new Point();																						// サイズインスタンス生成
		disp.getSize(size);																								// 画面サイズ取得
		mWidth = size.x;																								// 横サイズを設定(ピクセル単位)
		mHeight = size.y;																								// 縦サイズを設定(ピクセル単位)
		mViewWidth = mWidth;
		mViewHeight = mHeight;
		
		// Scale factors relative to 540 by 960 pixels. For example, a 1080 by 1920 screen gives
		// 2.0 for both.
		mGlobals.X_Scale = (float)mViewWidth / (float)540;
		mGlobals.Y_Scale = (float)mViewHeight / (float)960;
	}
	
	/**
	 * When idle (not started and not warming up), every item except snapshot is enabled. During
	 * warm-up or measurement only snapshot is enabled.
	 */
	private void OptMenuEnable(){
		for (int ix=0; ix<mOptMenu.size(); ix++) {
			MenuItem item = mOptMenu.getItem(ix);
			if ((mGlobals.start == false) && (mGlobals.warmup == false)) {
				if (item.getItemId() == R.id.opt_snapshot) {
					item.setEnabled(false);
				}else{
					item.setEnabled(true);
				}
			}else{
				if (item.getItemId() == R.id.opt_snapshot) {
					item.setEnabled(true);
				}else{
					item.setEnabled(false);
				}
			}
		}
		
	}

	private DialogMessageCallbackHandler dialogMessageCallbackHandler = new DialogMessageCallbackHandler() {
		@Override
		public void DialogMessageResultNotify(int dialogID, int msg,DialogResultContainer container) {
			
			switch (dialogID) {
			// This ID must match the CallId set for the log-clear dialog in onOptionsItemSelected.
			// Result 1 clears the log.
			case 10001:										// LogClear Dialog ID
				switch (msg) {
				case 1:										// OK
					log_clear();
					break;
				case 0:										// Cancel
					break;
				}
				break;
			}
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		
		// Codes 200, 201 and 203 all show the dialog whose CallId is currently in
		// Globals.dialogMessageContainer. Returning false lets the Handler continue its own
		// dispatch.
		switch (msg.what) {
		case 200:
		case 201:
		case 203:
			mDialogs.CreateDialog(mGlobals.dialogMessageContainer.CallId());
			break;
		
		}
		
		return false;
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}
}
