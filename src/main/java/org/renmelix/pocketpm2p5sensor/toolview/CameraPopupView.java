/*
 * Shows a camera preview as a popup over an Activity's window, with a live PM2.5/PM10 overlay, and
 * saves snapshots stamped with dust readings, time and position. showPopup locks the screen
 * orientation and adds the view. The surface callbacks then open the camera, resize the surface
 * once and set picture and preview sizes, and release the camera when the surface goes away. The
 * shutter runs GetSnapShot, whose JPEG callback decodes and rotates the photo, draws text with
 * DrawText and hands the file to saveBitmapFile, which indexes it and queues it in Globals. Flags
 * in Globals are raised and cleared around the popup, the shot and focusing, and dismissPopup
 * releases the camera and restores the orientation saved by showPopup.
 */
package org.renmelix.pocketpm2p5sensor.toolview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.renmelix.pocketpm2p5sensor.Globals;
import org.renmelix.pocketpm2p5sensor.R;
import org.renmelix.pocketpm2p5sensor.datamodel.SendData;

/**
 * The view is its own SurfaceHolder callback and the touch listener of the preview surface, so the
 * camera lifecycle follows the surface's create, change and destroy events.
 */
public class CameraPopupView extends LinearLayout implements SurfaceHolder.Callback, View.OnTouchListener
{
	private final static String TAG = "HoverPreview";

	private View mRootView;

	private LinearLayout mOverlayView;
	private Window window;

	private FrameLayout mFrameLayout;
	private LinearLayout mLinearLayout;


	/**
	 * Tracks whether the preview is running, so StartPreview and StopPreview only call the camera
	 * when the state actually changes.
	 */
	private boolean isPreview = false;

	private SurfaceView mCameraSurfaceView;
	private SurfaceHolder mCameraSurfaceHolder;

	private Camera mCamera;

	private Activity mActivity;
	private Context mContext;
	private Globals mGlobals;

	private CameraPopupOverlay mCameraPopupOverlay;

	/**
	 * Holds the orientation request in force before showPopup locked it; dismissPopup restores it,
	 * so showPopup must run first.
	 */
	private int mRequestedOrientation;

	private Button btnClose;
	private Button shutterButton;

	private TextView shutterTextview;

	private int mViewWidth = 0;
	private int mViewHeight = 0;

	/**
	 * Set in surfaceCreated and cleared after the first surfaceChanged, so the fixed 4:3 resize of
	 * the surface happens only once per surface.
	 */
	private boolean isCreate = false;
	private int cameraCurrentlyLocked;
	private int defaultCameraId;

	public CameraPopupView(Activity activity, Context context, Window window)
	{
		super(context);
		this.mActivity = activity;
		this.mContext = context;
		mGlobals = (Globals)mContext.getApplicationContext();
		this.window = window;
		// Layout is built at construction, so the orientation at that moment decides which layout
		// and buttons exist.
		setupLayout(context);
	}

