/*
 * Builds a one-list screen of Bluetooth devices. onCreate adds the paired devices, then a receiver
 * adds each device that discovery reports. Every row goes through add, which keeps the addresses
 * list and the adapter's rows in the same order, so a tapped position indexes both. A tap finishes
 * with RESULT_OK, and onDestroy undoes the discovery and receiver that onCreate started.
 */
package com.melrinix.mposmodule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the phone's paired Bluetooth devices and those that discovery finds; a tap on one
 * finishes with its address and every address listed.
 */
public class DeviceListActivity extends Activity {

  public static final String EXTRA_DEVICE_ADDRESS = "device_address";
  public static final String ALL_DEVICE_ADDRESS = "all_device_address";

  /**
   * Parallel to the adapter's rows: entry i is the address of row i, which the click listener
   * relies on when it reads addresses.get(position).
   */
  private final ArrayList<String> addresses = new ArrayList<>();
  private ArrayAdapter<String> adapter;
  private BluetoothAdapter btAdapter;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (device != null) {
        add(device);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ListView list = new ListView(this);
    list.setAdapter(adapter);
    list.setOnItemClickListener((parent, view, position, id) -> {
      Intent result = new Intent();
      result.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
      // The whole list goes back with the pick, so the caller also learns which other devices were
      // seen.
      result.putStringArrayListExtra(ALL_DEVICE_ADDRESS, addresses);
      setResult(RESULT_OK, result);
      finish();
    });
    setContentView(list);

    btAdapter = BluetoothAdapter.getDefaultAdapter();
    // Without an adapter the screen stays empty, and neither discovery nor the receiver is
    // started.
    if (btAdapter != null) {
      for (BluetoothDevice device : btAdapter.getBondedDevices()) {
        add(device);
      }
      // The receiver is registered before discovery starts, so no found event goes unheard.
      registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
      btAdapter.startDiscovery();
    }
  }

  @Override
  protected void onDestroy() {
    // Mirrors onCreate: the receiver was only registered when an adapter existed, and
    // unregistering a receiver that was never registered throws.
    if (btAdapter != null) {
      btAdapter.cancelDiscovery();
      unregisterReceiver(receiver);
    }
    super.onDestroy();
  }

  private void add(BluetoothDevice device) {
    // Skips an address already listed, so a paired device that discovery also finds shows only
    // once.
    if (!addresses.contains(device.getAddress())) {
      addresses.add(device.getAddress());
      adapter.add(device.getName() + "\n" + device.getAddress());
    }
  }
}
