/*
 * Robolectric tests drive the app's Raspberry Pi setup and device screens through their
 * activities, against a raspberrypi test double that is switched on before each case and off after
 * it. The cases check the Wi-Fi name, password and position it received. The helpers chain the
 * setup: openpisetup clicks the list's last row and hands over to pisetup, which taps the Pi
 * button and answers the location question. givepassword then fills the popup, and addpi runs the
 * whole chain and waits for a second list row. storeddevices reads the iot_clientips table so a
 * case can compare what the setup wrote, and the @After step interrupts leftover Bluetooth worker
 * threads so one case's exchange does not run on into the next.
 */
package net.solmelio.hydroapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.solmelio.hydroapp.pi.pibluetooth;
import net.solmelio.hydroapp.pi.raspberrypi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// the Bluetooth exchanges are timed by Robolectric's clock, so a case can step past their limits
@Config(shadows = pibluetooth.class, instrumentedPackages = "net.solmelio.hydroapp.bluetooth")
public class PiDeviceTest {
    /**
     * The double for the current case; a case that restarts it and then reads its client id
     * assigns the new instance here, so the later assertions see that instance.
     */
    private raspberrypi pi;

    @Before
    public void switchon() {
        pi = raspberrypi.on();
    }

    @After
    public void switchoff() {
        raspberrypi.off();
        // A case may move the Pi to another address through this property; clearing it keeps that
        // address out of the system properties the next case starts with.
        System.clearProperty("hydroapp.pi.address");
        // bluetooth keeps listening for a reply to the position, which has none, until its time
        // limit; end that worker so it does not poll on through the later tests
        for (Thread t : workers()) t.interrupt();
    }