	//Orientationが縦？
	protected boolean isPortrait()
	{
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * The portrait layout has a close button and the landscape one does not, so btnClose stays
	 * null in landscape; every later use of btnClose checks for null.
	 */
	private void setupLayout(Context context) {
		if (isPortrait()) {

			mRootView = LayoutInflater.from(context).inflate(R.layout.popupview_cameraview, this);


			this.shutterButton		= (Button)findViewById(R.id.Popup_button_shutter1);
			this.btnClose          	= (Button) this.findViewById(R.id.Popup_button_close);
			this.shutterTextview	= (TextView)findViewById(R.id.Popup_textview_shutter1);

			this.shutterButton.setOnClickListener(shutterButton_OnClick);
			this.btnClose.setOnClickListener(btnClose_OnClick);

			//サーフェスビュー
			mFrameLayout = mRootView.findViewById(R.id.Popup_Camera_Surface_View_fl);
			mLinearLayout = mRootView.findViewById(R.id.Popup_Camera_Surface_View_ll);
			mCameraSurfaceView = mRootView.findViewById(R.id.Popup_Camera_Surface_View);

		} else {
			mRootView = LayoutInflater.from(context).inflate(R.layout.popupview_cameraview2, this);

			this.shutterButton		= (Button)findViewById(R.id.Popup_button_shutter2);
			this.shutterTextview	= (TextView)findViewById(R.id.Popup_textview_shutter2);

			this.shutterButton.setOnClickListener(shutterButton_OnClick);

			//サーフェスビュー
			mFrameLayout = mRootView.findViewById(R.id.Popup_Camera_Surface_View_fl2);
			mLinearLayout = mRootView.findViewById(R.id.Popup_Camera_Surface_View_ll2);
			mCameraSurfaceView = mRootView.findViewById(R.id.Popup_Camera_Surface_View2);

		}

		// Live PM2.5/PM10 over the preview.
		mCameraPopupOverlay = new CameraPopupOverlay(context);
		mCameraPopupOverlay.SetGlobals(mGlobals);
		// The overlay is added to the frame layout that holds the surface view, filling it so the
		// readings sit over the preview.
		mFrameLayout.addView(mCameraPopupOverlay, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Puts the surface above its window so the preview is not hidden by the popup's other
		// views.
		mCameraSurfaceView.setZOrderOnTop(true);

		//サーフェスビューにタッチイベントonのオブジェクトを追加
		mCameraSurfaceView.setOnTouchListener(this);

		try
		{
			//サーフェスビュー出力処理・カメラ生成処理
			mCameraSurfaceHolder = mCameraSurfaceView.getHolder();

			//設定フォーマット 背景透明化
			mCameraSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

			mCameraSurfaceHolder.addCallback(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		int numCameras = Camera.getNumberOfCameras();

		Camera.CameraInfo camInfo = new Camera.CameraInfo();

		for(int i = 0; i < numCameras; i++){

			Camera.getCameraInfo(i, camInfo);
			this.defaultCameraId = i;
			if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				this.defaultCameraId = i;
			}
		}
	}

	/**
	 * Picks the tallest supported size whose ratio is within 0.1 of 4:3, e.g. 4000x3000 (1.333)
	 * qualifies but 1920x1080 (1.778) does not; if none match, the first listed size is returned.
	 */
	private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes) {
		Camera.Size optimalSize = null;

		//アスペクト比でサイズチェック
		double targetRatio = (double)4/3;
		for(Camera.Size size : sizes) {
			double ratio = (double)size.width / size.height;
			if(Math.abs(ratio - targetRatio) < 0.1) {
				if(optimalSize == null) {
					optimalSize = mCamera.new Size(size.width, size.height);
				}
				else {
					if(size.height > optimalSize.height) {
						optimalSize = mCamera.new Size(size.width, size.height);
					}
				}
			}
		}
		if(optimalSize == null) {
			return sizes.get(0);
		}
		else{
			return optimalSize;
		}
	}

	//プレビューサイズ
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int pictureWidth, int pictureHeight) {
		// Same rule as the picture size, but the target ratio is the chosen picture's ratio, so
		// preview and photo share a shape; a null list gives null.
		if(sizes == null) return null;
		Camera.Size optimalSize = null;
		//アスペクト比でサイズチェックし最大値を設定

		double targetRatio = (double) pictureWidth / pictureHeight;

		for(Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if(Math.abs(ratio - targetRatio) < 0.1) {
				if(optimalSize == null) {
					optimalSize = mCamera.new Size(size.width, size.height);
				}
				else {
					if(size.height > optimalSize.height) {
						optimalSize = mCamera.new Size(size.width, size.height);
					}
				}
			}
		}
		if(optimalSize == null) {
			return sizes.get(0);
		}
		else{
			return optimalSize;
		}
	}

	public void StartPreview(){
		if (mCamera != null) {
			if(!isPreview) {
				mCamera.startPreview();
				isPreview = true;

			}
		}
	}
	public void StopPreview(){
		if (mCamera != null) {
			if(isPreview) {
				mCamera.stopPreview();
				isPreview = false;
			}
		}
	}

	/**
	 * Stops the preview before changing parameters, since the camera's preview size may not be
	 * changed while a preview is running, then starts it again at the end.
	 */
	public void SurfacePreviewSetting(int w, int h){

		//カメラ未生成の場合
		if (mCamera == null) return;

		mViewWidth = w;
		mViewHeight = h;

		try
		{
			mCamera.stopPreview();
			isPreview = false;

			Camera.Parameters parameters = mCamera.getParameters();
			boolean changePortrait = isPortrait(); // 縦向きか

			List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
			List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();

			// The picture size is chosen first because the preview size is matched to its aspect
			// ratio.
			Camera.Size pictureSize = getOptimalPictureSize(pictureSizeList);

			Camera.Size previewSize = getOptimalPreviewSize(previewSizeList, pictureSize.width, pictureSize.height);

			//プレビューサイズ変更
			parameters.setPreviewSize(previewSize.width, previewSize.height);

			//写真サイズ変更
			parameters.setPictureSize(pictureSize.width, pictureSize.height);

			// Trim values are reset on every call and are only set again in the landscape branch
			// when the surface is 4:3 or wider.
			mGlobals.TrimWidth = 0;	//切り抜き幅。縮小が不要な場合または縦幅優先でカットが縦の前提となる
			mGlobals.TrimX = 0;		//切り抜き位置。上記と同様。

			ViewGroup.LayoutParams surfaceLayoutParams = mCameraSurfaceView.getLayoutParams();

			// サーフェスビューサイズ設定
			//前提条件として横優先配置(縮小時に側面切り取り)
			double previewRatio = (double)previewSize.width / previewSize.height;

			//横画面
			if (w > h){
				//縦が足りない場合（長方形形状を想定
				if ((int)(w / previewRatio) <= h){
					surfaceLayoutParams.height = h;
				}
				//足りる場合(正方形
				else{
					surfaceLayoutParams.width = (int)(h * previewRatio);
				}

				//縦横比が異なる＝特殊な比（縦が4:3基準より大きい場合）
				if ((float)surfaceLayoutParams.width / surfaceLayoutParams.height >= 4.0 / 3.0){
					//枠が付属しているため縦に合わせる
					mGlobals.TrimWidth = (int) ((surfaceLayoutParams.height - 24) * (4.0 / 3.0));
					mGlobals.TrimX = (w - mGlobals.TrimWidth) / 2;
				}
			}
			//縦画面
			else{
				//横が足りない場合(長方形を想定
				if (((int)(h / previewRatio)) <= w){
					surfaceLayoutParams.width = (int)(h / previewRatio);
				}
				//足りる場合(正方形
				else{
					surfaceLayoutParams.height = (int)(w * previewRatio);
				}
			}


			// Both dimensions are set here after the branch above, from h in portrait or w in
			// landscape at a 4:3 ratio, e.g. h 1008 gives width 756.
			if (isPortrait())
			{
				surfaceLayoutParams.height = h;
				surfaceLayoutParams.width = (int) (h / (4.0 / 3.0));
			}
			else
			{
				surfaceLayoutParams.width = w;
				surfaceLayoutParams.height = (int) (w / (4.0 / 3.0));
			}

			if (changePortrait)
			{
				// Portrait needs a 90 degree display rotation because the camera sensor delivers
				// landscape frames.
				mCamera.setDisplayOrientation(90);
			}

			//パラメータ設定
			mCamera.setParameters(parameters);

			//プレビュー画像表示
			mCamera.startPreview();
			isPreview = true;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * カメラボタン機能・設定
	 */
	View.OnClickListener shutterButton_OnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{

			if (mCamera != null) {
				GetSnapShot();
			}
		}
	};

	/**
	 * 閉じるボタン設定
	 */
	View.OnClickListener btnClose_OnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			dismiss();
		}
	};
    /**
     * スナップショットの取得
     */

