package net.solmelio.hydroapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Adds a device in one of two ways: a virtual device through virtdevicePopUp, or a Raspberry Pi
 * set up over Bluetooth. For the Pi, location access is asked (request 117: the Wi-Fi name and the
 * GPS fix need it), then the Wi-Fi password (request 123, virtdevicePopUp in password mode), and
 * bluetooth sends the Wi-Fi name and password. The Pi's final reply goes to updateserver, which
 * stores the device. Finishes with RESULT_OK once a device was added.
 */
public class newdeviceActivity extends Activity {
    private static final char TAB = '\t';
    private TextView btlabel;
    private ProgressBar pg;
    private bluetooth blue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newdevice);
        if (savedInstanceState == null)
            ((Globals) getApplication()).addscreenclick("NewDevice");

        btlabel = (TextView) findViewById(R.id.btlabel);
        pg = (ProgressBar) findViewById(R.id.progressBar1);

        Button button = (Button) findViewById(R.id.virtualdevice);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // subject_id 1 with an empty clientid makes the popup store a new class 2 device.
                openpopup(1L, 107);
            }
        });

        button = (Button) findViewById(R.id.pidevice);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Below M grandpermissions asks nothing and never finishes, and the permission is
                // granted at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent i = new Intent(newdeviceActivity.this, grandpermissions.class);
                    i.putExtra("tipos", 117);
                    startActivityForResult(i, 117);
                } else askwifipassword();
            }
        });
    }

    /**
     * virtdevicePopUp in password mode (subject_id -1) returns the text as "password".
     */
    private void askwifipassword() {
        openpopup(-1L, 123);
    }

    private void openpopup(long subjectid, int requestcode) {
        Intent i = new Intent(this, virtdevicePopUp.class);
        i.putExtra("subject_id", subjectid);
        i.putExtra("clientid", "");
        i.putExtra("iot_name", "");
        i.putExtra("foto", "");
        startActivityForResult(i, requestcode);
    }

    /**
     * The credentials are the Wi-Fi name the phone is on, a tab and the password, so bluetooth
     * sends them as two more tab-separated fields of BLUETOOTH_MSG2.
     */
    private String getcredentials(String password) {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifi.getConnectionInfo().getSSID();
        // The name comes quoted when it is valid text.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid + TAB + password;
    }

    /**
     * With Bluetooth off, bluetooth asks to switch it on (request 122) and the handshake starts
     * from onActivityResult.
     */
    private void startbluetooth(String credentials) {
        setbtlabel("");
        blue = new bluetooth(this, credentials, pg);
        if (BluetoothAdapter.getDefaultAdapter().isEnabled())
            sendfirstmessage();
    }

    private void sendfirstmessage() {
        if (blue.findpi())
            blue.sendmessage(DEFINES.BLUETOOTH_MSG1);
        else
            blue.closeonerror(getResources().getString(R.string.IDS_CANNOTFINDDEVICE));
    }

    /**
     * Progress and errors of the Bluetooth session.
     */
    public void setbtlabel(String label) {
        btlabel.setText(label);
    }

    /**
     * Called with the Pi's reply to BLUETOOTH_MSG3: "pareportes", then tab-separated the device's
     * client id, external address, local address and port. The device is stored as class 1; a Pi
     * that is already stored keeps its name, photo and place and gets the new addresses.
     */
    public void updateserver(String reply) {
        String[] fields = reply.split(Character.toString(TAB));
        if (fields.length < 5) {
            blue.closeonerror(getResources().getString(R.string.IDS_DEVCONFIGFAILEDRETRY));
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ipaddress", fields[2]);
        values.put("localipaddress", fields[3]);
        values.put("port", Integer.parseInt(fields[4].trim()));
        values.put("iot_class", 1);
        String[] clientargs = new String[]{fields[1]};
        SQLcreate newdb = new SQLcreate(this);
        try {
            SQLiteDatabase db = newdb.getWritableDatabase();
            if (db.update("iot_clientips", values, "clientid=?", clientargs) == 0) {
                values.put("clientid", fields[1]);
                values.put("iot_name", getResources().getString(R.string.IDS_PIDEVICENAME));
                db.insertOrThrow("iot_clientips", null, values);
            }
            db.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
            blue.closeonerror(getResources().getString(R.string.ERR_UPDATEDATAFAILED));
            return;
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Virtual device popup: RESULT_OK when it stored the device (its Cancel also returns
            // RESULT_OK; the list is then only reloaded).
            case 107:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                break;
            // Location answer: without it the Wi-Fi name is unknown and no GPS fix is sent, but
            // the setup goes on.
            case 117:
                askwifipassword();
                break;
            // Wi-Fi password. The popup's Cancel returns RESULT_CANCELED; an empty password also
            // counts as cancelled.
            case 123:
                if (resultCode == RESULT_OK && data != null) {
                    String password = data.getStringExtra("password");
                    if (password != null && !password.isEmpty())
                        startbluetooth(getcredentials(password));
                }
                break;
            // Bluetooth switched on, as in deviceActivity: the handshake starts, otherwise the
            // spinner stops.
            case 122:
                if (resultCode == RESULT_OK && blue != null) {
                    pg.setVisibility(View.VISIBLE);
                    sendfirstmessage();
                } else {
                    pg.setVisibility(View.INVISIBLE);
                    setbtlabel(getResources().getString(R.string.IDS_CANNOTCONNECTRETRY));
                }
                break;
        }
    }
}
