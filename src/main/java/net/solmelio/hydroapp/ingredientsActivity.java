/*
 * Edits one ingredient record, moving values between an in-memory INGREDREC and the form fields.
 * On first creation the id comes from the intent: a positive id loads the record through SQLsps,
 * and any other id starts a blank record. On recreation, both id and record come back from the
 * saved bundle. onSaveInstanceState copies the form into the record first, so unsaved edits
 * survive. setscreenfields fills the form at each onStart, and getscreenfields reads it back
 * before saving or saving state. savetosql inserts or corrects depending on the id shown in
 * id_ingredcode; deletion first goes through a DialogActivity confirmation answered in
 * onActivityResult.
 */
package net.solmelio.hydroapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ingredientsActivity extends AppCompatActivity {
    /**
     * Can become null when loading by id returns null; onStart, saving, the menu and back handling
     * all check for that before using it.
     */
    private INGREDREC ingredrec = new INGREDREC();

    /**
     * Set from the intent or bundle, then overwritten from the record in onCreate and from the
     * code view in savetosql; a value of 0 or less hides the delete menu item.
     */
    private long ingredient_id;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingredient);

        // Restoring takes both values from the bundle and skips the database read and the visit
        // count.
        if (savedInstanceState != null ) {
            ingredient_id = savedInstanceState.getLong("ingredient_id");
            ingredrec = savedInstanceState.getParcelable("ingredrec");
        }
        else {

            final Intent intent = getIntent();
            ingredient_id = intent.getLongExtra("ingredient_id", 0);

            // The default 0 and the list screen's -1 both lead to a blank record.
            if ( ingredient_id > 0 ) {
                SQLsps sps = new SQLsps(this, null);
                ingredrec = sps.ingredient_getrecord(ingredient_id);
            }
            else
                ingredrec = new INGREDREC();

            Globals globalvars = ((Globals)this.getApplication());
            globalvars.addscreenclick("Nutrient");
         }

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

        getappedition gi = new getappedition(this);
        final View rootv = this.getWindow().findViewById(android.R.id.content);
        gi.displayad(rootv, this.getResources().getString(R.string.banner_ad_fertlistact));

        TextView tv = (TextView) findViewById(R.id.id_ingredcode);
        // With no record, the screen only shows a not-found alert and the new-record button is not
        // wired.
        if ( ingredrec != null) {
            // get for modify or add
            ingredient_id = ingredrec.get_id();
            // The id is shown in id_ingredcode because savetosql later parses it back from that
            // view to choose between insert and correct.
            tv.setText(String.valueOf(ingredient_id));

            Button addnew = (Button) findViewById(R.id.newcrop);
            if ( addnew != null ) {
                addnew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // add a new record and show its section
                        ingredrec = new INGREDREC();
                        // SQLsps is given the code view along with the new blank record it
                        // inserts.
                        TextView tv = (TextView) findViewById(R.id.id_ingredcode);
                        SQLsps sps = new SQLsps(ingredientsActivity.this, tv);
                        sps.ingredient_insert(ingredrec);

                        // The record section is made visible only after the new record has been
                        // inserted.
                        LinearLayout mainpanel = (LinearLayout) findViewById(R.id.cropsection);
                        mainpanel.setVisibility(View.VISIBLE);
                    }
                });
            }

        }
        else {
            new library(this).alert(getResources().getString(R.string.IDS_NOTFOUND));
         }
    }

    /**
     * Copies the record into the form. A units or contunits value of -1 leaves the spinner at its
     * current selection, and showinpage is checked only when it equals 1.
     */
    private void setscreenfields() {
        EditText et = (EditText) findViewById(R.id.name);
        if ( et != null )
            et.setText(ingredrec.getName());

        et = (EditText) findViewById(R.id.blabla);
        if ( et != null )
            et.setText(ingredrec.getBlabla());

        // setting up the spinner
        Spinner spinner = (Spinner) findViewById(R.id.units);
        if ( spinner != null )
            if ( ingredrec.getUnits() != -1 )
                spinner.setSelection(ingredrec.getUnits());

        // setting up the spinner
        spinner = (Spinner) findViewById(R.id.contunits);
        if ( spinner != null)
            if ( ingredrec.getContunits() != -1 )
                spinner.setSelection(ingredrec.getContunits());


        CheckBox cb = (CheckBox) findViewById(R.id.showinpage);
        cb.setChecked( ingredrec.getShowinpage() == 1 );
    }

    /**
     * Reads the form back into the record. Spinner positions are narrowed to bytes, and the
     * checkbox becomes 1 or 0; fields whose views are missing keep their old values.
     */
    private void getscreenfields() {
        EditText et = (EditText) findViewById(R.id.name);
        if ( et != null ) {
            ingredrec.setName(et.getText().toString());
        }

        et = (EditText) findViewById(R.id.blabla);
        if ( et != null )
             ingredrec.setBlabla( et.getText().toString() );

        // setting up the spinner
        Spinner spinner = (Spinner) findViewById(R.id.units);
        if ( spinner != null )
            ingredrec.setUnits( (byte) spinner.getSelectedItemPosition() );

        // setting up the spinner
        spinner = (Spinner) findViewById(R.id.contunits);
        if ( spinner != null)
            ingredrec.setContunits((byte) spinner.getSelectedItemPosition());

        CheckBox cb = (CheckBox) findViewById(R.id.showinpage);
        if ( cb != null ) {
            if (cb.isChecked())
                ingredrec.setShowinpage( (byte) 1);
            else
                ingredrec.setShowinpage( (byte) 0);
        }
    }

    /**
     * Sets RESULT_OK when updated, otherwise RESULT_CANCELED, with an empty intent in both cases,
     * then closes the screen.
     */
    public void finishme(boolean updated) {
        final Intent intent = new Intent();
        if (updated) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ingredient, menu);
        // Records without a positive id cannot be deleted, so the delete item is hidden for them.
        if ( ingredient_id <= 0 ) {
            MenuItem item = menu.findItem(R.id.action_delete);
            if ( item != null )
                item.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up saves with stay set to true; with an empty name, savetosql closes the screen
                // as cancelled instead.
                if ( ingredrec != null )
                    savetosql(true);
                return true;

            case R.id.action_delete: {
                // Asks for confirmation in DialogActivity, passing string and icon resource ids;
                // the answer comes back under request code 101.
                final Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("dlgtitle", R.string.IDS_DELETETITLE);
                intent.putExtra("dlgtext", R.string.IDS_CONFIRMINGREDDELETE);
                intent.putExtra("dlgtype", 1);
                intent.putExtra("icon", android.R.drawable.ic_delete);
                startActivityForResult(intent, 101);
                return true;
            }

            case R.id.action_save:
                // Save passes stay as false to savetosql.
                if ( ingredrec != null )
                    savetosql(false);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == 101) {
            // Make sure the request was successful, if so get the result and delete
            String dlgresult = data.getStringExtra("retvalue");
            // Only a retvalue of "1" deletes, and the value must be a numeric string. The delete
            // runs as a task on the current record's id; with no record loaded nothing is deleted.
            if ((dlgresult != null) && (Integer.parseInt(dlgresult) == 1) && ingredrec != null) {
                SQLsps sps = new SQLsps(this, null);
                // The delete is started with execute on an SQLsps inner class, using the loaded
                // record's id.
                sps.new ingredient_delete().execute(this.ingredrec.get_id());

            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The id is saved even when no record is loaded.
        savedInstanceState.putLong("ingredient_id", this.ingredient_id);
        if ( ingredrec != null ) {
            // The form is copied into the record first, so edits not yet written to the database
            // are restored with it.
            getscreenfields();
            savedInstanceState.putParcelable("ingredrec", ingredrec);
        }
        else {
            // A missing record is saved as a blank one, so a restored activity always has a record
            // to show.
            ingredrec = new INGREDREC();
            savedInstanceState.putParcelable("ingredrec", ingredrec);
        }
    }

   @Override
    public void onBackPressed() {
        // With no record, back does nothing. If the cancelbehavior preference is set, back shows a
        // toast and closes as cancelled; otherwise it saves with stay set to true.
        if ( ingredrec != null ) {
            SharedPreferences sharedPref = getSharedPreferences("appPrefs", MODE_PRIVATE);
            boolean cancelbehavior= false;
            if (sharedPref.contains("cancelbehavior"))
                cancelbehavior = sharedPref.getBoolean("cancelbehavior", false);
            if (cancelbehavior) {
                Toast.makeText(this, getResources().getString(R.string.IDS_CANCELSAVE), Toast.LENGTH_SHORT).show();
                finishme(false);
            } else
                savetosql(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The form is refilled from the record at every start, including after restore, when the
        // record already holds the saved edits.
        if ( ingredrec != null )
            setscreenfields();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the form, then saves it. An empty name closes the screen as cancelled without writing
     * anything. Otherwise the id shown in the code view decides: 0 or less inserts, sets RESULT_OK
     * and finishes; a positive id such as 12 calls ingredient_correct with the stay flag.
     */
    private void savetosql( boolean stay ) {
        getscreenfields();
        if ( ingredrec.getName().isEmpty() )
            finishme(false);
        else {
            TextView tv = (TextView) findViewById(R.id.id_ingredcode);
            // The code view must hold numeric text for Long.parseLong; onCreate fills it from the
            // record id.
            this.ingredient_id = Long.parseLong(tv.getText().toString());
            // The view is reset to "0" before it is handed to SQLsps below.
            tv.setText("0");
            SQLsps sps = new SQLsps(this, tv);
            final Intent intent = new Intent();

            if (this.ingredient_id <= 0) {
                sps.ingredient_insert(this.ingredrec);
                setResult(RESULT_OK, intent);
                finish();
            } else
                sps.ingredient_correct(this.ingredrec, stay);
         }
    }

}
