/*
 * A React Native bridge module that exposes an mPOS card reader to JavaScript through
 * promise-based methods. init must run first, because it fills the SDK manager fields that every
 * later method uses. selectMposDevice opens DeviceListActivity, and its promise is settled later
 * by the activity listener once the picked Bluetooth address has been saved to the configuration.
 * The payment flow is startPayment, which returns the card data and PIN block from the device,
 * followed by giveResponseToMpos, which passes the host's reply back to the device.
 */
package com.melrinix.mposmodule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.weltavel.mpos.pax.d180.Configuration;
import com.weltavel.mpos.pax.d180.DeviceBasic;
import com.weltavel.mpos.pax.d180.DeviceDisplay;
import com.weltavel.mpos.pax.d180.DeviceException;
import com.weltavel.mpos.pax.d180.DeviceKeypad;
import com.weltavel.mpos.pax.d180.GetMposResponse;
import com.weltavel.mpos.pax.d180.ParsException;
import com.weltavel.mpos.pax.d180.RequestTrnParam;
import com.weltavel.mpos.pax.d180.ResponseTrnParam;
import com.weltavel.mpos.pax.d180.TrnManager;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class MPOSModule extends ReactContextBaseJavaModule {

  /**
   * Holds the address returned by the device picker until it is copied into the configuration.
   */
  private String tempBtMac;
  /**
   * These managers stay null until init runs, so every other bridge method depends on init having
   * resolved first.
   */
  private TrnManager trMngr;
  private DeviceBasic bsMngr;
  private DeviceDisplay dpMngr;
  private BluetoothAdapter btAdapter;
  private Configuration cfgMgr;
  private Context appCtx;
  private DeviceKeypad kpMngr;
  private BluetoothDevice device;
  private ArrayList<BluetoothDevice> btScannedDevs;



  private Promise bluetoothListPromise;

  /**
   * Request code that lets the listener pick out results from the device picker among all activity
   * results.
   */
  private final int REQUEST_BT_DISCOVER = 2;

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

      // Results for any other request code are ignored, so they never settle the pending picker
      // promise.
      if (requestCode ==REQUEST_BT_DISCOVER) {
        if (resultCode == Activity.RESULT_OK) {
          try {
            // The list is created in init, so a picker result arriving before init reaches the
            // catch block and rejects.
            btScannedDevs.clear();
            // If the picker returns OK without an intent or extras, the resulting exception is
            // caught and the promise is rejected.
            String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            tempBtMac = address;
            data.getExtras().getStringArrayList(DeviceListActivity.ALL_DEVICE_ADDRESS);
            // Switching to Bluetooth and storing the chosen address, then saving, keeps this
            // device as the last used connection.
            cfgMgr.commType = "bluetooth";
            cfgMgr.bluetoothMac = tempBtMac;
            //save mac as last used mac
            cfgMgr.save();
            Toast.makeText(getReactApplicationContext(), "Connected", Toast.LENGTH_SHORT).show();
            // Settles only the promise from the latest selectMposDevice call; an earlier promise
            // that was replaced never settles.
            bluetoothListPromise.resolve("done");
          } catch (Exception e) {
            e.printStackTrace();
            bluetoothListPromise.reject("Error", e);
          }
        } else {
          // A cancelled picker or any other non-OK result rejects the pending promise.
          bluetoothListPromise.reject("no mpos device selected");
        }

      }


    }

  };

  public MPOSModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Registered in the constructor so that picker results reach this module even if init has not
    // run yet.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    // JavaScript reaches the module under this name.
    return "MPOSModule";
  }

  @ReactMethod
  public void init(Promise promise) {
    try {
      // Each call replaces the scanned-device list and refetches every SDK singleton.
      btScannedDevs = new ArrayList<>();
      btAdapter = BluetoothAdapter.getDefaultAdapter();
      bsMngr = DeviceBasic.getInstance(getReactApplicationContext());
      trMngr = TrnManager.getInstance(getReactApplicationContext());
      cfgMgr = Configuration.getInstance(getReactApplicationContext());
      dpMngr = DeviceDisplay.getInstance(getReactApplicationContext());
      kpMngr = DeviceKeypad.getInstance(getReactApplicationContext());
      appCtx = getReactApplicationContext();
      promise.resolve("done");
    } catch (Exception e) {
      promise.reject("Error", e);
    }
  }

  @ReactMethod
  public void selectMposDevice(Promise promise) {
    // Kept so that onActivityResult can settle it once the picker closes.
    bluetoothListPromise = promise;
    final Activity activity = getCurrentActivity();
    Intent i = new Intent(activity, DeviceListActivity.class);
    activity.startActivityForResult(i,REQUEST_BT_DISCOVER);

  }

  @ReactMethod
  public void getPhoneImei(Promise promise) {
    try {
      TelephonyManager tel = (TelephonyManager)
          getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
      // Reading the device ID needs phone-state permission; a SecurityException or null service
      // lands in the catch block.
      promise.resolve(tel.getDeviceId());
    } catch (Exception ex) {
      // The rejection code is a Persian message meaning an error while reading the device IMEI.
      promise.reject("خطا در خواندن آیمی دستگاه",ex);
    }
  }

  @ReactMethod
  public void getMposSerial(Promise promise) {
    try {
      // Any failure, including bsMngr still being null before init, is reported as a rejection
      // with no exception attached.
      String serial = bsMngr.readSN();
      promise.resolve(serial);
    } catch (Exception e) {
      promise.reject("error in reading mpos serial");
    }
  }
  @ReactMethod
  public void injectKeysToMpos(String dpKey, String pinKey, String macKey, String tikKey, String ksnKey, String kcvKey, Promise promise) {
    try {
      // Each key is checked in order, and the rejection names the first missing key.
      if(dpKey == null) {
       promise.reject("dpKey is not defined!");
       return;
      }
       else if(pinKey == null) {
        promise.reject("pinKey is not defined!");
        return;
      }
      else if(macKey == null) {
        promise.reject("macKey is not defined!");
        return;
      }
      else if(dpKey == null) {
        promise.reject("dpKey is not defined!");
        return;
      }
      else if(tikKey == null) {
        promise.reject("tikKey is not defined!");
        return;
      }
      else if(ksnKey == null) {
        promise.reject("ksnKey is not defined!");
        return;
      }
      else if(kcvKey == null) {
        promise.reject("kcvKey is not defined!");
        return;
      }

    // Keys are injected one after another, so if a later call throws, the keys already injected
    // are not rolled back.
    trMngr.injectSessionKey(TrnManager.KEY_TYPE_DATA_KEY, dpKey);
    trMngr.injectSessionKey(TrnManager.KEY_TYPE_PIN_KEY, pinKey);
    trMngr.injectSessionKey(TrnManager.KEY_TYPE_MAC_KEY, macKey);
    trMngr.injectSessionKey(TrnManager.KEY_TYPE_TIK_KSN_KCV_KEY, tikKey, ksnKey, kcvKey);
    // The toast says, in Persian, that key injection is done.
    Toast.makeText(getReactApplicationContext(), "کلید گذاری انجام پذیرفت", Toast.LENGTH_SHORT).show();
    promise.resolve("done");
    } catch (IOException e) {
      promise.reject("IO Exception", e);
      e.printStackTrace();
    } catch (ParsException e) {
      promise.reject("ParsException", e);
      e.printStackTrace();
    } catch (DeviceException e) {
      promise.reject("DeviceException",e);
      e.printStackTrace();
    }
  }

  @ReactMethod
  public void startPayment(String amount, Promise promise) {
    Random rand = new SecureRandom();
    // nextInt(900000) returns 0 to 899999, so adding 100000 gives a six-digit value from 100000 to
    // 999999.
    String reserveNum = "" + (rand.nextInt(900000)+ 100000);
    // Offset 70000 gives 70000 to 969999, for example 0 becomes 70000, so the value can have five
    // or six digits.
    String trn= "" + (rand.nextInt(900000)+70000);
    try {
      RequestTrnParam rtp = new RequestTrnParam();
      rtp.RequestTrnParamGoods(TrnManager.PROCESSING_CODE_GOODS_AND_SERVICE,
          amount,
          "0",
          trn,
          "364",
          (byte) 1, 600000);

      // The returned fields are copied into the map that resolves the JavaScript promise.
      GetMposResponse trns = trMngr.getTransaction(rtp);
      WritableMap params = Arguments.createMap();
      params.putString("SecureData", trns.data);
      params.putString("PinBlock", trns.pinBlk);
      // The serial is read again on every payment, and a read failure rejects through the same
      // catch blocks.
      params.putString("PinPadSerial", bsMngr.readSN());
      params.putString("KSN", trns.ksn);
      // The reserve number is generated locally and only reported back; it is never sent to the
      // device.
      params.putString("ReserveNum", reserveNum);
      // Amount comes from the device response rather than from the argument passed in.
      params.putString("Amount", trns.amount);
      params.putString("TransType","EN_GOODS" );
      promise.resolve(params);
    } catch (IOException e) {
      e.printStackTrace();
      promise.reject("IO exeption",e);
    } catch (ParsException e) {
      e.printStackTrace();
      promise.reject("Pars exeption",e);
     } catch (DeviceException e) {
      e.printStackTrace();
      promise.reject("Device exeption", e);
    }
  }

  @ReactMethod
  public void giveResponseToMpos(String responseData, Promise promise) {
    try {
      // The host reply is wrapped with the same byte and numeric arguments used by the payment
      // request.
      ResponseTrnParam rspTrn = new ResponseTrnParam(
          responseData,
          (byte) 1, 600000);
      // Resolves with whatever giveResponse returns, and any exception becomes a generic
      // rejection.
      promise.resolve(trMngr.giveResponse(rspTrn));
    } catch (Exception e) {
      promise.reject("Error", e);
    }

  }

}
