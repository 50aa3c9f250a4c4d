/*
 * Lets the user pick a desired harvest date and a number of weeks, then counts that many weeks
 * back to a start date, shows it on a calendar view and colors a result panel by whether that date
 * has already passed. Tapping the date field opens a date picker seeded from the field's text. The
 * picker's callback writes the chosen date back through the library formatter and runs
 * calulatestart. The caldate field is shared between the tap handler and that callback. The
 * spinner listener is attached in a posted runnable after the spinner is set to position 0, and
 * each selection change reruns the same calculation.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

public class harvestActivity extends AppCompatActivity {
    /**
     * Created in the constructor with this activity as context, so it exists before onCreate; used
     * for the date hint and for every string/Calendar/long conversion.
     */
    private library lib;
    private Toolbar toolbar;
    private EditText blossomdate;
    /**
     * Replaced on every tap of the date field, then changed in place by the picker callback, which
     * formats it back into the field.
     */
    private Calendar caldate;
    /**
     * Found once in onCreate; calulatestart calls setDate on it once a date is present, so the
     * layout must provide it.
     */
    private CalendarView calend;

    public harvestActivity() {
        lib = new library(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_harvest);

        // The screen visit is counted only on first creation, not when the activity is recreated
        // with saved state, for example after rotation.
        if (savedInstanceState == null ) {
            Globals globalvars = ((Globals)this.getApplication());
            globalvars.addscreenclick("Blossomcalc");
        }

        getappedition gi = new getappedition(this);
        final View rootv = this.getWindow().findViewById(android.R.id.content);
        gi.displayad(rootv, this.getResources().getString(R.string.banner_ad_devact));

        // Set a Toolbar to replace the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar actionBar = getSupportActionBar();

        // Enable the Up button
        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        calend = (CalendarView) findViewById(R.id.startdatecalend);
        // Only on API 19 and lower: the calendar's layout height is set to 500 pixels and the week
        // highlight and week numbers are turned off.
        if ( (calend != null ) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)) {
            ViewGroup.LayoutParams layp = calend.getLayoutParams();
            layp.height = 500;
            calend.setSelectedWeekBackgroundColor(Color.TRANSPARENT);
            calend.setSelectedDateVerticalBar(R.color.button_textcolor);
            calend.setShowWeekNumber(false);

        }

        blossomdate = (EditText) findViewById(R.id.blossomdate);
        if (blossomdate != null) {
            // The hint shows the library's date pattern, the same format the field text is later
            // parsed with.
            blossomdate.setHint(lib.getdatepattern());
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(blossomdate.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // With no input type the field cannot be typed into, so a date can only come from the
            // picker dialog.
            blossomdate.setInputType(InputType.TYPE_NULL);
            blossomdate.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // Only text of exactly 10 characters is parsed; empty or other-length text
                    // seeds the picker with today.
                    if ((blossomdate.getText() != null) && (blossomdate.getText().toString().length() == 10) )
                        caldate = new library(harvestActivity.this).stringtocalenderdate( blossomdate.getText().toString() );
                    else
                        caldate = Calendar.getInstance();

                            // Pass some values to the dialog that change based on user input.
                    int year  = caldate.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, as DatePickerDialog expects, so no adjustment
                    // is needed in either direction.
                    int month = caldate.get(Calendar.MONTH);
                    int day   = caldate.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog.OnDateSetListener datePickerListener
                            = new DatePickerDialog.OnDateSetListener() {
// when a date is set in the dialog, below method will be called.
                        @Override
                        public void onDateSet(DatePicker view, int selectedYear,
                                              int selectedMonth, int selectedDay) {

                            // caldate is updated in place, so updatevisitdate below reads the
                            // picked day.
                            caldate.set(Calendar.YEAR, selectedYear);
                            caldate.set(Calendar.MONTH, selectedMonth);
                            caldate.set(Calendar.DAY_OF_MONTH, selectedDay);

                            Calendar caltoday = Calendar.getInstance();
                            caltoday.add(Calendar.DATE,-1);


                            // Refreshes the field and the result from the new caldate.
                            updatevisitdate();

                        }
                    };

                    // Create the dialog
                    DatePickerDialog datePickerDialog = new DatePickerDialog(harvestActivity.this,
                            datePickerListener,
                            year, month,day  );

                    datePickerDialog.setTitle( R.string.IDS_DESIREDHARVEST);
                    datePickerDialog.show();
                }

                // Formats caldate back into the field before recalculating, because calulatestart
                // reads the date from the field text, not from caldate.
                private void updatevisitdate() {
                    blossomdate.setText(lib.calenderdatetostring(caldate));
                    calulatestart();
                }
            });
        }

        // listener for the spinner

        final Spinner spin = (Spinner) findViewById(R.id.weeksfromstart);
        if ( spin != null ) {

            // The selection is set before the listener exists.
            spin.setSelection( 0 );

            spin.post(new Runnable() {
                @Override
                public void run() {
                    // Each later selection reruns the start-date calculation with the new number
                    // of weeks.
                    spin.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                        // perform an action onItemSelected
                        public void onItemSelected(AdapterView<?> av, View v,
                                                   int position, long id) {
                            calulatestart();
                        }

                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Subtracts the selected number of weeks from the date in the field and shows the result.
     * Example: field Feb 10 and entry "8" gives 56 days back, Dec 16 of the previous year. With an
     * empty field nothing is changed.
     */
    private void calulatestart() {
        int numweeksfrom = 0 ;
        final Spinner spin = (Spinner) findViewById(R.id.weeksfromstart);
        if ( spin != null ) {
            // Each weeksfromstartbloss entry must be a numeric string listed in spinner order,
            // since the selected position indexes it and Integer.parseInt reads it.
            String[] entries = getResources().getStringArray(R.array.weeksfromstartbloss);
            numweeksfrom = Integer.parseInt( entries[ spin.getSelectedItemPosition() ] );
        }

        if ( ! blossomdate.getText().toString().isEmpty() ) {
            Calendar calround = lib.stringtocalenderdate(blossomdate.getText().toString());
            // Calendar.add carries across month and year boundaries, so large week counts roll
            // back into earlier years.
            calround.add(Calendar.DAY_OF_YEAR, -7*numweeksfrom);

            calend.setDate(lib.datetolong(calround));
            Calendar calnow = Calendar.getInstance();

            LinearLayout lyout = (LinearLayout) findViewById(R.id.resultpanel);
            if ( lyout != null ) {
                lyout.setVisibility(View.VISIBLE);
                // A start date before now, compared as lib.datetolong values, gets the message
                // color; today or later gets the primary color.
                if (lib.datetolong(calround) < lib.datetolong(calnow)) {
                    lyout.setBackgroundResource(R.color.messagecolor);
                }
                else {
                    lyout.setBackgroundResource(R.color.colorPrimary);
                }

            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy state
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button finishes this screen rather than navigating to a declared parent.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, without the superclass handling.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop()  {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