	public void GetSnapShot()
	{
		try
		{
			// The camera calls the shutter callback first, then the raw one (null here), then the
			// JPEG one with the encoded bytes.
			mCamera.takePicture(
					new Camera.ShutterCallback()
					{
						// シャッタを押したときの処理（撮影の直後）
						public void onShutter()
						{
							// Buttons are hidden during the capture so they cannot be pressed
							// twice; the text view shows that a shot is in progress.
							if (btnClose != null) btnClose.setVisibility(View.GONE);
							shutterButton.setVisibility(View.GONE);
							shutterTextview.setVisibility(View.VISIBLE);
						}
					},
					// raw データに対しての処理
					null,
					// JPEG データに対しての処理
					new Camera.PictureCallback()
					{
						public void onPictureTaken(byte[] data, Camera camera)
						{

							Log.i("DEBUG","onTouch");
							// dataからBitmapを生成
							BitmapFactory.Options options = new BitmapFactory.Options();

							try
							{
								//カメラ動作停止フラグ
								mGlobals.onShutter_flag = true;

								//（サーフェスビューor全面）撮影の場合の処理

								View v = mCameraSurfaceView.getRootView();

								v.setDrawingCacheEnabled(true);

								Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());

								v.setDrawingCacheEnabled(false);

								// ベースとなるbitmapWorkの容量に合わせて画像圧縮率を変更する
								int samplingRate = getScale(data, bmp.getWidth(), bmp.getHeight());

								// inSampleSize makes the decoder skip pixels, e.g. 4 gives a
								// quarter of the width and height, keeping the photo near the
								// screen's size.
								options.inSampleSize = samplingRate;
								Bitmap outputBmp;
								if (isPortrait())
								{
									outputBmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
									int cutW = outputBmp.getWidth();
									int cutH = outputBmp.getHeight();
									Matrix mat = new Matrix();
									// Rotating 90 degrees turns the landscape sensor image upright
									// for portrait use, swapping width and height.
									mat.postRotate(90);

									// Passes the full width and height of the decoded image, so
									// nothing is cropped. The 90 degree rotation swaps the
									// output's width and height.
									outputBmp = Bitmap.createBitmap(outputBmp, 0, 0, cutW, cutH, mat, true);
								}
								else
								{
									outputBmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
								}

								// The decoded bitmap is copied into a new ARGB_8888 bitmap because
								// a Canvas can only draw into a mutable bitmap.
								Bitmap workBitmap = Bitmap.createBitmap(outputBmp.getWidth(), outputBmp.getHeight(), Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(workBitmap);
								canvas.drawBitmap(outputBmp,null,new Rect(0,0,outputBmp.getWidth(),outputBmp.getHeight()),null);

								DrawText(canvas,workBitmap.getWidth(),workBitmap.getHeight());

								saveBitmapFile(workBitmap);

								//カメラ動作停止フラグ開放
								mGlobals.onShutter_flag = false;
								if (btnClose != null) btnClose.setVisibility(View.VISIBLE);
								shutterButton.setVisibility(View.VISIBLE);
								shutterTextview.setVisibility(View.GONE);

								// Taking a picture stops the preview, so it is restarted once the
								// file is saved.
								mCamera.startPreview();
							}
							catch (Exception e)
							{
								e.printStackTrace();
								//カメラ動作停止フラグ開放
								mGlobals.onShutter_flag = false;
								// On failure the flag and buttons are restored the same way as on
								// success, so the popup stays usable, though the preview is not
								// restarted here.
								if (btnClose != null) btnClose.setVisibility(View.VISIBLE);
								shutterButton.setVisibility(View.VISIBLE);
								shutterTextview.setVisibility(View.GONE);
							}
						}
					}
			);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Runs as soon as takePicture returns, before the picture callbacks have fired.
		mCameraSurfaceView.setDrawingCacheEnabled(false);
	}

	/**
	 * 撮影データのサイズと指定サイズから縮小率を算出する
	 */
	public int getScale(byte[] photoData,int reqWidth,int reqHeight){
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(photoData, 0, photoData.length,option);
		// Adding 1 always rounds the ratio up by one step, e.g. a 4000x3000 photo for a 1080x1920
		// target gives 4000/1080 + 1 = 4 and 3000/1920 + 1 = 2, so the result is 4.
		int scalex = option.outWidth / reqWidth + 1;
		int scaley = option.outHeight / reqHeight + 1;
		int scale = Math.max(scalex, scaley);
		option.inJustDecodeBounds = false;
		return scale;
	}

	/**
	 * Builds a path with one folder per day and one file per second, the quoted '.jpg' being
	 * literal pattern text, and makes sure the day folder exists.
	 */
	private String GetSaveFilePath()
	{
		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd_HHmmss'.jpg'");

		String folder = sdf1.format(now.getTime());
		String file = sdf2.format(now.getTime());

		String filePath = mGlobals.ApplicationDataDir + folder + "/" + file;
		CheckFolder(filePath);

		return filePath;
	}

	private void CheckFolder(String filePath)
	{
		try
		{
			File f1 = new File(filePath);
			File p1 = f1.getParentFile();
			// Creates the day folder with any missing parents; failures are only printed, and the
			// later FileOutputStream then fails.
			if (p1.exists() == false)
				p1.mkdirs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * ビットマップをローカルストレージに保存
	 *
	 * @param bmp
	 */
	public void saveBitmapFile(Bitmap bmp)
	{
		try
		{
			String filePath = GetSaveFilePath();
			// A path reused within the same second is overwritten.
			FileOutputStream outStream = new FileOutputStream(filePath);
			// Quality 100 keeps the stamped text as sharp as JPEG allows.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.close();

			// The file is registered with the media scanner so galleries see it, then queued in
			// Globals.SendDataList as a JPEG entry.
			IndexEntry(filePath, "image/jpeg");

			SendData sendData = new SendData();
			sendData.DataType("image/jpeg");
			sendData.FilePath(filePath);

			mGlobals.SendDataList.add(sendData);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener()
	{

		@Override
		public void onScanCompleted(String path, Uri uri)
		{
			Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
		}
	};

	public void IndexEntry(String filePath, String mimeType)
	{
		// Paths shorter than five characters or MIME types shorter than three are skipped without
		// scanning.
		if (filePath.length() < 5)
			return;

		if (mimeType.length() < 3)
			return;

		try
		{
			String[] paths = new String[] {filePath};
			String[] mimeTypes = new String[]{mimeType};
			// Scanning runs asynchronously; the listener only logs the finished path.
			MediaScannerConnection.scanFile(this.mContext, paths, mimeTypes, mScanCompletedListener);
		}
		catch (Exception e)
		{
			// 登録失敗時う処理
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d(TAG,"CameraSurface created");

		// Returns early on a missing or invalid surface, leaving isCreate false and no camera
		// opened.
		Surface surface = holder.getSurface();
		if (surface == null){
			return;
		}
		if (!surface.isValid()) {
			return;
		}

		isCreate = true;

		try
		{
			// Camera.open() opens the first back-facing camera; on any exception mCamera may stay
			// null, which the other methods check before use.
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}


	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Log.d(TAG,"CameraSurface changed");

		//　生成直後はメイン構造を修正
		if (isCreate) {

			//横長（重要
			Point size = new Point();
			Display disp = getDisplay();
			disp.getSize(size);

			if (isPortrait()) {

				w = (int)((size.x * 0.7) + 0.5);
				h = (int)(w * 4 / 3 + 0.5);

			} else {

				h = (int)((size.y * 0.7) + 0.5);
				w = (int)(h * 4 / 3 + 0.5);

			}

			LinearLayout.LayoutParams surfaceLayoutParams = (LinearLayout.LayoutParams)mCameraSurfaceView.getLayoutParams();

			surfaceLayoutParams.width = w;
			surfaceLayoutParams.height = h;

			mCameraSurfaceView.setLayoutParams(surfaceLayoutParams);


			isCreate = false;

		}

		//　プレビュー変更
		SurfacePreviewSetting(w, h); // プレビューサイズ設定

		mCameraSurfaceView.setZOrderOnTop(true);

	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(TAG,"CameraSurface destroyed");

		try
		{
			if (mCamera != null)
			{
				// The preview is stopped before release, and the camera is released here so other
				// apps can open it once the surface is gone.
				mCamera.stopPreview();
				isPreview = false;

				mCamera.release();
			}
		}
		catch (Exception e)
		{
		}

	}

	public void dismiss()
	{
		dismissPopup();
	}

	/**
	 * Releases the camera, detaches the view from its parent, clears the popup flags in Globals
	 * and restores the saved orientation.
	 */
	public void dismissPopup()
	{
		try
		{
			if (mCamera != null)
			{
				mCamera.stopPreview();
				isPreview = false;
				mCamera.release();
			}
		}
		catch (Exception e1)
		{
		}

		if (this.getParent() != null)
			((ViewGroup)this.getParent()).removeView(this);

		mGlobals.IsCameraPopup = false;
		mGlobals.PopupViewProcFlag = false;

		mActivity.setRequestedOrientation(mRequestedOrientation);
	}

	public void showPopup()
	{
		// Saves the current orientation request and then locks to the present orientation, so
		// rotating the device does not rebuild the popup.
		mRequestedOrientation = mActivity.getRequestedOrientation();

		if (this.mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if (this.getParent() == null)
		{
			// Full-screen, non-focusable, translucent layout parameters centred in the window.
			WindowManager.LayoutParams params
					= new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			//画面回転後も対応
			LinearLayout.LayoutParams surfaceLayoutParams = (LinearLayout.LayoutParams)mCameraSurfaceView.getLayoutParams();

			if (this.isPortrait())
			{
				// Initial small 3:4 or 4:3 surface size; surfaceChanged replaces it with the
				// display-based size on first change.
				surfaceLayoutParams.width = 180;
				surfaceLayoutParams.height = 240;
			}
			else
			{
				surfaceLayoutParams.width = 240;
				surfaceLayoutParams.height = 180;
			}

			mCameraSurfaceView.setLayoutParams(surfaceLayoutParams);

			params.gravity = Gravity.CENTER;
			this.window.addContentView(this, params);

			//メインメッセージをブロック
			mGlobals.IsCameraPopup = true;
			mGlobals.PopupViewProcFlag = false;
		}
	}

	/**
	 * After a focus attempt, autofocus is called again with no callback and the focusing flag in
	 * Globals is cleared.
	 */
	private Camera.AutoFocusCallback mAutoFocusListener = new Camera.AutoFocusCallback(){
		public void onAutoFocus(boolean success, Camera camera){
			Log.i("AutoFocus", String.valueOf(success));
			camera.autoFocus(null);
			mGlobals.onTouchFocus_flag = false;
		}
	};

	public boolean onTouch(View v, MotionEvent event) {
		// Only a press starts focusing, and only when the camera is open; the focusing flag is
		// raised before the call.
		if (event.getAction() == MotionEvent.ACTION_DOWN && mCamera != null) {
			//フォーカス
			mGlobals.onTouchFocus_flag = true;

			if(!mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED)){

				mCamera.autoFocus(mAutoFocusListener);

			}

		}
		// Returning true consumes every touch on the surface, so none reach views beneath it.
		return true;
	}

	// -------------------------------------------------------------------------
	// ビットマップ画像（写真）に文字を書き込む
	// -------------------------------------------------------------------------
	public void DrawText(Canvas canvas, int imgWidth, int imgHeight)
	{
		// Sizes scale with the photo width in whole percents, e.g. a width of 3000 gives 150 and
		// 90 pixel fonts and a height of 4000 gives 80 pixels of padding.
		int fontSizeLarge = imgWidth / 100 * 5;
		int fontSizeSmall = imgWidth / 100 * 3;

		int padding = imgHeight / 100 * 2;


		//フォント設定
		Paint paint = new Paint();
		paint.setTextSize(fontSizeLarge);
		paint.setFakeBoldText(true);
		paint.setAntiAlias(true);

		// 描画する文字列を設定
		DecimalFormat d1f = new DecimalFormat("##0.0");

		// Readings are taken from Globals at draw time, so the photo carries the values current
		// when the JPEG arrives.
		double pM2p5 = mGlobals.PM2p5;
		double pM10 = mGlobals.PM10;

		String microg_Unicode = "\u03BCg/m3";

		//文字列の横幅を計算
		float textWidthPM = paint.measureText("PM2.5: " + "999.9" + " " + microg_Unicode);

		//文字を書き込むx座標位置を取得
		float textX2 = imgWidth - textWidthPM - 20;

		//文字を書き込むy座標位置を取得
		float textY = padding;
		textY += 20;	//(ずらす）

		int positionY = imgHeight - padding;
		// PM2.5文字表示
		String textPM2p5 = "PM2.5: " + d1f.format(pM2p5) + " " + microg_Unicode;
		// Each line is drawn twice, a dark gray stroke outline and then a white fill on top, so
		// the text reads on light and dark scenes.
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
		// PM2.5 sits 50 pixels above the PM10 line, which is placed padding pixels above the
		// bottom edge.
		canvas.drawText(textPM2p5, textX2, positionY - 50, paint);

		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(textPM2p5, textX2, positionY - 50, paint);

		//-----------------------------------------------------
		// PM10文字表示
		String textPM10 = "PM10 : " + d1f.format(pM10) + " " + microg_Unicode;
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);

		canvas.drawText(textPM10, textX2, positionY, paint);

		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(textPM10, textX2, positionY, paint);

		//-----------------------------------------------------

		if (mGlobals != null)
		{
			// 数値フォーマット設定
			DecimalFormat latlongformat = new DecimalFormat("000.0000");

			//フォント設定・サイズ＆太さ(細字） & 影用色設定
			paint.setTextSize(fontSizeSmall);
			paint.setFakeBoldText(true);

			//最大座標などを取得・使い回し目的
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();

			//縦座標軸を算出
			textY += (int) ((fontMetrics.bottom - fontMetrics.top + fontMetrics.ascent + fontMetrics.descent) / 2);

			//日付データ取得
			Date dateobj = new Date();
			SimpleDateFormat date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String datetime = date1.format(dateobj);

			//座標データ取得
			String lat = latlongformat.format(mGlobals.Latitude.DecimalDegrees() * mGlobals.Latitude.Sign());
			String lon = latlongformat.format(mGlobals.Longitude.DecimalDegrees() * mGlobals.Longitude.Sign());

			//文字を書き込む＋ストローク
			paint.setColor(Color.DKGRAY);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);

			String str = datetime + "  " + "Y:" + lat + " X:" + lon;

			canvas.drawText(str, 20, textY, paint);

			//繰り返しに対して文字の色を切り替え・最終座標取得時か否か
			if (mGlobals.LastPosition)
			{
				paint.setColor(Color.YELLOW);
			}
			else
			{
				paint.setColor(Color.WHITE);
			}
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);

			//座標表示
			canvas.drawText(str, 20, textY, paint);

			paint.setFakeBoldText(true);
			paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);

			paint.setFakeBoldText(true);

			paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
		} // 座標データ表示終了
	}

}