    /** The threads of Bluetooth exchanges that still wait for a reply. */
    private static List<Thread> workers() {
        // A thread is added once for each matching frame, so a thread with several such frames
        // appears more than once; interrupt and isEmpty give the same result either way.
        List<Thread> workers = new ArrayList<>();
        // getAllStackTraces gives a snapshot of live threads, so a worker that ends just after the
        // scan is still listed, and interrupting it then has no effect.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().equals(bluetooth.workerThread.class.getName())) workers.add(t);
            }
        }
        return workers;
    }

    /** From the "new device" row to the Raspberry Pi button and the location question. */
    private static newdeviceActivity openpisetup(MainActivity main, boolean allowlocation) {
        RecyclerView list = screens.devicelist(main);
        // The last child is the "new device" row: with no devices it is the only row (count 1),
        // and after one Pi it is the second.
        list.getChildAt(list.getChildCount() - 1).performClick();
        newdeviceActivity newdevice = screens.next(main, newdeviceActivity.class);
        pisetup(newdevice, allowlocation);
        return newdevice;
    }

    /** Taps the Raspberry Pi button and answers the location question. */
    private static void pisetup(newdeviceActivity newdevice, boolean allowlocation) {
        newdevice.findViewById(R.id.pidevice).performClick();
        grandpermissions ask = screens.next(newdevice, grandpermissions.class);
        // A finishing ask screen means no question was shown, so the dialog steps are skipped and
        // only its result is passed back.
        if (!ask.isFinishing()) {
            // not allowed yet: the app explains, then the system asks
            AlertDialog why = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (allowlocation) {
                why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // The grant is recorded in the shadow application before the result is delivered,
                // so a permission check made while the result is handled agrees with it.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                ask.onRequestPermissionsResult(117, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        new int[]{PackageManager.PERMISSION_GRANTED});
            } else {
                why.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            // Lets the main-thread work queued by the dialog answer run before the ask screen's
            // result is handed back.
            screens.settle();
        }
        screens.returnresult(ask, newdevice);
    }

    /** Types the Wi-Fi password into the popup the setup opens and confirms it. */
    private static void givepassword(newdeviceActivity newdevice, String password) {
        virtdevicePopUp popup = screens.next(newdevice, virtdevicePopUp.class);
        // The label shows IDS_WIFIPASS, which confirms the popup was opened as the password prompt
        // before anything is typed.
        assertEquals(newdevice.getString(R.string.IDS_WIFIPASS),
                ((TextView) popup.findViewById(R.id.id_iotname)).getText().toString());
        ((EditText) popup.findViewById(R.id.iotname)).setText(password);
        popup.findViewById(R.id.id_ok).performClick();
        screens.returnresult(popup, newdevice);
    }

    /** Sets the Pi up from the main screen and returns to the list. */
    private static void addpi(MainActivity main) {
        newdeviceActivity newdevice = openpisetup(main, true);
        givepassword(newdevice, "secret");
        // newdevice finishes only after the setup exchange ends; its result must reach main before
        // the list can show the Pi as a second row.
        screens.waitfor(newdevice::isFinishing);
        screens.returnresult(newdevice, main);
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 2);
    }

    private static String label(newdeviceActivity newdevice) {
        return ((TextView) newdevice.findViewById(R.id.btlabel)).getText().toString();
    }

    /** The stored devices as "clientid class local external port", in insert order. */
    private static String storeddevices() {
        StringBuilder rows = new StringBuilder();
        // A fresh helper is opened on each call; try-with-resources closes the cursor and the
        // database even when a read throws.
        try (SQLiteDatabase db = new SQLcreate(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT clientid, iot_class, localipaddress, ipaddress, port FROM iot_clientips", null)) {
            while (c.moveToNext())
                rows.append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getString(2))
                        .append(' ').append(c.getString(3)).append(' ').append(c.getInt(4)).append('\n');
        }
        return rows.toString();
    }

    private static boolean pagebuttonsshown(deviceActivity device) {
        // All three page buttons must be visible, so a case waiting on this does not pass while
        // only some of them are shown.
        return device.findViewById(R.id.growth).getVisibility() == View.VISIBLE
                && device.findViewById(R.id.pisettings).getVisibility() == View.VISIBLE
                && device.findViewById(R.id.setlampstatus).getVisibility() == View.VISIBLE;
    }

    @Test
    public void setUpPiOverBluetoothRegistersItAsClass1() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        // The setup reads the Wi-Fi name and the last GPS position from these shadows;
        // "greenhouse", 37.5 and 23.25 are checked against what the Pi receives.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("greenhouse");
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(23.25);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        newdeviceActivity newdevice = openpisetup(main, true);
        givepassword(newdevice, "secret");
        screens.waitfor(newdevice::isFinishing);
        assertEquals("greenhouse", pi.wifiname());
        assertEquals("secret", pi.wifipassword());
        // The position reaches the Pi as latitude and longitude joined by a tab: 37.5 and 23.25
        // become "37.5\t23.25".
        screens.waitfor(() -> "37.5\t23.25".equals(pi.position()));
        // the position has no reply: its exchange ends after the session's time limit
        ShadowSystemClock.advanceBy(Duration.ofSeconds(201));
        // Waits until no worker thread is left, so the exchange has ended before its result is
        // handed to the list.
        screens.waitfor(() -> workers().isEmpty());
        screens.returnresult(newdevice, main);
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 2);
        assertEquals(main.getString(R.string.IDS_PIDEVICENAME), screens.rowname(main, 0));
        assertEquals(pi.clientid() + " 1 127.0.0.1 127.0.0.1 5000\n", storeddevices());
    }

    @Test
    public void piSetupStopsWithoutPasswordOrPairedPi() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        // location refused: the password is still asked; an empty one starts nothing
        newdeviceActivity newdevice = openpisetup(main, false);
        givepassword(newdevice, "");
        screens.settle();
        // An empty label shows that no Bluetooth exchange began for the empty password.
        assertEquals("", label(newdevice));
        assertNull(pi.wifiname());
        // the Pi is not paired: the setup says so and stores nothing
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        pisetup(newdevice, false);
        givepassword(newdevice, "secret");
        screens.settle();
        assertEquals(newdevice.getString(R.string.IDS_CANNOTFINDDEVICE), label(newdevice));
        assertFalse(newdevice.isFinishing());
        assertNull(pi.wifiname());
        assertEquals("", storeddevices());
    }

    @Test
    public void settingUpTheSamePiAgainUpdatesItsAddresses() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        addpi(main);
        // the Pi comes back on another address and is set up again
        raspberrypi.off();
        System.setProperty("hydroapp.pi.address", "127.0.0.3");
        pi = raspberrypi.on();
        addpi(main);
        screens.settle();
        // Still two rows, the Pi and "new device": setting up the same Pi again adds no row.
        assertEquals(2, screens.devicelist(main).getChildCount());
        assertEquals(pi.clientid() + " 1 127.0.0.3 127.0.0.3 5000\n", storeddevices());
    }

    @Test
    public void openPiShowsNameAndItsPagesWhenItAnswersOverHttp() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        addpi(main);
        deviceActivity device = screens.opendevice(main, 0);
        assertEquals(main.getString(R.string.IDS_PIDEVICENAME),
                ((TextView) device.findViewById(R.id.devname)).getText().toString());
        // The photo frame stays hidden on a Pi's screen.
        assertEquals(View.GONE, device.findViewById(R.id.fotoframe).getVisibility());
        screens.waitfor(() -> pagebuttonsshown(device));
        assertEquals(View.INVISIBLE, device.findViewById(R.id.progressBar1).getVisibility());
        String[] pages = {"plantgraphs", "settingsform", "setlampstatus"};
        int[] buttons = {R.id.growth, R.id.pisettings, R.id.setlampstatus};
        for (int i = 0; i < pages.length; i++) {
            device.findViewById(buttons[i]).performClick();
            assertEquals("http://127.0.0.1:5000/" + pages[i], shadowOf(device).getNextStartedActivity().getStringExtra("surl"));
        }
    }

    @Test
    public void piFoundOnItsLocalAddressKeepsItsExternalOneAcrossARotation() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        addpi(main);
        screens.devicelist(main).getChildAt(0).performClick();
        // seen from outside its network the Pi has another address
        Intent open = shadowOf(main).getNextStartedActivity().putExtra("extipaddress", "127.0.0.4");
        ActivityController<deviceActivity> device = Robolectric.buildActivity(deviceActivity.class, open).setup();
        screens.waitfor(() -> pagebuttonsshown(device.get()));
        device.recreate();
        screens.waitfor(() -> pagebuttonsshown(device.get()));
        Bundle state = new Bundle();
        device.saveInstanceState(state);
        assertEquals("127.0.0.4", state.getString("extipaddress"));
    }

    @Test
    public void piNotOnTheNetworkIsAskedItsAddressOverBluetooth() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        addpi(main);
        raspberrypi.off();
        System.setProperty("hydroapp.pi.address", "127.0.0.3");
        raspberrypi.on();
        deviceActivity device = screens.opendevice(main, 0);
        screens.waitfor(() -> pagebuttonsshown(device));
        device.findViewById(R.id.growth).performClick();
        Intent page = shadowOf(device).getNextStartedActivity();
        assertEquals("http://127.0.0.3:5000/plantgraphs", page.getStringExtra("surl"));
    }

    @Test
    public void piUnreachableWithBluetoothOffAsksToSwitchItOn() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        addpi(main);
        raspberrypi.off();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        deviceActivity device = screens.opendevice(main, 0);
        // Waits until the screen has asked, through startActivityForResult, for Bluetooth to be
        // switched on.
        screens.waitfor(() -> shadowOf(device).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(device).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Refusing the request must stop the spinner and leave the page buttons hidden.
        shadowOf(device).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(View.INVISIBLE, device.findViewById(R.id.progressBar1).getVisibility());
        assertFalse(pagebuttonsshown(device));
    }

    @Test
    public void cancelOnThePasswordStopsTheSetup() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        newdeviceActivity newdevice = openpisetup(main, true);
        // The same password popup as in givepassword, but left through Cancel instead of OK.
        virtdevicePopUp popup = screens.next(newdevice, virtdevicePopUp.class);
        ((EditText) popup.findViewById(R.id.iotname)).setText("typo-pass");
        popup.findViewById(R.id.id_cancel).performClick();
        screens.returnresult(popup, newdevice);
        // assertNotEquals accepts both INVISIBLE and GONE, since either means the spinner is not
        // showing.
        assertNotEquals(View.VISIBLE, newdevice.findViewById(R.id.progressBar1).getVisibility());
        screens.settle();
        assertNull(pi.wifipassword());
        assertFalse(newdevice.isFinishing());
        assertEquals("", storeddevices());
    }

    @Test
    public void piOutOfRangeOrUnpairedStopsTheSpinner() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        addpi(main);
        raspberrypi.off();
        // still paired, but the Bluetooth connect fails
        deviceActivity outofrange = screens.opendevice(main, 0);
        // With the Pi off but still paired, the connection attempt fails and the spinner ends up
        // INVISIBLE.
        screens.waitfor(() -> outofrange.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
        assertFalse(pagebuttonsshown(outofrange));
        // The second screen finds no paired Pi at all; it too must end with the spinner hidden.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        deviceActivity device = screens.opendevice(main, 0);
        screens.waitfor(() -> device.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
        assertFalse(pagebuttonsshown(device));
    }

    @Test
    public void piScreenLeftBeforeItsProbeRanProbesWhenBack() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        addpi(main);
        // AsyncTask work is sent to a paused executor, so the device screen's probe is queued and
        // does not run until runAll.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        screens.devicelist(main).getChildAt(0).performClick();
        ActivityController<deviceActivity> device = screens.nextcontrolled(main, deviceActivity.class);
        // the probe still waits its turn when another screen comes on top
        screens.comesback(device);
        // The queued probe runs only once the screen is back in front; the page buttons then
        // appear.
        tasks.runAll();
        screens.waitfor(() -> pagebuttonsshown(device.get()));
    }
}
