// Stand-in for the Raspberry Pi that the app sets up and drives. The real device is not here.
// It is a paired Bluetooth device named "raspberrypi" that answers the app's RFCOMM messages
// (pibluetooth) and a small web server on port 5000 with the pages the app opens (piweb). Its
// address is the system property hydroapp.pi.address, 127.0.0.1 when unset.
//
// Switching on, under Robolectric: register the shadow with @Config(shadows = pibluetooth.class)
// and call raspberrypi.on() once the application exists (in the test, or with -Dpi=on in the
// start command); raspberrypi.off() stops it.
package net.solmelio.hydroapp.pi;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import net.solmelio.hydroapp.DEFINES;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class raspberrypi {
    public static final String NAME = "raspberrypi";
    public static final String MAC = "00:11:22:33:44:55";
    public static final int PORT = 5000;
    // the RFCOMM service the device advertises
    static final UUID SERVICE = UUID.fromString("d0bebba7-6b6c-4ee9-9d66-b920afb4c8de");
    private static final String TAB = "\t";

    private static volatile raspberrypi current;

    final String address;
    final String clientid;
    private piweb web;
    // what it learned over Bluetooth
    String wifiname;
    String wifipassword;
    String position;
    boolean lamp;

    private raspberrypi(String address) {
        this.address = address;
        // the id stays the same for the same device, wherever it is
        clientid = UUID.nameUUIDFromBytes(MAC.getBytes(StandardCharsets.US_ASCII)).toString();
    }

    /**
     * Powers the device on at the configured address (starting its web server) and pairs it with
     * the phone: Bluetooth on, the device bonded, Bluetooth permission granted.
     */
    public static raspberrypi on() {
        if (current == null) {
            raspberrypi pi = new raspberrypi(System.getProperty("hydroapp.pi.address", "127.0.0.1"));
            try {
                pi.web = new piweb(pi);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot serve on " + pi.address + ":" + PORT, e);
            }
            current = pi;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        Object shadow = Shadow.extract(device);
        if (!(shadow instanceof pibluetooth))
            throw new IllegalStateException("register the shadow: @Config(shadows = pibluetooth.class)");
        ((ShadowBluetoothDevice) shadow).setName(NAME);
        ((ShadowBluetoothDevice) shadow).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return current;
    }

    /** Powers the device off: its web server stops and its Bluetooth service no longer answers. */
    public static void off() {
        if (current != null) {
            current.web.stop();
            current = null;
        }
    }

    /** The device that is on, or null. */
    public static raspberrypi current() {
        return current;
    }

    public String address() {
        return address;
    }

    public String clientid() {
        return clientid;
    }

    public String wifiname() {
        return wifiname;
    }

    public String wifipassword() {
        return wifipassword;
    }

    /** Latitude, tab, longitude, as last sent; null before. */
    public String position() {
        return position;
    }

    /**
     * One message in, its reply out (null for none). The first tab-separated field is the type
     * (DEFINES): handshake, Wi-Fi name and password, join that network and report the device's
     * data, its address, latitude and longitude.
     */
    synchronized String answer(String message) {
        String[] fields = message.split(TAB, -1);
        switch (fields[0]) {
            case DEFINES.BLUETOOTH_MSG1:
                return "Eimairemalaka";
            case DEFINES.BLUETOOTH_MSG2:
                if (fields.length != 3 || fields[1].isEmpty() || fields[2].isEmpty())
                    return "skata";
                wifiname = fields[1];
                wifipassword = fields[2];
                return "tagrapsa";
            case DEFINES.BLUETOOTH_MSG3:
                if (wifipassword == null)
                    return "skata";
                // on the network it has the same address inside and outside
                return "pareportes" + TAB + clientid + TAB + address + TAB + address + TAB + PORT;
            case DEFINES.BLUETOOTH_MSG4:
                return "pareip" + TAB + address;
            case DEFINES.BLUETOOTH_MSG5:
                try {
                    position = Double.parseDouble(fields[1]) + TAB + Double.parseDouble(fields[2]);
                    return null;
                } catch (RuntimeException e) {
                    return "skata";
                }
            default:
                return "skata";
        }
    }
}
