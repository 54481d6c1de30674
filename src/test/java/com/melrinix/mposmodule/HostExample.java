/*
 * Plays the host and the JS app in one run under Robolectric. It starts a TerminalStandIn unless
 * one already holds the port, builds an activity and a ReactApplicationContext resumed with it,
 * and takes the module from MPOSPackage. It then calls each module method in the order an app
 * would and prints how each promise settled. Nothing is asserted, so the output is for reading.
 */
package com.melrinix.mposmodule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.BindException;
import java.util.Collections;

import terminal.TerminalStandIn;

/**
 * The host example: does the React Native host's part under Robolectric and calls each of the
 * module's methods as the JS app does, against the terminal stand-in on this machine's port
 * 10297 (the default link). Run it with {@code mvn -B test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        startTerminalUnlessRunning();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // onHostResume gives the context a current activity, from which selectMposDevice starts
        // the picker for a result.
        reactContext.onHostResume(activity);
        // get(0) because the package returns exactly one module.
        MPOSModule module = (MPOSModule) new MPOSPackage().createNativeModules(reactContext).get(0);

        // A fresh promise per call, so each printed line shows only that call's settlement.
        RecordingPromise promise = new RecordingPromise();
        module.init(promise);
        System.out.println("init: " + promise);
        promise = new RecordingPromise();
        // The device id is set on the TelephonyManager shadow before getPhoneImei reads it.
        shadowOf((android.telephony.TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        module.getPhoneImei(promise);
        System.out.println("getPhoneImei: " + promise);
        promise = new RecordingPromise();
        module.getMposSerial(promise);
        System.out.println("getMposSerial: " + promise);
        promise = new RecordingPromise();
        String key = "8AA83BF8CBDA10620BC1BF19FBB6CD58BC313D4A371CA8B5";
        // Three session keys with one value, then the TIK, KSN and KCV; the third key is the MAC
        // key, as ModuleTest's missing-key case shows.
        module.injectKeysToMpos(key, key, key, "0123456789ABCDEFFEDCBA9876543210", "FFFF9876543210E00000", "08D7B4", promise);
        System.out.println("injectKeysToMpos: " + promise);
        promise = new RecordingPromise();
        // Runs after injection, because a terminal without keys fails the readiness check.
        module.startPayment("120000", promise);
        System.out.println("startPayment: " + promise);
        promise = new RecordingPromise();
        module.giveResponseToMpos("ARPC 00", promise);
        System.out.println("giveResponseToMpos: " + promise);

        // the phone has the terminal paired; the user picks it in the list
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The adapter is enabled with one bonded device, so the picker's row 0 is that device.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        promise = new RecordingPromise();
        module.selectMposDevice(promise);
        // The intent that selectMposDevice started, together with its request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is built from the captured intent, since Robolectric does not start it by
        // itself.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
        // DeviceListActivity sets the ListView itself as its content, so it is the content view's
        // first child.
        shadowOf((ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(0);
        // The picker's result goes back with the same request code, and that settles the promise
        // before it is printed.
        reactContext.onActivityResult(activity, started.requestCode, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        System.out.println("selectMposDevice: " + promise);
    }

    private static void startTerminalUnlessRunning() throws Exception {
        try {
            // The constructor binds the port; a BindException means something already listens
            // there, and that terminal is used instead.
            new TerminalStandIn(10297, TerminalStandIn.loadSettings("stubs/terminal.properties"));
        } catch (BindException running) {
            System.out.println("Using the terminal stand-in that is running on port 10297");
        }
    }
}
