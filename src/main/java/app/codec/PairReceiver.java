/*
 * For any broadcast, without reading the intent, it marks the bond as changed on the connection's
 * PairingHelper. That wakes every thread in waitForBond, and each one rechecks the device's bond
 * state.
 */
package app.codec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Bluetooth broadcasts that {@link DeviceConnection} registers it for while it
 * pairs, and wakes the connection's {@link PairingHelper}.
 */
class PairReceiver extends BroadcastReceiver {
    private final DeviceConnection connection;

    PairReceiver(DeviceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DeviceConnection.getPairingHelper(connection).bondChanged();
    }
}
