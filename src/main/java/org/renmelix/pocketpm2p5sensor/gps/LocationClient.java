/*
 * Wraps the Play services fused location client. startLocationUpdates asks for permission when
 * neither fine nor coarse location is granted. Otherwise, if the GPS provider is enabled, it
 * requests high-accuracy updates delivered to this callback, which forwards each result to the
 * listener given at construction. If GPS is off, it shows a dialog offering the system location
 * settings instead. Neither the permission request nor the settings dialog starts updates
 * afterwards, so call startLocationUpdates again after either. stopLocationUpdates removes this
 * callback.
 */
package org.renmelix.pocketpm2p5sensor.gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationClient extends LocationCallback {
  public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
  /**
   * Works out to 5000 / 2 = 2500 ms.
   */
  public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

  private FusedLocationProviderClient fusedLocationProviderClient;
  private Context context;
  /**
   * Passed with the permission request so the activity's permission result can be matched to it.
   */
  private static final int LOCATION_REQUEST_CODE = 1;

  public interface OnLocationResultListener {

    //アクティビティ側で実装するロケーションリスナーのメソッド
    void onLocationResult(LocationResult locationResult);

  }

  //ロケーションリスナーの変数
  private OnLocationResultListener mListener;

  //コンストラクタ
  public LocationClient(Context context, OnLocationResultListener listener) {

    this.context = context;
    mListener = listener;
    fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context); //FusedLocationProviderClient初期化

  }

  //位置情報が更新された際に呼ばれる（LocationCallback）
  @Override
  public void onLocationResult(LocationResult locationResult) {
    super.onLocationResult(locationResult);
    // The listener is not checked for null, so a null listener makes every update throw.
    mListener.onLocationResult(locationResult); //アクティビティ側に位置情報が更新された事を通知
  }


  /**
   * When permission is missing, context is cast to Activity, so a non-Activity context throws
   * ClassCastException there.
   */
  public void startLocationUpdates() {

    //GPSの権限があるか確認
    if(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

      //権限が無いとき
      //アプリに権限をリクエストするダイアログを出す
      ActivityCompat.requestPermissions(
          (Activity) context,
          new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
          LOCATION_REQUEST_CODE);
    } else {
      //すでに権限があるとき（ロケーションの更新を始める）

      // GPSがオンかチェック
      if (!isGPSEnabled()){
        // Returns without requesting updates. The user must enable GPS and start again.
        showLocationSettingDialog();
        return;
      }

      LocationRequest locationRequest = new LocationRequest();
      // The interval requested is FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS, which is 2500 ms.
      // UPDATE_INTERVAL_IN_MILLISECONDS is used only to derive that value.
      locationRequest.setInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
      locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

      // A null Looper makes callbacks run on the calling thread's looper, so call this from a
      // thread that has one, such as the main thread.
      fusedLocationProviderClient.requestLocationUpdates(locationRequest, this, null);
    }
  }

  //ロケーションの更新をやめる
  public void stopLocationUpdates() {
    // Removes the same callback instance that was registered, which is this object.
    fusedLocationProviderClient.removeLocationUpdates(this);
  }

  // GPS有効化しているかチェックするメソッド
  private Boolean isGPSEnabled() {
    LocationManager locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Only the GPS provider is checked, so network-only location counts as disabled.
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      return true;
    } else {
      return false;
    }
  }

  // GPSが無効の場合は設定画面に促すメソッド
  private void showLocationSettingDialog() {
    new AlertDialog.Builder(context)
        .setMessage("設定画面で位置情報サービスを有効にしてください")
        .setPositiveButton(
            "設定", new DialogInterface.OnClickListener() {


              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings without waiting for a result.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // GPS設定画面起動
                context.startActivity(intent);
              }
            })
        .setNegativeButton(
            "キャンセル", new DialogInterface.OnClickListener() {
          // Cancel only closes the dialog, and no updates are requested.
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .create()
        .show();
  }

}
