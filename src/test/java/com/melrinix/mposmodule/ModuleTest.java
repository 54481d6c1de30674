/*
 * Checks each module method through the promise it settles. startHost makes a fresh activity,
 * context and module for every test and points the link at the shared terminal. The call helper
 * finds a method by name through reflection and appends a RecordingPromise as its last argument,
 * so tests read value, rejection or error once the call returns. Error cases repoint the link or
 * change Android shadows before the call.
 */
package com.melrinix.mposmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.weltavel.mpos.pax.d180.Configuration;
import com.weltavel.mpos.pax.d180.ParsException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.codec.ConfigStore;
import terminal.TestLink;

/**
 * The module as the React Native app calls it, made through MPOSPackage, against the terminal
 * stand-in, and the error paths that it checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private static final String KEY = "8AA83BF8CBDA10620BC1BF19FBB6CD58BC313D4A371CA8B5";

    private Activity activity;
    private ReactApplicationContext reactContext;
    private MPOSModule module;

    @Before
    public void startHost() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The resumed activity is the one that selectMposDevice starts the picker from.
        reactContext.onHostResume(activity);
        module = (MPOSModule) new MPOSPackage().createNativeModules(reactContext).get(0);
        // The link is pointed after the module exists, with the React context, so the module's
        // calls reach the shared terminal.
        TestLink.pointAtShared(reactContext);
    }

    /**
     * The given args plus the promise must match the method's parameters, or Method.invoke throws
     * IllegalArgumentException; a name that matches nothing invokes nothing and returns an
     * unsettled promise.
     */
    private RecordingPromise call(String method, Object... args) throws Exception {
        RecordingPromise promise = new RecordingPromise();
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = promise;
        for (java.lang.reflect.Method m : MPOSModule.class.getMethods()) {
            if (m.getName().equals(method))
                m.invoke(module, all);
        }
        return promise;
    }

    @Test
    public void initCreatesTheManagers() throws Exception {
        assertEquals("MPOSModule", module.getName());
        assertEquals("done", call("init").value);
        assertTrue(new MPOSPackage().createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void selectMposDeviceSavesThePickedDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and the adapter enabled with one bonded device before the call,
        // so the picker's row 0 is that device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(terminal));
        // init comes first, as in every test that reaches the terminal.
        call("init");

        RecordingPromise promise = call("selectMposDevice");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
        ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(view).performItemClick(0);
        // The picker's result intent carries the tapped row's address under EXTRA_DEVICE_ADDRESS.
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("00:11:22:33:44:55", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        reactContext.onActivityResult(activity, started.requestCode, shadowOf(list).getResultCode(), result);

        assertEquals("done", promise.value);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        // The pick is saved in both settings objects, the SDK's Configuration and the codec's
        // ConfigStore.
        assertEquals("00:11:22:33:44:55", Configuration.getInstance(reactContext).bluetoothMac);
        assertEquals("00:11:22:33:44:55", ConfigStore.getInstance(reactContext).btAddress);

        // closing the picker without a pick settles the call too
        RecordingPromise closed = call("selectMposDevice");
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // A cancel carries no intent; the module still settles, by rejecting.
        reactContext.onActivityResult(activity, requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("no mpos device selected", closed.rejection);
    }

    @Test
    public void getPhoneImeiAnswersTheDeviceIdOrRejects() throws Exception {
        TelephonyManager phone = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        assertEquals("356938035643809", call("getPhoneImei").value);

        // With the permission withdrawn the shadow throws SecurityException, which the module
        // passes on as the rejection's error.
        shadowOf(phone).setReadPhoneStatePermission(false);
        RecordingPromise refused = call("getPhoneImei");
        assertTrue(refused.error instanceof SecurityException);
    }

    @Test
    public void getMposSerialReadsTheTerminalOrRejects() throws Exception {
        call("init");
        assertEquals("D180-0001", call("getMposSerial").value);

        // Nothing listens on an unused port, so the read fails and the module rejects with its own
        // message rather than the exception's.
        TestLink.pointAt(reactContext, TestLink.unusedPort(), 2000);
        assertEquals("error in reading mpos serial", call("getMposSerial").rejection);
    }

    @Test
    public void injectKeysToMposInjectsAllKeysOrNamesTheMissingOne() throws Exception {
        call("init");
        String tik = "0123456789ABCDEFFEDCBA9876543210";
        assertEquals("done", call("injectKeysToMpos", KEY, KEY, KEY, tik, "FFFF9876543210E00000", "08D7B4").value);

        RecordingPromise missing = call("injectKeysToMpos", KEY, KEY, null, tik, "FFFF9876543210E00000", "08D7B4");
        assertEquals("macKey is not defined!", missing.rejection);
        // An empty first key passes the module's null check, but the SDK rejects it as invalid
        // input, as in SdkTest.
        RecordingPromise empty = call("injectKeysToMpos", "", KEY, KEY, tik, "FFFF9876543210E00000", "08D7B4");
        assertEquals(ParsException.PARS_ERR_INVALID_INPUT_PARA, ((ParsException) empty.error).exceptionCode);
    }

    @Test
    public void startPaymentAndGiveResponseToMpos() throws Exception {
        call("init");
        // Keys come before startPayment, since without them the SDK's readiness check fails.
        call("injectKeysToMpos", KEY, KEY, KEY, "0123456789ABCDEFFEDCBA9876543210", "FFFF9876543210E00000", "08D7B4");
        RecordingPromise payment = call("startPayment", "120000");
        WritableMap map = (WritableMap) payment.value;
        assertEquals("120000", map.get("Amount"));
        assertEquals("D180-0001", map.get("PinPadSerial"));
        assertEquals("EN_GOODS", map.get("TransType"));
        // A random six-digit number with no leading zero, so it is checked by pattern and not by
        // value.
        assertTrue(((String) map.get("ReserveNum")).matches("[1-9][0-9]{5}"));
        assertNull(payment.rejection);

        // The terminal answers the response it was given, so it resolves with the same string.
        assertEquals("ARPC 00", call("giveResponseToMpos", "ARPC 00").value);
    }
}
