/*
 * Runs the main screen: a navigation drawer whose rows open settings, backup, help, about and
 * subject-editing screens, and a content frame that holds a devicelistFragment built for the
 * current subjid. Startup uses the getappedition result and the network state to decide between
 * two paths: show the list at once, or show the credentials screen and retry button first. The
 * results of those screens then rebuild or hide the list. A Play Billing client checks the
 * "standard_version" in-app item at startup and when the upgrade button is pressed, then verifies,
 * acknowledges and records it through setappEdition before recreating the activity. The fields
 * subjid, currentPosition, isconnected and ed are shared by all these paths and are re-read or
 * reset as screens return.
 */
package net.solmelio.hydroapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.solmelio.hydroapp.alarms.AlarmReceiver;

/**
 * The activity is its own PurchasesUpdatedListener: each BillingClient built here passes this to
 * setListener, so the outcome of launchBillingFlow comes back to onPurchasesUpdated.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private String[] mainmenu;
    /**
     * Value handed to devicelistFragment and subjecteditActivity. getinfo fills it from the
     * "subjid" preference, and returning screens fill it from their "subject_id" extra; getinfo
     * treats 0 as not set.
     */
    private long subjid;
    private int currentPosition = -1; // to store position of current fragment, on rotation
    private library lib;
    private Toolbar toolbar;
    private LinearLayout DrawerLinear;
    /**
     * Set by lib.isconnected(false) at start and on retry, and set false when the credentials step
     * is cancelled or returns a negative value; with getSqluse() == 2 a false value makes the
     * options menu ignore every item.
     */
    private boolean isconnected = false;
    /**
     * Rebuilt in getinfo and updatescreen, so later checks do not reuse the instance made in
     * onCreate; the billing callbacks call setappEdition on whichever instance is current.
     */
    private getappedition ed;
    private BillingClient billingClient;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper; only runTimer uses it.
     */
    private final Handler timerhandler = new Handler();

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


       // A VIEW intent whose data contains "hydroapp" opens the about screen under request 121;
       // when that screen returns, onActivityResult runs createdevlistfragment.
       Intent intent = getIntent();
       String action = intent.getAction();
       Uri data = intent.getData();
       if (Intent.ACTION_VIEW.equals(action)) {
           if ((data != null) && (data.toString().contains("hydroapp"))) {
               Intent intentb = new Intent(this, aboutActivity.class);
               startActivityForResult(intentb, 121);
           }
       }
        lib = new library(this);

        // change the background image of the app
        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
        // Child 0 of the content frame is the root view inflated from activity_main, and it
        // receives the background chosen by the library.
        vg = (ViewGroup) vg.getChildAt(0);
        lib.setbackgrounddrawable(vg);

        // get editions
        ed = new getappedition(this);

        // once billing is connected, look for purchases already made
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        // The connection is asynchronous, so onBillingSetupFinished runs after the rest of
        // onCreate has already built the menu from the edition. A setup result other than OK
        // leaves the edition untouched.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // queryPurchases reads the cached in-app purchases synchronously. A non-empty
                    // list goes through handlePurchases, which may grant edition 2 and recreate
                    // the activity; an empty or null list records edition 1.
                    Purchase.PurchasesResult queryAlreadyPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> purchases = queryAlreadyPurchasesResult.getPurchasesList();
                    if (purchases != null && purchases.size()>0) {
                        handlePurchases(purchases);
                    } else {
                        // not purchased yet
                        ed.setappEdition(1,true);

                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // A saved state means an earlier instance already ran the database task, so the task
        // starts only on a fresh launch.
        if (savedInstanceState != null) {
            // if config changes (rotation), this is called to restore the state of the app
            currentPosition = savedInstanceState.getInt("position");
        } else {
            // async task for checking/creating SQL database
            createdatabase task  = new createdatabase();
            task.execute();
        }


        // get a reference from custom toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // set Toolbar as ActionBar
        setSupportActionBar(toolbar);
        // display the Back/Up and Home buttons
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }

        isconnected = lib.isconnected(false);

        // reconnect button: retry on click, test the web service on long click
        Button button = (Button) findViewById(R.id.reconnect);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When getinfo returns false it has already opened the credentials screen, and
                    // that screen's result under request 100 decides what follows, so nothing more
                    // happens here.
                    if (getinfo()) {
                        isconnected = lib.isconnected(false);
                        if (isconnected) {
                            createdevlistfragment();
                        }
                        else {
                            String s = getResources().getString(R.string.IDS_NEEDACTIVECONNECTION);
                            lib.alert(s);

                        }
                    }
                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press probes the web service in the background; the answer appears as
                    // an alert in testmeWSCall.onPostExecute.
                    testmeWSCall task = new testmeWSCall();
                    task.execute();
                    // Returning false leaves the long press unconsumed, so releasing the button
                    // can also deliver the normal click and run the retry path above.
                    return false;
                }
            });
        }

        // the menu depends upon whether the local database is used
        if (ed.getSqluse() == 1) {
            // The arrays must line up with the two switch blocks in selectItem: with getSqluse()
            // == 1, rows 1 to 4 open screens, otherwise rows 1 to 5 do; row 0 opens nothing in
            // either case.
            mainmenu = getResources().getStringArray(R.array.mainmenulocal);
        } else {
            mainmenu = getResources().getStringArray(R.array.mainmenu);
        }

        // init our Drawer and List view objects
        DrawerLinear = (LinearLayout) findViewById(R.id.DrawerLinear);
        drawerList = (ListView) findViewById(R.id.drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        List<String> mainmenulist = new ArrayList<>();
        for (int i=0; i < mainmenu.length; i++) {
            mainmenulist.add(mainmenu[i]);
        }

        // create the array adapter and attach it to the list view object
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mainmenulist) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Styles each row, new or recycled, after the default inflation: it sets the
                // drawer text colour and a size of 20, which setTextSize reads as scaled pixels.
                View v = super.getView(position, convertView, parent);
                TextView textView = (TextView) v.findViewById(android.R.id.text1);
                textView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.drawer_textcolor));
                textView.setTextSize(20);
                return v;
            }


        };
        drawerList.setAdapter(adapter);

        // add listener here
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // restore the position on rotation
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("position");
        } else {
            // Until something else sets currentPosition, this value matches no row, so a tap on
            // any row passes the equality test in selectItem.
            selectItem(mainmenulist.size()); // position past the menu: no item is opened
        }

        // we need a ActionBarDrawer Toggle to show the icons
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Requests a new onPrepareOptionsMenu, which calls updatescreen, so the upgrade
                // button follows the current edition each time the drawer opens or closes.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };

        // in the first call to this activity, we need to create the device listfragment
        if (ed.getSqluse() == 1) {
            // if we are local, we just create the fragment
            if (getinfo()) {
                // With getSqluse() == 1, getinfo stores subjid 1 and returns true, so the list is
                // built at once without any network check.
                createdevlistfragment();
            }
        } else {
            // if we are connected, create the fragment once the button is laid out
            if (isconnected) {
                // post defers the call until the button is attached and onCreate has returned; if
                // getinfo finds no stored subjid, it opens the credentials screen instead.
                button.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getinfo()) {
                            createdevlistfragment();
                        }
                    }
                });
            }
            else {
                String s = getResources().getString(R.string.IDS_NEEDACTIVECONNECTION);
                lib.alert(s);

                // show the retry button
                retrybutton(true);
            }
        }

    }



    // main menu
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }


    /**
     * A repeated tap on the current row skips the switch and only closes the drawer. Row numbers
     * depend on getSqluse(): with 1, position 1 opens settings (request 105); otherwise position 1
     * opens subject editing (request 106) and settings moves to 2. Position 0 and positions beyond
     * the cases match nothing, so they only record currentPosition.
     */
    private void selectItem(int position) {

        // do not create a fragment (show it) if the user already sees it.
        if (currentPosition != position) {
            currentPosition = position;

            if (ed.getSqluse() == 1) {
                switch (position) {
                    case 1:
                        Intent intentc = new Intent(this, settingsActivity.class);
                        // The settings, backup and about screens use request codes 105, 120 and
                        // 121, and onActivityResult rebuilds the device list for each of them
                        // whatever result they return.
                        startActivityForResult(intentc, 105);
                        break;
                    case 2:
                        Intent intentb = new Intent(this, backupActivity.class);
                        startActivityForResult(intentb, 120);
                        break;

                    case 3:
                        Intent intente = new Intent(this, webviewActivity.class);
                        String serverurl = "http://www.vendor.example/" + getResources().getString(R.string.HTTP_LANG) + "/hydroapp.aspx?app=0";
                        intente.putExtra("surl", serverurl);
                        startActivity(intente);
                        currentPosition = 0; // the device list stays shown, so help can be chosen again
                        break;
                    case 4:
                        Intent intentd = new Intent(this, aboutActivity.class);
                        startActivityForResult(intentd, 121);
                        break;
                }
            }
            else {
                switch (position) {
                    case 1:
                        Intent intent = new Intent(this, subjecteditActivity.class);
                        // Passes subjid as left by the last getinfo or activity result; the edit
                        // screen hands its own value back under "subject_id" for request 106.
                        intent.putExtra("subject_id", subjid);
                        startActivityForResult(intent, 106);
                        break;
                    case 2:
                        Intent intentc = new Intent(this, settingsActivity.class);
                        startActivityForResult(intentc, 105);
                        break;
                    case 3:
                        Intent intentb = new Intent(this, backupActivity.class);
                        startActivityForResult(intentb, 120);
                        break;
                    case 4:
                        Intent intente = new Intent(this, webviewActivity.class);
                        String serverurl = "http://www.vendor.example/" + getResources().getString(R.string.HTTP_LANG) + "/hydro_mainhelp.aspx?app=0";
                        intente.putExtra("surl", serverurl);
                        // Unlike the help row of the other branch, currentPosition stays 4 here. A
                        // second tap on help is then skipped by the guard until another row,
                        // onResume or createdevlistfragment changes the value.
                        startActivity(intente);
                        break;
                    case 5:
                        Intent intentd = new Intent(this, aboutActivity.class);
                        startActivityForResult(intentd, 121);
                        break;
                }
            }
        }

        // Runs for every position, including repeated taps that skipped the switch.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(DrawerLinear);
        }
    }


    /**
     * Returns true when subjid can be used right away and false after opening the credentials
     * screen under request 100. Example: with getSqluse() != 1 and a stored 42, it returns true
     * with subjid 42. With nothing stored, getSqluse() == 1 stores 1 and returns true, while any
     * other edition hides the list and opens the popup.
     */
    private boolean getinfo() {
        SharedPreferences settings =  getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
        if (!settings.contains("subjid")) {
            subjid = 0;
        } else {
            subjid = settings.getLong("subjid", 0) ;
        }

        // remote edition with a stored subject: use it
        if ((ed.getSqluse() != 1) && (subjid != 0)) {
            subjid = settings.getLong("subjid", 0);
            return true;
        }

        // The check below uses a newly built getappedition rather than the instance from onCreate.
        ed = new getappedition(this); // re-read the edition
        if (ed.getSqluse() == 1) {
            // if we got here and edition is local force subjid to default 1
            subjid = 1;
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("subjid", subjid);
            editor.apply();
            return true;
        }

        // no subject yet: hide the device list and ask for the credentials
        hidedevlistfragment();
        Intent intent = new Intent(this, credentialsPopUp.class);
        startActivityForResult(intent, 100);
        return false;
    }

    /**
     * Replaces any device list that is shown with a new one built for the current subjid and
     * isconnected, then marks row 0 as current and closes the drawer. drawerLayout and
     * DrawerLinear must already be set; onCreate assigns them before its first call here.
     */
    public void createdevlistfragment() {
        FragmentManager fragmentManager = getFragmentManager();        // remove a device list that is already shown
        Fragment current = fragmentManager.findFragmentByTag("visible_fragment");
        // A hidden list is found here too, because hiding keeps the tag. The remove commit and
        // popBackStack are both queued and run in call order before the add below.
        if (current instanceof devicelistFragment) {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.remove(current);
            trans.commit();
            fragmentManager.popBackStack();
        }

        Fragment fragment = new devicelistFragment();
        Bundle args = new Bundle();
        args.putLong("subjid", subjid);
        // The flag travels under the key "isconneted" exactly as written, so the fragment has to
        // read that same string.
        args.putBoolean("isconneted",isconnected);
        fragment.setArguments(args);

        // Insert the new fragment
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, "visible_fragment");
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
        // Row 0 now counts as current, so selectItem(0) from the drawer or from onResume only
        // closes the drawer.
        currentPosition = 0;
        drawerLayout.closeDrawer(DrawerLinear);
    }


    private void hidedevlistfragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // hide the device list if it is shown
        Fragment current = fragmentManager.findFragmentByTag("visible_fragment");
        if (current instanceof devicelistFragment) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .hide(current)
                    .commit();
        }
    }


    /**
     * Looks the button up on each call and assumes the layout contains R.id.reconnect.
     */
    public void retrybutton(boolean visible) {
        // show or hide the reconnect button
        Button button = (Button) findViewById(R.id.reconnect);
        if (visible) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Counts timer ticks and sets the notification alarm with -1 about three seconds after each
     * resume, then stops.
     */
    private void runTimer() {
        timerhandler.post(new Runnable() {
            // The counter lives in the Runnable itself, so each onResume starts its own count from
            // 0, and removeCallbacks(this) cancels only that instance.
            int noelapsed = 0;
            @Override
            public void run() {

                // The next run is queued before the check, so removeCallbacks below must cancel
                // that queued run. Example: runs at about 0, 1, 2 and 3 seconds give noelapsed 1
                // to 4, and the fourth run sets the alarm and stops.
                timerhandler.postDelayed(this,1000);
                noelapsed++;
                if (noelapsed > 3) {
                    // a few seconds after we were resumed
                    AlarmReceiver.setAlarmForNotification(-1);
                    timerhandler.removeCallbacks(this); //stop handler when done
                }
            }
        });
    }


    // switch between the main screen and the wait screen
    void setWaitScreen (boolean set) {
        // Both screens switch together, so exactly one is visible. The billing paths turn the wait
        // screen on before asynchronous work, and their result callbacks turn it off.
        findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }


    public void updatescreen() {
        //
        // this routine is called from onPrepareOptionsMenu ,
        // whenever the option menu gets opened/obscured
        //
        Button button = (Button) findViewById(R.id.upgrade);

        // getEdition() == 1 initializes the ads SDK, on every menu preparation while that holds,
        // and shows the upgrade button; any other edition hides it. The button may be missing from
        // the layout, hence the null checks.
        ed = new getappedition(this);
        int edit = ed.getEdition();
        if (edit == 1) {
            MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });

            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
        } else {
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
    }

    //////////////////////////// BLOCK FOR TOOLBAR STATES ////////////////////////////


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the toggle's icon with the drawer's open state after any state restore.
        if (drawerToggle != null)
            drawerToggle.syncState(); // used by actionbardrawertoggle
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save state of variable on rotation
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this value back under "position" after a rotation.
        savedInstanceState.putInt("position", currentPosition);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updatescreen();
        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // no menu actions while offline in the remote edition
        if (!isconnected && (ed.getSqluse() == 2)) {
            return false;
        }

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle your other action bar items...
        switch(item.getItemId()) {
            case R.id.action_reorder:
                Intent intent = new Intent(this, reorderActivity.class);
                intent.putExtra("subject_id", 0L);
                startActivity(intent);
                return true;
            case R.id.action_help:
                // show online help
                Intent intentb = new Intent(this, webviewActivity.class);
                String serverurl = "http://www.vendor.example/" + getResources().getString(R.string.HTTP_LANG) + "/hydro_devlist.aspx?app=0";

                intentb.putExtra("surl", serverurl);
                startActivity(intentb);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    public void onBackPressed() {
        // Finishing here bypasses the fragment back stack that createdevlistfragment fills, so
        // Back closes the activity instead of popping list entries.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends whichever client is current, including one rebuilt in onUpgradeAppButtonClicked.
        if (billingClient != null) billingClient.endConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void  onStart() {
        super.onStart();
        new AppRateme(this, (byte) 2).app_launched(false);

    }

    @Override
    public void onResume() {
        super.onResume();

        // if the device list is not shown, reset the drawer position
        FragmentManager fragmentManager = getFragmentManager();
        Fragment current = fragmentManager.findFragmentByTag("visible_fragment");
        // When no devicelistFragment carries the tag, currentPosition becomes 0 first, so
        // selectItem(0) fails its own guard and only closes the drawer. A hidden list still
        // carries the tag and skips this.
        if (!(current instanceof devicelistFragment)) {
            currentPosition = 0;
            selectItem(currentPosition);
        }
        runTimer();

    }

    // called when a started activity returns
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Each returning screen either rebuilds the list or leaves it hidden with the retry button
        // shown. 105, 120 and 121 rebuild it whatever resultCode is, while 108 and 109 rebuild it
        // only on RESULT_OK.
        switch(requestCode) {
            case 105:
            case 120:
            case 121:
                // called upon returning from the settings, backup or about activity
                createdevlistfragment();
                break;

            case 100: {
                // called upon returning from the credentialsPopUp activity
                Button button = (Button) findViewById(R.id.reconnect);

                // With RESULT_OK, the returned subjid chooses the path. For example, 42 is stored
                // and the list built; 0 opens subject editing with 0L under request 106; and -1
                // hides the list and sets isconnected false.
                if (resultCode == RESULT_OK) {
                    // takes subjid from form opened by credentialsActivity
                    subjid  = data.getLongExtra("subject_id",0) ;
                    if (subjid>=0) {
                        if (subjid != 0) {
                            // store the new subjid into prefs
                            SharedPreferences settings =  getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor2 = settings.edit();
                            editor2.putLong("subjid", subjid);
                            editor2.apply();
                            createdevlistfragment();
                        } else {
                            // no subject yet: create one
                            Intent intent = new Intent(this, subjecteditActivity.class);
                            intent.putExtra("subject_id", 0L);
                            startActivityForResult(intent,106);
                        }
                        // The button is hidden for any non-negative result, even while the subject
                        // editor opened above is still on screen.
                        button.setVisibility(View.GONE);
                    }
                    else {
                        // invalid subjid
                        hidedevlistfragment();
                        button.setVisibility(View.VISIBLE);
                        isconnected = false;
                    }
                }
                else {
                    // user pressed Cancel at credentialsActivity screen
                    hidedevlistfragment();
                    button.setVisibility(View.VISIBLE);
                    isconnected = false;
                }
                break;
            }
            case 106: {
                // called upon returning from the subject edit screen
                Button button = (Button) findViewById(R.id.reconnect);

                // subjid is taken before resultCode is checked because the cancelled path also
                // uses it: a cancel still builds the list when no "haserror" flag came back and
                // subjid is above 0.
                subjid  = data.getLongExtra("subject_id",0);
                if (resultCode == RESULT_OK) {
                    if (subjid > 0) {
                        createdevlistfragment();
                    } else {
                        hidedevlistfragment();
                        button.setVisibility(View.VISIBLE);
                    }
                } else   {
                    if (!data.getBooleanExtra("haserror",false) && (subjid > 0)) {
                        createdevlistfragment();
                    } else {
                        button.setVisibility(View.VISIBLE);
                        hidedevlistfragment();
                    }
                }
                break;
            }
            case 108: {
                if (resultCode == RESULT_OK) {
                    createdevlistfragment();
                }
                break;
            }

            case 109: {
                if (resultCode == RESULT_OK) {
                    createdevlistfragment();

                }
                break;
            }
        }

    }


    //////////////////////////// BLOCK FOR HANDLING BILLING CALLS ////////////////////////////
    public void onUpgradeAppButtonClicked(View arg0) {

        // first check if online
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; in that case only the
        // dialog is shown and the wait screen is never turned on.
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null) {
            // notify user you are not online
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(getResources().getString(R.string.ERR_GENERICERROR));
            alertDialog.setMessage(getResources().getString(R.string.IDS_NEEDACTIVECONNECTION));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.IDS_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }
        setWaitScreen(true);
        if (billingClient.isReady()) {
            initiatePurchase();
        } else {

            // A new client replaces the old reference, again with this activity as listener; the
            // earlier connection may have dropped or never completed.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // Setup failure and disconnection both turn the wait screen off, so the
                        // user is not left on it.
                        initiatePurchase();
                    } else {
                        Toast.makeText(MainActivity.this, "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                        setWaitScreen(false);
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    setWaitScreen(false);
                }
            });
        }
    }

    private void initiatePurchase() {
        List<String> skuList = new ArrayList<> ();
        skuList.add("standard_version");
        // Queries details for the single "standard_version" in-app item; the answer arrives on the
        // listener below.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {

                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        // Only the first detail is used, since the query named one item; the
                        // outcome of the flow later reaches onPurchasesUpdated.
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                        billingClient.launchBillingFlow(MainActivity.this, flowParams);
                    } else {
                        Toast.makeText(MainActivity.this, "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
                // The wait screen is turned off right after the flow is launched, and the billing
                // screen then runs on top of this activity.
                setWaitScreen(false);
            }
        });
    }


    /**
     * Receives the result of acknowledgePurchase from handlePurchases. Only an OK acknowledgement
     * records edition 2; both branches turn off the wait screen and recreate the activity, so
     * onCreate builds a new getappedition and menu.
     */
    AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                ed.setappEdition(2,false);
                Toast.makeText(MainActivity.this, "Item Purchased", Toast.LENGTH_SHORT).show();
                setWaitScreen(false);
                recreate(); // refresh the action bar after the upgrade

            } else {
                Toast.makeText(MainActivity.this, "Item Purchased NOT acknowledge", Toast.LENGTH_SHORT).show();
                setWaitScreen(false);
                recreate(); // refresh the action bar after the upgrade

            }
        }
    };


    // onPurchasesUpdated() get called automatically when purchases are updated
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // ITEM_ALREADY_OWNED comes back when the item is bought again; the cached purchases are
        // then queried and handled like new ones.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Purchase.PurchasesResult queryAlreadyPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> alreadyPurchases = queryAlreadyPurchasesResult.getPurchasesList();
            if (alreadyPurchases!=null){
                handlePurchases(alreadyPurchases);
            }
        }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this,"Purchase Canceled",Toast.LENGTH_SHORT).show();
            setWaitScreen(false);
        } else {
            Toast.makeText(this,"Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
            setWaitScreen(false);
        }
    }

    /**
     * Acts only on purchases whose SKUs include "standard_version"; others pass through the loop
     * untouched. Example: a PURCHASED entry that is already acknowledged, with no "iabfailed"
     * preference, sets edition 2 and recreates the activity. The same entry unacknowledged is
     * acknowledged first and granted in ackPurchase.
     */
    void handlePurchases(List <Purchase> purchases)  {
        for(Purchase purchase:purchases) {
            //if item is purchased
            int state = purchase.getPurchaseState();
            boolean acknowledge = purchase.isAcknowledged();
            if (purchase.getSkus().contains("standard_version") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // A failed signature check returns from the whole method, so later entries in the
                // list are not examined.
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // Invalid purchase
                    // show error to user
                    Toast.makeText(this, "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
                    setWaitScreen(false);
                    return;
                }
                // else purchase is valid
                //if item is purchased and not acknowledged
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    // The grant waits for ackPurchase, but the wait screen is turned off now,
                    // before that callback arrives.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
                    setWaitScreen(false);
                    //if purchase is acknowledged
                }
                else {

                    int iabfailed;
                    SharedPreferences prefs = getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
                    // A missing key counts as 0. A stored non-zero value withholds the grant, yet
                    // the activity is still recreated.
                    iabfailed = prefs.contains("iabfailed") ? prefs.getInt("iabfailed",0) : 0;
                    if (iabfailed == 0) {
                        // Grant entitlement to the user. and restart activity
                        ed.setappEdition(2,false);
                        Toast.makeText(this, "Item Purchased", Toast.LENGTH_SHORT).show();
                    }
                    setWaitScreen(false);
                    recreate(); // refresh the action bar after the upgrade
                }
            } else if (purchase.getSkus().contains("standard_version") && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Toast.makeText(this,"Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                setWaitScreen(false);
            } else if (purchase.getSkus().contains("standard_version") && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                // An unspecified state for the item records edition 1 and leaves the activity as
                // it is.
                ed.setappEdition(1,false);
                Toast.makeText(this,"Purchase Status Unknown", Toast.LENGTH_SHORT).show();
                setWaitScreen(false);
            }
        }
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // The five string resources are joined in order into one Base64 key, which goes with
            // the signed JSON and the signature to Security.verifyPurchase; an IOException counts
            // as an invalid purchase.
            String b64EncodedKey1 = getResources().getString(R.string.app_pubkey1)+
                    getResources().getString(R.string.app_pubkey2)+
                    getResources().getString(R.string.app_pubkey3)+
                    getResources().getString(R.string.app_pubkey4)+
                    getResources().getString(R.string.app_pubkey5);

            return Security.verifyPurchase(b64EncodedKey1, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }



    // creates or opens the local database in the background
    private class createdatabase extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {

            // Opening a writable database through the SQLcreate helper, then closing it at once,
            // makes SQLiteOpenHelper run its create or upgrade step off the main thread; false
            // comes back only on SQLiteException.
            SQLiteOpenHelper dbOpenHelper = new SQLcreate(MainActivity.this);
            try {
                dbOpenHelper.getWritableDatabase().close();
                return true;
            } catch (SQLiteException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (!result) {
                Toast.makeText(MainActivity.this,getResources().getString(R.string.ERR_CANNOTCREATESQL),Toast.LENGTH_SHORT).show();
            }
            // The title is set whether or not the database opened.
            if (toolbar != null) {
                toolbar.setTitle(getResources().getString(R.string.app_name));
            }
        }

    }

    /**
     * Sends one parameter, "ssubject_id" holding an encryption of "0", to the "testme" web method
     * and shows the avatar field of the answer. The Globals flag iamreadingserver is true while
     * the call runs and goes false once onPostExecute starts.
     */
    private class testmeWSCall extends AsyncTask<String, Void, Void> {

        private String responseJSON;
        // Run this code before the background thread starts.
        @Override
        protected void onPreExecute() {
            // Puts a flag that the server read MUST stop
            Globals.getInstance().iamreadingserver = true;
        }


        // This is the code that runs in the background thread.
        @Override
        protected Void doInBackground(String... vals) {
            String[] names = new String[1];
            String value = null;

            names[0] = "ssubject_id";
            try {
                // If Encryptandroid throws, value stays null and the web call is still made with
                // it.
                value = bizobject.Encryptandroid(String.valueOf(0), getResources().getString(R.string.ERR_OUTOFMEMORY));
            } catch (Exception e) {
                // encryption failed, the parameter stays empty
                e.printStackTrace();
            }
            String[] paramA = new String[1];
            paramA[0] = value;
            library lib = new library(MainActivity.this);
            // responseJSON is written on the background thread and read in onPostExecute, which
            // AsyncTask runs on the main thread after doInBackground returns.
            responseJSON = lib.invokeJSONWS(names, paramA, "testme");
            return null;
        }


        // This runs after the background code has finished.
        // and provides any GUI updates that should be called on the main thread.
        @Override
        protected void onPostExecute(Void args) {
            SUBJREC rrec1;

            // create a gson obj
            Gson gson = new Gson();
            library lib = new library(MainActivity.this);

            Globals.getInstance().iamreadingserver = false;
            // A null response, for example when the call failed, shows the service-error alert and
            // skips parsing.
            if (responseJSON == null) {
                // Alert user, then exit
                String s = getResources().getString(R.string.IDS_SERVICEERROR);
                lib.alert(s);

            } else {
                rrec1 = gson.fromJson(responseJSON, SUBJREC.class);
                // An empty avatar field produces no alert.
                if (!rrec1.getAvatar().isEmpty()) {
                    lib.alert(rrec1.getAvatar());
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... args) {
        }
    }



}
