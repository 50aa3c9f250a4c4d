/*
 * Shows and edits one crop season, held in the SEASREC field seasrec. onCreate picks the season in
 * one of three ways: from a notification's protses id, from an explicit seasons id (shown
 * read-only), or from the client's active season. It then fills the form from that record.
 * createfragments saves the form and opens a protseslistFragment for the same season. savetosql
 * reads the form back into seasrec and writes it locally through SQLsps; when getSqluse() is 2 it
 * also posts it to the cropupdate web service on an AsyncTask. Back and Up both go through goback,
 * which handles an open single-protses fragment before the screen is left.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import java.util.Calendar;

import net.solmelio.hydroapp.alarms.AlarmReceiver;

/**
 * Implements onselectpictureListener so that picture results reach the single-protses fragment
 * through getpicturefile.
 */
public class cropsActivity extends AppCompatActivity
        implements pictureFragment.onselectpictureListener {
    /**
     * True when a specific season was opened by id. disableallcontrols then locks the form, and
     * the start date and expired checkbox follow stricter rules.
     */
    private boolean isreadonly;
    private long targetprotses_id = -1;  //Id from alarmmanager, signifies we come from notification
    /**
     * The last list fragment built by createfragments. updateprotseslist and request 104 refresh
     * the list through this reference rather than by a tag lookup.
     */
    private Fragment protseslistfragment;
    /**
     * The season being shown. onCreate, both new-crop paths and getcropfromserverWSCall replace
     * it, and every listener and save reads whichever instance is current.
     */
    private SEASREC seasrec = new SEASREC(this);
    private Gson gson = new Gson();
    private library lib = new library(this);
    /**
     * Shown only while getcropfromserverWSCall runs.
     */
    private ProgressBar pg;
    /**
     * Season to open. A value above 0 opens that season read-only; 0 or -1 falls back to the
     * client's active season.
     */
    private long seasons_id;
    private String clientid;
    private String iot_name;
    /**
     * Set once the new-crop button is pressed. While it is false, the deferred start-date task may
     * open the protses list for an existing crop.
     */
    private boolean isnewcrop;
    private boolean islandscape;
    private Button cropbtn;
    /**
     * Date being edited in the picker. onDateSet writes into this same instance before it is
     * formatted back into the field.
     */
    private Calendar caldate;
    /**
     * Kept in fields so that onStop can cancel a running call.
     */
    cropupdateWSCall task_cropupdateWSCall;
    getcropfromserverWSCall task_getcropfromserverWSCall;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crops);

        pg = (ProgressBar)findViewById(R.id.progressBar1);

        // A recreated activity takes its ids from the saved state, so targetprotses_id keeps -1
        // and the notification path below does not run again. Only a fresh launch logs the screen
        // visit.
        if( savedInstanceState != null){
            clientid = savedInstanceState.getString("clientid");
            iot_name = savedInstanceState.getString("iot_name");
            seasons_id = savedInstanceState.getLong("seasons_id");
        }else{
            Intent intent = getIntent();
            clientid = intent.getStringExtra("clientid");
            iot_name = intent.getStringExtra("iot_name");
            seasons_id = intent.getLongExtra("seasons_id", 0);
            targetprotses_id = intent.getLongExtra("protses_id", -1);
            Globals g = (Globals) getApplication();
            g.addscreenclick("Crops");
        }
        isreadonly = false; //Default value, Can be edited
        SQLsps sqlsps = new SQLsps(this);

        // This is the notification path: the season is looked up from the protses id. For example,
        // protses_id 42 with a matching season sets seasons_id to that season's id and
        // re-registers the alarm. With no match, seasons_id becomes -1 and the active season is
        // loaded below instead.
        if( targetprotses_id > 0){
            seasrec = sqlsps.season_getrecord_fromprotsesid(targetprotses_id);
            if( seasrec != null) {
                seasons_id = seasrec.get_id();
                AlarmReceiver.setAlarmForNotification(targetprotses_id);
            }else{
                seasons_id = -1;
            }
        }
        // An explicit season is shown read-only. If its record is missing, the screen closes with
        // a message before any listener is attached.
        if( seasons_id > 0) {
            seasrec = sqlsps.season_getrecord(seasons_id);
            if( seasrec == null) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.IDS_NOTFOUND), Toast.LENGTH_LONG);
                toast.show();
                finish();
                return;
            }
            setscreenfields();
            isreadonly = true;
        }
        else {
            seasrec = sqlsps.season_getactive(clientid, true);
            // An id of 0 is taken to mean the client has no active crop, so only the new-crop
            // button is shown.
            if( seasrec.get_id() == 0) {
                shownewcropbuttons(true);
            }
            else {
                isnewcrop = false;
                setscreenfields();
            }
        }
        if( isreadonly) disableallcontrols();


        getappedition appedition = new getappedition(this);
        appedition.displayad(getWindow().findViewById(android.R.id.content), getResources().getString(R.string.banner_ad_cropact));

        // Both landscape variants show the crop form and the protses list side by side. This
        // changes how cropbtn and the deferred start-date task behave.
        int orientation = lib.getscreenorientation();
        if( orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            islandscape = true;
        }
        else {
            islandscape = false;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // Up navigation arrives in onOptionsItemSelected as android.R.id.home and goes to
            // goback(false).
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        cropbtn = (Button) findViewById(R.id.showprotses);
        final EditText startdate = (EditText) findViewById(R.id.startdate);
        // The start date is set only through the date picker: the keyboard is hidden and TYPE_NULL
        // keeps it from opening when the field is touched.
        if( startdate != null) {
            startdate.setHint(lib.getdatepattern());
            InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(startdate.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            startdate.setInputType(InputType.TYPE_NULL);

            startdate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a 10-character string is parsed as a date. Anything else, including an
                    // empty field, opens the picker on today.
                    if (startdate.getText() != null && startdate.getText().toString().length() == 10) {
                        library lib = new library(cropsActivity.this);
                        caldate = lib.stringtocalenderdate(startdate.getText().toString());
                    } else {
                        caldate = Calendar.getInstance();
                    }
                    int year = caldate.get(Calendar.YEAR);
                    int month = caldate.get(Calendar.MONTH);
                    int day = caldate.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dpd = new DatePickerDialog(cropsActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The picker's month is zero-based, the same as Calendar.MONTH, so it
                            // is stored without adjustment.
                            caldate.set(Calendar.YEAR, year);
                            caldate.set(Calendar.MONTH, monthOfYear);
                            caldate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            Calendar currentDate = Calendar.getInstance();
                            currentDate.add(Calendar.DAY_OF_MONTH, -1);

                            updatevisitdate();
                        }
                    }, year, month, day);
                    dpd.setTitle(R.string.IDS_SELECTSTARTDATE);
                    dpd.show();
                }

                private void updatevisitdate() {
                    library lib = new library(cropsActivity.this);
                    startdate.setText(lib.calenderdatetostring(caldate));
                }
            });
            // Posted so that it runs on the UI thread after onCreate has returned. An existing
            // crop with protses records opens its list at once. In portrait the crop form is
            // hidden and cropbtn relabelled; in landscape the list appears beside the form.
            startdate.post(new Runnable() {
                public void run() {
                    SQLsps sqlsps  = new SQLsps(cropsActivity.this);
                    if( isnewcrop == false && sqlsps.protses_hasrec(seasrec.get_id()) == true) {
                        if( islandscape == false) {
                            findViewById(R.id.cropsection).setVisibility(View.GONE);
                            startdate.setEnabled(false);
                            cropbtn.setText(getResources().getString(R.string.IDS_CROP));
                        }
                        createfragments();
                    }
                }
            });
        }

        Button _b = (Button) findViewById(R.id.newcrop);
        if( _b != null){
            _b.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    getappedition app = new getappedition(cropsActivity.this);

                    // getSqluse() 1 creates the season locally and shows it at once. Any other
                    // value asks the server for the current crop, and that task's onPostExecute
                    // fills the form and sets the buttons.
                    if(app.getSqluse() == 1){
                        seasrec = new SEASREC(cropsActivity.this);
                        seasrec.setClientid(clientid);
                        seasrec.setExpired((byte)0);
                        seasrec.setName(getResources().getString(R.string.IDS_NEWCROPNAME));
                        SQLsps sqlsps = new SQLsps(cropsActivity.this);
                        sqlsps.new season_insert().execute(seasrec);
                        setscreenfields();
                    }else{
                        task_getcropfromserverWSCall = new getcropfromserverWSCall();
                        task_getcropfromserverWSCall.execute();
                    }
                    // Set on both paths, before the server call has returned.
                    isnewcrop = true;
                }
            });
        }

        Spinner spinner = (Spinner)findViewById(R.id.cropunits);
        if(spinner != null){
            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position is stored directly as the units code. The entry order
                    // must therefore match the codes setunittext tests, where 0 selects one set of
                    // labels.
                    seasrec.setUnits((byte)position);
                    setunittext();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        spinner = (Spinner)findViewById(R.id.type);
        if(spinner != null){
            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position becomes the type code. getscreenfields reads width and length
                    // only for type 0 and reads diameter for any other type.
                    seasrec.setType((byte)position);
                    setunittext();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        CheckBox checkbox = (CheckBox)findViewById(R.id.expired);
        if(checkbox != null){
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    // Ticking the box asks for confirmation through DialogActivity. The answer
                    // arrives as request 110, which also sets the end date.
                    if (checked) {
                        Intent intent = new Intent(cropsActivity.this, DialogActivity.class);
                        intent.putExtra("dlgtitle",R.string.IDS_CROP);
                        intent.putExtra("dlgtext",R.string.IDS_ENDCROPWARNING);
                        intent.putExtra("dlgtype", 1);
                        intent.putExtra("icon", android.R.drawable.ic_delete);
                        startActivityForResult(intent, 110);
                    }
                    else {
                        // Reopening a read-only season is refused while another season of the same
                        // client is active; request 111 then ticks the box again. An editable
                        // season is reopened at once.
                        if(isreadonly == true){
                            SQLsps sqlsps = new SQLsps(cropsActivity.this);
                            if(sqlsps.season_isanotheractive(seasrec.get_id(), clientid) == true){
                                lib.alert(R.string.IDS_CANNOTENDCROP, 111);
                            }
                            else {
                                seasrec.setExpired((byte) 0);
                            }
                        }
                        else {
                            seasrec.setExpired((byte) 0);
                        }
                    }
                }
            });
            if( isnewcrop == true) {
                checkbox.setVisibility(View.GONE);
            }
        }
        if( cropbtn != null) {
            // In landscape the list already sits beside the form, so the toggle button is hidden.
            if( islandscape == true) cropbtn.setVisibility(View.INVISIBLE);
            else {
                cropbtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getFragmentManager();
                        // The button toggles on whether the list fragment tagged protsslist
                        // exists. If it does, it is removed and the form comes back; if not, the
                        // form is hidden and the list is created.
                        Fragment fragment = fragmentManager.findFragmentByTag("protsslist");
                        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.cropsection);
                        if (fragment instanceof protseslistFragment) {
                            linearLayout.setVisibility(View.VISIBLE); //Crops
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(fragment);
                            fragmentTransaction.commit();
                            // The start date is re-enabled only for an editable season, in line
                            // with disableallcontrols.
                            if( isreadonly == false) startdate.setEnabled(true);
                            cropbtn.setText(getResources().getString(R.string.IDS_CROPPROTSES));
                            if (toolbar != null) toolbar.setTitle(getResources().getString(R.string.IDS_CROP));
                        } else {
                            // The keyboard is hidden first because the focused field is about to
                            // be hidden.
                            if (cropsActivity.this.getCurrentFocus() != null) {
                                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(cropsActivity.this.getCurrentFocus().getWindowToken(), 0);
                            }
                            linearLayout.setVisibility(View.GONE);
                            startdate.setEnabled(false);
                            createfragments();
                            cropbtn.setText(getResources().getString(R.string.IDS_CROP));
                        }
                    }
                });
            }
        }
    }

    /**
     * Locks the start date and shows the end date taken from seasrec. It also disables each
     * EditText and Spinner that getTouchables finds in the crop section. Nothing changes when the
     * crop section is absent from the layout.
     */
    private void disableallcontrols() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.cropsection);
        if (linearLayout != null) {
            EditText edittxt = (EditText) findViewById(R.id.startdate);
            if (edittxt != null) {
                edittxt.setEnabled(false);
                edittxt.setFocusable(false);
                edittxt.setFocusableInTouchMode(false);
            }
            LinearLayout enddateLayout = (LinearLayout) findViewById(R.id.id_enddate);
            if (enddateLayout != null) {
                enddateLayout.setVisibility(View.VISIBLE);
                edittxt = (EditText) findViewById(R.id.enddate);
                if (edittxt != null) {
                    Calendar cal = lib.longtodate(seasrec.getEnddate());
                    edittxt.setText(lib.calenderdatetostring(cal));
                }
            }

            for (View v : linearLayout.getTouchables()) {
                if (v instanceof EditText) {
                    EditText editText = (EditText) v;
                    editText.setEnabled(false);
                    editText.setFocusable(false);
                    editText.setFocusableInTouchMode(false);
                } else if (v instanceof Spinner) {
                    Spinner spin = (Spinner) v;
                    spin.setEnabled(false);
                    spin.setFocusable(false);
                    spin.setFocusableInTouchMode(false);
                }
            }
        }
    }

    /**
     * show true puts the new-crop button in place of the crop form and the start-date section;
     * false does the reverse.
     */
    private void shownewcropbuttons(boolean show){
        Button _b = (Button) findViewById(R.id.newcrop);
        if( _b != null) {
            int i = show ? View.VISIBLE : View.GONE;
            _b.setVisibility(i);
        }
        LinearLayout _l =(LinearLayout) findViewById(R.id.cropsection);
        if( _l != null) {
            int i = show ? View.GONE : View.VISIBLE;
            _l.setVisibility(i);
        }
        _l =(LinearLayout) findViewById(R.id.startdatesection);
        if( _l != null) {
            int i = show ? View.GONE : View.VISIBLE;
            _l.setVisibility(i);
        }
    }

    private void createfragments() {
        // The form is saved first so the list receives the current start date in its arguments. If
        // a field fails to parse, the alert appears and the list still opens with the values
        // seasrec already held.
        savetosql(false);
        protseslistfragment = new protseslistFragment();
        Bundle b = new Bundle();
        b.putLong("seasons_id", seasrec.get_id());
        // The start date is passed as the stored long value that savetosql has just written into
        // seasrec.
        b.putLong("startdate", seasrec.getStartdate());
        b.putBoolean("isreadonly", isreadonly);
        b.putLong("targetprotses_id", targetprotses_id);
        protseslistfragment.setArguments(b);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The tag protsslist is what cropbtn and closeprotses look up later.
        fragmentTransaction.replace(R.id.content_protses, protseslistfragment, "protsslist");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
        Globals g = (Globals) getApplication();
        g.addscreenclick("Protses_List");
        if( toolbar != null) {
            toolbar.setTitle(seasrec.getName());
            toolbar.setSubtitle(iot_name);
        }
    }

    /**
     * Removes the single-protses fragment and shows the list fragment's protseslista layout again.
     * It then calls setcurrentprotses on the list and hands screen orientation back to the sensor.
     */
    public void closeprotses(){
        FragmentManager fragmentManager = getFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag("oneprotses");
        if (f instanceof protsesFragment) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(f);
            fragmentTransaction.commit();
        }
        f = fragmentManager.findFragmentByTag("protsslist");
        if (f instanceof protseslistFragment) {
            // getView() is called on the fragment found by tag, so its view must already exist
            // when closeprotses runs.
            LinearLayout linearLayout = (LinearLayout) f.getView().findViewById(R.id.protseslista);
            linearLayout.setVisibility(View.VISIBLE);
            ((protseslistFragment) f).setcurrentprotses();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Reloads the list built by createfragments. In landscape, cropbtn is kept hidden after the
     * refresh.
     */
    public void updateprotseslist(){
        if(protseslistfragment instanceof  protseslistFragment){
            ((protseslistFragment) protseslistfragment).initDataset(null);
            if( islandscape == true && cropbtn != null) cropbtn.setVisibility(View.INVISIBLE);
        }
    }
    public void setnew_id(long id) {
        // Stores the given id in seasrec and shows the crop form in place of the new-crop button.
        seasrec.set_id(id);
        shownewcropbuttons(false);
    }

    public void protsrecinserted(long id) {
        // Forwards the id to the fragment tagged oneprotses; nothing happens when that fragment is
        // not shown.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("oneprotses");
        if (fragment instanceof protsesFragment) {
            ((protsesFragment) fragment).protsrecinserted(id);
        }
    }

    //This is result of choose or take a picture intent
    @Override
    public void getpicturefile(String s, String fn){
        // Passes both strings on to the fragment tagged oneprotses, and does nothing when it is
        // not shown.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("oneprotses");
        if (fragment instanceof protsesFragment) {
            ((protsesFragment) fragment).getpicturefile(s, fn);
        }
    }

    public void finishme(){finish();}
    private void  setscreenfields(){
        // The form fields are filled only when the season has a start date. The expired box is
        // synced in every case.
        if( seasrec.getStartdate() != 0) {
            EditText _et  = (EditText) findViewById(R.id.startdate);
            if( _et != null){
                Calendar cal = lib.longtodate(seasrec.getStartdate());
                _et.setText(lib.calenderdatetostring(cal));
            }
            _et  = (EditText) findViewById(R.id.cropname);
            if( _et != null) _et.setText(seasrec.getName());
            Spinner _s  = (Spinner) findViewById(R.id.type);
            if( _s != null){
                // A stored -1 means no value, so the spinner keeps its current selection. The
                // units spinner below follows the same rule.
                if(seasrec.getType() != -1) _s.setSelection(seasrec.getType());
            }
            _s  = (Spinner) findViewById(R.id.cropunits);
            if( _s != null){
                if(seasrec.getUnits() != -1) _s.setSelection(seasrec.getUnits());
            }
            setunittext();
            _et  = (EditText) findViewById(R.id.width);
            if( _et != null) _et.setText(String.valueOf(seasrec.getWidth()));
            _et  = (EditText) findViewById(R.id.length);
            if( _et != null) _et.setText(String.valueOf(seasrec.getLength()));
            _et  = (EditText) findViewById(R.id.diameter);
            if( _et != null) _et.setText(String.valueOf(seasrec.getDiameter()));
            _et  = (EditText) findViewById(R.id.volume);
            if( _et != null) _et.setText(String.valueOf(seasrec.getVolume()));
            _et  = (EditText) findViewById(R.id.ph);
            // pH and EC are held as text and written into the fields unchanged.
            if( _et != null) _et.setText(seasrec.getPh());
            _et  = (EditText) findViewById(R.id.ec);
            if( _et != null) _et.setText(seasrec.getEc());

            _et  = (EditText) findViewById(R.id.blabla);
            if( _et != null) _et.setText(seasrec.getBlabla());
        }
        CheckBox _cb  = (CheckBox) findViewById(R.id.expired);
        if( _cb != null){
            // The box is ticked only for the value 1.
            _cb.setChecked(seasrec.getExpired() == 1? true: false);
        }
    }
    private void setunittext(){
        // Units 0 selects one set of label strings for width, length, diameter and volume; any
        // other value selects the other set.
        if( seasrec.getUnits() == 0) {
            TextView _tv = (TextView) findViewById(R.id.id_width);
            if (_tv != null) _tv.setText(getResources().getString(R.string.IDS_ΙΝΜΜ));
            _tv = (TextView) findViewById(R.id.id_length);
            if (_tv != null) _tv.setText(getResources().getString(R.string.IDS_ΙΝΜΜ));
            _tv = (TextView) findViewById(R.id.id_diameter);
            if (_tv != null) _tv.setText(getResources().getString(R.string.IDS_ΙΝΜΜ));
            _tv = (TextView) findViewById(R.id.id_volume);
            if (_tv != null) _tv.setText(getResources().getString(R.string.IDS_ΙΝLITER));
        }
        else {
            TextView _tv = (TextView) findViewById(R.id.id_width);
            if (_tv != null) _tv.setText(getResources().getString(R.string.IDS_ΙΝINCH));
            _tv = (TextView) findViewById(R.id.id_length);
            if (_tv != null) _tv.setText(getResources().getString(R.string.IDS_ΙΝINCH));
            _tv = (TextView) findViewById(R.id.id_diameter);
            if (_tv != null) _tv.setText(getResources().getString(R.string.IDS_ΙΝINCH));
            _tv = (TextView) findViewById(R.id.id_volume);
            if (_tv != null) _tv.setText(getResources().getString(R.string.IDS_ΙΝGALON));

        }

    }
    /**
     * Empty numeric fields keep the previous values in seasrec. Integer.parseInt and
     * Float.parseFloat throw NumberFormatException on non-numeric text, which savetosql reports.
     * Type 0 reads width and length, any other type reads only diameter.
     */
    private void getscreenfields(){
        EditText _et = (EditText) findViewById(R.id.startdate);
        if( _et != null) {
            if( ! _et.getText().toString().isEmpty() && ! _et.getText().toString().isEmpty()) {
                Calendar cal = lib.stringtocalenderdate(_et.getText().toString());
                seasrec.setStartdate(lib.datetolong(cal));
            }
        }
        _et  = (EditText) findViewById(R.id.cropname);
        if( _et != null) seasrec.setName(_et.getText().toString());

        Spinner _s  = (Spinner) findViewById(R.id.type);
        if( _s != null) seasrec.setType((byte)_s.getSelectedItemPosition());

        if( seasrec.getType() == 0){
            _et =(EditText) findViewById(R.id.width);
            if( _et != null && !_et.getText().toString().isEmpty()) seasrec.setWidth(Integer.parseInt(_et.getText().toString()));
            _et =(EditText) findViewById(R.id.length);
            if( _et != null && !_et.getText().toString().isEmpty()) seasrec.setLength(Integer.parseInt(_et.getText().toString()));
        }
        else {
            _et =(EditText) findViewById(R.id.diameter);
            if( _et != null && !_et.getText().toString().isEmpty()) seasrec.setDiameter(Integer.parseInt(_et.getText().toString()));
        }
        _et  = (EditText) findViewById(R.id.ph);
        if( _et != null) seasrec.setPh(_et.getText().toString());
        _et  = (EditText) findViewById(R.id.ec);
        if( _et != null) seasrec.setEc(_et.getText().toString());
        _et =(EditText) findViewById(R.id.volume);
        // Volume is parsed as a float, unlike the integer dimensions above, so it may hold a
        // fraction.
        if( _et != null && !_et.getText().toString().isEmpty()) seasrec.setVolume(Float.parseFloat(_et.getText().toString()));

        _et  = (EditText) findViewById(R.id.blabla);
        if( _et != null) seasrec.setBlabla(_et.getText().toString());

        _s  = (Spinner) findViewById(R.id.cropunits);
        if( _s != null) seasrec.setUnits((byte)_s.getSelectedItemPosition());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the single-protses and picture fragments are stored, under the keys that
        // onRestoreInstanceState reads. The ids let onCreate rebuild the season without the launch
        // intent.
        super.onSaveInstanceState(outState);
        FragmentManager fragmentManager = getFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag("oneprotses");
        if (f instanceof protsesFragment) {
            getFragmentManager().putFragment(outState, "potsfragment", f);
        }
        f = fragmentManager.findFragmentByTag("pictures");
        if (f instanceof pictureFragment) {
            getFragmentManager().putFragment(outState, "picfragment", f);
        }
        outState.putString("clientid", clientid);
        outState.putString("iot_name", iot_name);
        outState.putLong("seasons_id", seasons_id);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Both stored fragments are removed on restore, so after recreation the screen returns
        // without an open protses or picture view.
        Fragment  f = getFragmentManager().getFragment(savedInstanceState, "picfragment");
        if( f != null){
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(f);
            fragmentTransaction.commit();
        }
        f = getFragmentManager().getFragment(savedInstanceState, "potsfragment");
        if( f != null){
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(f);
            fragmentTransaction.commit();
        }
    }

//Menu stuff
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_crops, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                goback(false);
                return true;
            // The help page depends on whether a single protses is open. The language part of the
            // address comes from a string resource.
            case R.id.action_help:
                Intent intent = new Intent( this, webviewActivity.class);
                FragmentManager fragmentManager = getFragmentManager();
                Fragment f = fragmentManager.findFragmentByTag("oneprotses");
                String s;
                if (f instanceof protsesFragment) {
                    s = "/hydro_cropweek.aspx?app=";
                }
                else
                    s = "/hydro_crops.aspx?app=";
                intent.putExtra("surl", "http://www.hydroapp.example/" + getResources().getString(R.string.HTTP_LANG) + s + "0");
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

//Overrides to handle back button press

    @Override
    public void onBackPressed() {
        goback(true);
    }
    /**
     * fromback is true for the back key and false for Up.
     */
    private void goback(boolean fromback){
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("oneprotses");
        if (fragment instanceof protsesFragment) {
            SharedPreferences settings = getSharedPreferences("appPrefs", MODE_PRIVATE);
            boolean skipSavedValue = settings.getBoolean("cancelbehavior", false);
            // With the cancelbehavior preference on, back discards the open protses, shows a toast
            // and closes it. Up, or back with the preference off, asks the fragment to save
            // instead.
            if( skipSavedValue == true  && fromback == true){
                Toast toast = Toast.makeText(this, getResources().getString(R.string.IDS_CANCELSAVE), Toast.LENGTH_SHORT);
                toast.show();
                closeprotses();
            }else
                ((protsesFragment)fragment).savedata();
        }else {
            // When the screen was opened from a notification, leaving restarts MainActivity in a
            // cleared task without saving. Otherwise savetosql(true) saves and asks for the screen
            // to close.
            if( targetprotses_id > 0) {
                finish();
                Intent intent = new Intent( this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
            else savetosql(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * cancel(true) stops onPostExecute from running, so a cancelled update never calls finishme;
     * iamreadingserver is cleared here instead. Nulling the fields lets a later call create fresh
     * tasks.
     */
    @Override
    public void onStop() {
        super.onStop();
        if( task_getcropfromserverWSCall != null && task_getcropfromserverWSCall.getStatus() == AsyncTask.Status.RUNNING) {
            task_getcropfromserverWSCall.cancel(true);
            task_getcropfromserverWSCall = null;
            Globals.getInstance().iamreadingserver = false;
        }
        if( task_cropupdateWSCall != null && task_cropupdateWSCall.getStatus() == AsyncTask.Status.RUNNING) {
            task_cropupdateWSCall.cancel(true);
            task_cropupdateWSCall = null;
            Globals.getInstance().iamreadingserver = false;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void savetosql(boolean finishactivity){
        // While the new-crop button is visible, the crop form is hidden and there is nothing to
        // read, so the screen closes without saving.
        Button _b = (Button) findViewById(R.id.newcrop);
        if( _b != null) {
            if (_b.getVisibility() == View.VISIBLE) {
                finish();
                return;
            }
        }

        try {
            getscreenfields();
        } catch (NumberFormatException e) {
            // Nothing is saved and the screen stays open.
            lib.alert(getResources().getString(R.string.IDS_NOTANUMBER));
            return;
        }
        getappedition appedition = new getappedition(this);
        // With getSqluse() 2 the local save is told not to close the screen; closing is left to
        // cropupdateWSCall's onPostExecute. For example, finishactivity true with getSqluse() 2
        // passes false to season_correct and true to the web-service task.
        boolean bfinish = appedition.getSqluse() == 2 ? false : finishactivity;
        SQLsps sqlsps = new SQLsps(this);
        sqlsps.new season_correct().execute(seasrec, bfinish);

        if(appedition.getSqluse() == 2) {
            task_cropupdateWSCall = new cropupdateWSCall();
            task_cropupdateWSCall.execute(seasrec, finishactivity);
        }
    }

    /**
     * Handle results from the other activities
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 110: {
                if(data != null) {
                    String test = data.getStringExtra("retvalue");
                    if (test != null) {
                        // A retvalue of 1 confirms the end, and the end date becomes the current
                        // time. Any other value leaves the season open and unticks the box.
                        int i = Integer.parseInt(test);
                        if (i == 1) {
                            seasrec.setExpired((byte) 1);
                            seasrec.setEnddate(lib.datetolong(Calendar.getInstance()));
                        } else {
                            seasrec.setExpired((byte) 0);
                            CheckBox _cb = (CheckBox) findViewById(R.id.expired);
                            if (_cb != null) {
                                _cb.setChecked(false);
                            }
                        }
                    }
                }
                break;
            }
            case 111: {
                // Follows a refused reopen and ticks again the box the user just cleared.
                CheckBox _cb  = (CheckBox) findViewById(R.id.expired);
                if( _cb != null){
                    _cb.setChecked(true);
                }
                break;
            }
            case 104:{
                // A successful result refreshes the list built by createfragments.
                if(resultCode == Activity.RESULT_OK ){
                    if(protseslistfragment instanceof  protseslistFragment){
                        ((protseslistFragment) protseslistfragment).initDataset(null);
                    }
                }
            }
        }
    }
    /**
     * Takes the SEASREC and a Boolean finish flag as its arguments. The flag is kept in a field so
     * that onPostExecute can act on it.
     */
    private class cropupdateWSCall extends AsyncTask<Object, Void, Void> {
        private String responseJSON;
        private boolean finishactivity;

        @Override
        protected void onPreExecute() { //Before doinbackground runs in UI Thread
            Globals.getInstance().iamreadingserver = true;
        }

        @Override
        protected Void doInBackground(Object... arg0) {
            SEASREC seasrec = (SEASREC) arg0[0];
            finishactivity = (Boolean) arg0[1];
            String methodName = "cropupdate";
            // The parameter names and the enparms slots below are matched by position, 13 of each.
            String[] parms = new String[] {"serverseasons_id", "sstartdate", "senddate", "name", "stype" ,"swidth", "slength",
                    "sdiameter", "svolume", "ph", "ec", "sunits", "sexpired"};
            String alert = getResources().getString(R.string.ERR_OUTOFMEMORY);
            String[] enparms = new String[13];
                try {
                    Calendar cal = lib.longtodate(seasrec.getStartdate());
                    // Dates are sent as the year followed by a two-digit month and day.
                    // Calendar.MONTH is zero-based, so month index 2 is written as 03.
                    String s = String.format("%d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
                    enparms[0] = bizobject.Encryptandroid(String.valueOf(seasrec.getServerseasons_id()), alert);
                    enparms[1] = bizobject.Encryptandroid(s, alert);
                    cal = lib.longtodate(seasrec.getEnddate());
                    s = String.format("%d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
                    enparms[2] = bizobject.Encryptandroid(s, alert);
                    enparms[3] = bizobject.Encryptandroid(seasrec.getName(), alert);
                    enparms[4] = bizobject.Encryptandroid(String.valueOf(seasrec.getType()), alert);
                    enparms[5] = bizobject.Encryptandroid(String.valueOf(seasrec.getWidth()), alert);
                    enparms[6] = bizobject.Encryptandroid(String.valueOf(seasrec.getLength()), alert);
                    enparms[7] = bizobject.Encryptandroid(String.valueOf(seasrec.getDiameter()), alert);
                    enparms[8] = bizobject.Encryptandroid(String.valueOf(seasrec.getVolume()), alert);
                    enparms[9] = bizobject.Encryptandroid(seasrec.getPh(), alert);
                    enparms[10] = bizobject.Encryptandroid(seasrec.getEc(), alert);
                    enparms[11] = bizobject.Encryptandroid(String.valueOf(seasrec.getUnits()), alert);
                    enparms[12] = bizobject.Encryptandroid(String.valueOf(seasrec.getExpired()), alert);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            library lib = new library(cropsActivity.this);
            responseJSON = lib.invokeJSONWS(parms, enparms, methodName);
            return null;
        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }
        @Override
        protected void onPostExecute(Void f) {
            Globals.getInstance().iamreadingserver = false;
            // A null response keeps the screen open even when finishing was requested.
            if( responseJSON == null) {
                Toast toast = Toast.makeText(cropsActivity.this , getResources().getString(R.string.IDS_SERVICEERROR), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            try {
                // The reply only has to parse as an integer; its value is not used. A parse
                // failure shows a message but still lets the screen close.
                gson.fromJson(responseJSON, Integer.class).intValue();

            }catch (Exception e){
                Toast toast = Toast.makeText(cropsActivity.this, getResources().getString(R.string.ERR_GETTINGSERVERDATA), Toast.LENGTH_LONG);
                toast.show();
            }
            if( finishactivity == true) finishme();
        }
    }
    /**
     * Fetches the client's current crop from the server and shows the progress bar meanwhile.
     */
    private class getcropfromserverWSCall extends AsyncTask<String, Void, Void> {
        private String responseJSON;
        @Override
        protected void onPreExecute() { //Before doinbackground runs in UI Thread
            pg.setVisibility(View.VISIBLE);
            pg.bringToFront();
            Globals.getInstance().iamreadingserver = true;
        }
        @Override
        protected Void doInBackground(String... arg0) {
            String methodName = "getcurrentcrop";
            String[] parms = new String[] {"clientid", "sname"};
            String alert = getResources().getString(R.string.ERR_OUTOFMEMORY);
            String[] enparms = new String[2];
            try {
                enparms[0] = bizobject.Encryptandroid(clientid, alert);
                enparms[1] = bizobject.Encryptandroid("3490", alert);
            } catch (Exception e) {
                e.printStackTrace();
            }

            library lib = new library(cropsActivity.this);
            responseJSON = lib.invokeJSONWS(parms, enparms, methodName);
            return null;
        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }
        @Override
        protected void onPostExecute(Void f) {
            // seasrec is replaced before parsing, so on an error the form is filled from a freshly
            // constructed record.
            seasrec = new SEASREC(cropsActivity.this);
            library lib = new library(cropsActivity.this);
            Globals.getInstance().iamreadingserver = false;
            pg.setVisibility(View.GONE);
            boolean errexist = false;
            if( responseJSON == null) {
                lib.alert(getResources().getString(R.string.IDS_SERVICEERROR));
                errexist = true;
            }
            else {
                try {
                    seasrec = gson.fromJson(responseJSON, SEASREC.class);
                    SQLsps sqlsps = new SQLsps(cropsActivity.this);
                    // A reply whose server id is nonzero and already stored locally is not
                    // inserted again; the local active season is reopened instead. Any other reply
                    // is stored as a new open season for this client, with empty notes.
                    if( seasrec.getServerseasons_id() != 0 && (seasrec.getServerseasons_id() == 0 || sqlsps.season_serveridexists(seasrec.getServerseasons_id()))){
                        seasrec = sqlsps.season_getactive(clientid, false);
                        seasrec.setExpired((byte)0);
                    }else {
                        seasrec.setClientid(clientid);
                        seasrec.setExpired((byte)0);
                        seasrec.setBlabla("");
                        sqlsps = new SQLsps(cropsActivity.this);
                        sqlsps.new season_insert().execute(seasrec);
                    }
                }catch (Exception e){
                    lib.alert(getResources().getString(R.string.ERR_GETTINGSERVERDATA));
                    errexist = true;
                }
                catch (OutOfMemoryError e) {
                    lib.alert(getResources().getString(R.string.ERR_OUTOFMEMORY));
                    errexist = true;
                }
            }
            // On error, the new-crop button comes back so the user can try again; on success, the
            // form replaces it.
            if( errexist == true) shownewcropbuttons(true);
            else shownewcropbuttons(false);
            setscreenfields();
        }
    }
}
