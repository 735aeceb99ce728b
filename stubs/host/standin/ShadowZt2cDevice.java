/*
 * Part of the ZT2C thermometer stand-in (Zt2cThermometer): Robolectric 4.18.1 does not shadow
 * BluetoothDevice.createInsecureRfcommSocketToServiceRecord, which the app calls. This shadow
 * makes a fresh socket for it and hands the socket's pipes to the thermometer at that address.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowZt2cDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        Zt2cThermometer thermometer = Zt2cThermometer.at(realDevice.getAddress());
        if (thermometer == null) {
            throw new IOException("nothing answers at " + realDevice.getAddress());
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        thermometer.serve(socket);
        return socket;
    }
}
