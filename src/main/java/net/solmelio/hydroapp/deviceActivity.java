/*
 * Device screen. It shows a device's name and optional photo, plus buttons that open the crop,
 * old-crop, ingredient and web screens; the three web buttons build their URLs from the ipaddress
 * and port fields. On each start, unless the "donotconnect" preference is set or the device class
 * is 2, a background task probes the local address on port 5000 and then the external address. It
 * stores the outcome in the "curdevstate" preference and shows or hides the web buttons. If both
 * probes fail outside an emulator, it falls back to bluetooth, and get_piip later receives the
 * address. Returning from a child screen started with request code 127 sets frommenus, which lets
 * onStart skip the probe when the stored state says the device was reachable.
 */
package net.solmelio.hydroapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.HttpURLConnection;
import java.net.URL;

public class deviceActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView mDisplayTextView;
    private String iot_name;
    /**
     * Class 2 hides the three web buttons in showbuttons and is never probed in onStart.
     */
    private int iot_class = 0;
    private int port;
    /**
     * Address used by the web buttons. It stays empty until the probe, get_piip or findlocalPis
     * sets it.
     */
    private String ipaddress = "";
    private String extipaddress;
    private String localipaddress;
    private boolean[] submasks = new boolean[255];
    private String clientid;
    private String foto;
    private ProgressBar pg;
    /**
     * Set when a request-127 child screen returns and cleared at the end of the next onStart, so
     * it only affects that one start.
     */
    private boolean frommenus = false;


    /**
     * Non-null while a probe may be running; onPostExecute clears it and onPause cancels it.
     */
    private urlactive task_urlactive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        TextView devname;
        Button button;

        library lib = new library(this);
        // The background drawable is applied to the first child of the content view, which is the
        // root of activity_device.
        ViewGroup parentmainview = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup mainview = (ViewGroup) parentmainview.getChildAt(0);
        lib.setbackgrounddrawable(mainview);


        // After recreation every value comes from the bundle, using the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            iot_name = savedInstanceState.getString("iot_name");
            iot_class = savedInstanceState.getInt("iot_class");
            extipaddress = savedInstanceState.getString("extipaddress");
            localipaddress = savedInstanceState.getString("locipaddress");
            port = savedInstanceState.getInt("port");
            clientid = savedInstanceState.getString("clientid");
            foto = savedInstanceState.getString("foto");
        } else {
            Intent i = getIntent();
            iot_name = i.getStringExtra("iot_name");
            iot_class = i.getIntExtra("iot_class",0);
            extipaddress = i.getStringExtra("extipaddress");
            localipaddress = i.getStringExtra("locipaddress");
            port = i.getIntExtra("port", 0);
            clientid = i.getStringExtra("clientid");
            foto = i.getStringExtra("foto");
        }

        getappedition ge = new getappedition(this);
            ge.displayad(getWindow().findViewById(android.R.id.content), getResources().getString(R.string.banner_ad_devact));

        devname = (TextView) findViewById(R.id.devname);
        if (devname != null) {
            devname.setText(iot_name);
            // The device name is drawn with the lemon.ttf font from the assets folder.
            Typeface tf = Typeface.createFromAsset(getAssets(), "lemon.ttf");
            devname.setTypeface(tf);
        }

        mDisplayTextView = (TextView) findViewById(R.id.backmessage);

        // set up Action Bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        pg = (ProgressBar) findViewById(R.id.progressBar1);

        // Each button is looked up and wired only if the layout contains it. All child screens
        // here use request code 127 so their return marks frommenus.
        button = (Button) findViewById(R.id.currentcrop);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent i = new Intent(deviceActivity.this, cropsActivity.class);
                    i.putExtra("clientid", clientid);
                    i.putExtra("iot_name", iot_name);
                    // Season id 0 is passed instead of a stored season's id.
                    i.putExtra("seasons_id", 0L);
                    startActivityForResult(i, 127);
                }
            });

        button = (Button) findViewById(R.id.crops);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent i = new Intent(deviceActivity.this, cropsoldListActivity.class);
                    i.putExtra("clientid", clientid);
                    i.putExtra("iot_name", iot_name);
                    startActivityForResult(i, 127);
                }
            });

        button = (Button) findViewById(R.id.ingredients);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent i = new Intent(deviceActivity.this, ingredListActivity.class);
                    startActivityForResult(i, 127);
                }
            });

        button = (Button) findViewById(R.id.growth);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent i = new Intent(deviceActivity.this, webviewActivity.class);
                    i.putExtra("surl", "http://" + ipaddress + ":" + String.valueOf(port) + "/plantgraphs");
                    startActivityForResult(i, 127);
                }
            });

        button = (Button) findViewById(R.id.pisettings);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent i = new Intent(deviceActivity.this, webviewActivity.class);
                    i.putExtra("surl", "http://" + ipaddress + ":" + String.valueOf(port) + "/settingsform");
                    startActivityForResult(i, 127);
                }
            });

        button = (Button) findViewById(R.id.setlampstatus);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent i = new Intent(deviceActivity.this, webviewActivity.class);
                    i.putExtra("surl", "http://" + ipaddress + ":" + String.valueOf(port) + "/setlampstatus");
                    startActivityForResult(i, 127);
                }
            });

        //Device photo

        ImageView image = (ImageView) findViewById(R.id.foto);
        // foto must be non-null here. An empty string hides both the image and its frame, and
        // otherwise the path is decoded directly from the file.
        if (foto.length() > 0) {
            if (image != null)
                image.setImageBitmap(BitmapFactory.decodeFile(foto.trim()));
        } else {
            if (image != null) {
                LinearLayout lfoto = (LinearLayout) findViewById(R.id.fotoframe);
                if (lfoto != null)
                    lfoto.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
            }
        }

    }

    /**
     * If findpi succeeds, a request message is sent over bluetooth. Otherwise get_piip("0") is
     * called directly, which only hides the progress bar.
     */
    private void openbluetooth() {
        bluetooth blue = new bluetooth(this, null);
        if (blue.findpi())
            blue.sendmessage(DEFINES.BLUETOOTH_MSG4);
        else
            get_piip("0");
    }

    /**
     * The string "0" means no address was found and leaves the buttons as they are. Any other
     * value becomes ipaddress with port 5000 and shows the web buttons. The progress bar is hidden
     * in both cases.
     */
    public void get_piip(String ipaddress) {
        if (!ipaddress.equals("0")) {
            this.ipaddress = ipaddress;
            this.port = 5000;
            showbuttons(true);
        }
        pg.setVisibility(View.INVISIBLE);

    }

    /**
     * For class 2 the web buttons are always gone; for other classes, state chooses visible or
     * gone.
     */
    private void showbuttons(boolean state) {
        Button button;

        button = (Button) findViewById(R.id.growth);
        if (button != null) {
            if (iot_class == 2)
                button.setVisibility(View.GONE);
            else
                button.setVisibility(state ? View.VISIBLE : View.GONE);
        }
        button = (Button) findViewById(R.id.pisettings);
        if (button != null) {
            if (iot_class == 2)
                button.setVisibility(View.GONE);
            else
                button.setVisibility(state ? View.VISIBLE : View.GONE);
        }
        button = (Button) findViewById(R.id.setlampstatus);
        if (button != null) {
            if (iot_class == 2)
                button.setVisibility(View.GONE);
            else
                button.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps only the text before the first colon as the address and always sets port 5000. For
     * example, "A:1234" gives ipaddress "A" and port 5000. A null or empty subnet leaves both
     * fields unchanged.
     */
    public void findlocalPis(String subnet) {

        if (subnet != null) {
            if (subnet.length() > 0) {
                ipaddress = subnet.split(":")[0];
                port = 5000;
            }
        }
        return;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Disables and dims the main layout before opening the popup; it is not restored here
            // because the request-107 return finishes this activity.
            case R.id.action_update:
                LinearLayout mainback = (LinearLayout) findViewById(R.id.mainback);
                if (mainback != null) {
                    for (int i = 0; i < mainback.getChildCount(); i++)
                        mainback.getChildAt(i).setEnabled(false);
                }
                mainback.setAlpha(0.3f);

                Intent i = new Intent(this, virtdevicePopUp.class);
                i.putExtra("subject_id", 0L);
                i.putExtra("clientid", clientid);
                i.putExtra("iot_name", iot_name);
                i.putExtra("foto", foto);
                startActivityForResult(i, 107);
                return true;

            case R.id.action_blossom:
                i = new Intent(this, harvestActivity.class);
                startActivity(i);
                return true;

            case R.id.action_help:
                i = new Intent(this, webviewActivity.class);
                // The help page language comes from the HTTP_LANG string resource.
                String url = "http://www.apphelp.example/" + getResources().getString(R.string.HTTP_LANG) + "/hydro_devoptions.aspx?app=0";
                i.putExtra("surl", url);
                startActivity(i);
                return true;
            // Leaving through home reports RESULT_CANCELED to the caller, the same as
            // onBackPressed.
            case android.R.id.home:
                Intent backIntent = new Intent();
                setResult(RESULT_CANCELED, backIntent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // Whatever the popup returns, this screen finishes with RESULT_OK so its caller can
            // refresh.
            case 107:
                setResult(RESULT_OK, new Intent());
                finish();
                break;

            // On RESULT_OK the bluetooth lookup is retried. Otherwise the search ends with the
            // progress bar and web buttons hidden.
            case 122: //attempt to open bluetooth port
                if (resultCode == RESULT_OK)
                    openbluetooth();
                else {
                    pg.setVisibility(View.INVISIBLE);
                    showbuttons(false);
                }
                break;
            case 127:
                frommenus = true; //from menu
                break;
        }

    }

    @Override
    public void onBackPressed() {
        Intent backIntent = new Intent();
        setResult(RESULT_CANCELED, backIntent);
        finish();
    }

    /**
     * In read mode it returns the stored "curdevstate", or false if the key is absent, and
     * setvalue is ignored. In write mode it stores setvalue and returns it.
     */
    private boolean currentdevicestate(boolean read, boolean setvalue) {

        boolean currentdevicestate = setvalue;
        SharedPreferences all_prefs = getSharedPreferences("appPrefs", MODE_PRIVATE);
        if (read) {
            if (all_prefs.contains("curdevstate")) {
                currentdevicestate = all_prefs.getBoolean("curdevstate", false);
            } else {
                currentdevicestate=false;
            }
        } else {
            SharedPreferences.Editor shprefeditor = all_prefs.edit();
            shprefeditor.putBoolean("curdevstate", setvalue).apply();
        }
        return currentdevicestate;
    }

    @Override
    protected void onStart() {
        // Probing is on unless "donotconnect" is true. For example, coming back from a menu with
        // "curdevstate" true skips the probe, and the buttons keep their earlier visibility.
        boolean testdevice = true;
        SharedPreferences all_prefs = getSharedPreferences("appPrefs", MODE_PRIVATE);
        if (all_prefs.contains("donotconnect")) testdevice = !all_prefs.getBoolean("donotconnect",false);
        if (testdevice) {
            if (frommenus && currentdevicestate(true, false))
                testdevice = false;   //skip the test when returning from a menu while the device was reachable
            if (iot_class != 2 && testdevice) {
                showbuttons(false);
                task_urlactive = new urlactive();
                // Addresses are passed without a port; the task appends 5000 to the local one and
                // the current port field to the external one.
                task_urlactive.execute(new String[]{"http://" + localipaddress, "http://" + extipaddress});
            }
        }
        // Cleared so that later starts, such as returning from the background, probe again.
        frommenus = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Cancelling a running probe on pause ensures its result is delivered to onCancelled, not
        // onPostExecute, and the spinner is hidden.
        if (task_urlactive != null) {
            // Cancel it
            task_urlactive.cancel(true);
            if (pg != null) pg.setVisibility(View.INVISIBLE);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("iot_class", iot_class);
        savedInstanceState.putString("iot_name", iot_name);
        savedInstanceState.putString("extipaddress", extipaddress);
        savedInstanceState.putString("locipaddress", localipaddress);
        savedInstanceState.putInt("port", port);
        savedInstanceState.putString("clientid", clientid);
        savedInstanceState.putString("foto", foto);


    }

    /**
     * Reachability probe that runs off the main thread. urls[0] is the local base address and
     * urls[1] the external one, and the result is true when either connection opens.
     */
    private class urlactive extends AsyncTask<String, Integer, Boolean> {
        protected void onPreExecute() {
            pg.setVisibility(View.VISIBLE);
        }

        protected Boolean doInBackground(String... urls) {
            String url;
            boolean urlexists = true;
            // The loop body runs only once, since every path ends in a break; the break after a
            // local success skips the external probe.
            while (true) {
                // try the local address first, then the external one
                try {
                    // The local probe always uses port 5000 with 4-second connect and read
                    // timeouts.
                    url = String.format("%s:5000",urls[0]);
                    HttpURLConnection urlc = (HttpURLConnection) new URL(url).openConnection();
                    urlc.setRequestMethod("HEAD");
                    urlc.setConnectTimeout(4000);
                    urlc.setReadTimeout(4000);
                    // Success here means connect() returned without an exception; no response code
                    // is read.
                    urlc.connect();
                    urlc.disconnect();
                    // A local success switches the web buttons to the local address on port 5000.
                    ipaddress = localipaddress;
                    port = 5000;
                    break; //server found
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //check if cancel is requested
                if (isCancelled()) {
                    urlexists = false;
                    break;
                }
                try {
                    url = String.format("%s:%d",urls[1],port);
                    HttpURLConnection urlc = (HttpURLConnection) new URL(url).openConnection();
                    urlc.setRequestMethod("HEAD");
                    urlc.setConnectTimeout(8000);
                    urlc.setReadTimeout(4000);
                    urlc.connect();
                    urlc.disconnect();
                    // An external success keeps the port from the Intent or the saved state.
                    ipaddress = extipaddress;
                } catch (Exception e) {
                    e.printStackTrace();
                    urlexists = false;
                }
                break;
            }

            return urlexists;
        }

        @Override
        protected void onCancelled(Boolean result) {
            // Stores the outcome so that a later return from a child screen can decide whether to
            // probe again. A task cancelled before it ran has no result and counts as unreachable.
            currentdevicestate(false, result != null && result);
        }

        /**
         * The result is stored first so a later return from a menu can skip the probe. When
         * unreachable on a real device, the bluetooth fallback runs and the progress bar stays
         * visible until get_piip hides it.
         */
        protected void onPostExecute(Boolean result) {
            currentdevicestate(false, result);
            library lib = new library(deviceActivity.this);
            if (!result && !lib.isEmulator() && !isCancelled()) {
                openbluetooth(); //open bluetooth
            } else {
                pg.setVisibility(View.INVISIBLE);
                showbuttons(result);
            }
            // Clearing the reference stops onPause from cancelling a task that has already
            // finished.
            task_urlactive = null;
        }


        protected void onProgressUpdate(Integer... progress) {

        }
    }


}
