// Part of the Raspberry Pi stand-in (see raspberrypi): Robolectric's shadow of a Bluetooth
// device, changed so that every RFCOMM socket to the stand-in is a fresh connection whose far end
// reads one message (ended by byte 6) and writes the device's reply (ended by byte 6). Sockets to
// any other device, to another service or while the stand-in is off fail to connect.
// Register it with @Config(shadows = pibluetooth.class).
package net.solmelio.hydroapp.pi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothDevice.class)
public class pibluetooth extends ShadowBluetoothDevice {
    private static final int DELIMITER = 6;

    @RealObject
    private BluetoothDevice realdevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        raspberrypi pi = raspberrypi.current();
        if (pi == null || !raspberrypi.MAC.equals(realdevice.getAddress()) || !raspberrypi.SERVICE.equals(uuid)) {
            shadow.setConnectException(new IOException("Service discovery failed"));
            // the shadow throws that exception only from a closed socket's connect
            socket.close();
            return socket;
        }
        Thread far = new Thread(() -> serve(pi, socket, shadow), "raspberrypi rfcomm");
        far.setDaemon(true);
        far.start();
        return socket;
    }

    /** The device's end of one connection. */
    private static void serve(raspberrypi pi, BluetoothSocket socket, ShadowBluetoothSocket shadow) {
        try {
            InputStream in = shadow.getOutputStreamSink();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            boolean connected = false;
            while (true) {
                if (in.available() > 0) {
                    int b = in.read();
                    if (b == DELIMITER) break;
                    message.write(b);
                } else if (socket.isConnected()) {
                    connected = true;
                    Thread.sleep(5);
                } else if (connected) {
                    return; // closed by the phone
                } else {
                    Thread.sleep(5);
                }
            }
            String reply = pi.answer(message.toString(StandardCharsets.UTF_8));
            if (reply != null) {
                OutputStream out = shadow.getInputStreamFeeder();
                out.write(reply.getBytes(StandardCharsets.US_ASCII));
                out.write(DELIMITER);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the connection ended
        }
    }
}
