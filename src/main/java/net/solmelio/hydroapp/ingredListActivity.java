/*
 * Shows the stored ingredients in a list and opens ingredientsActivity to edit one or create a new
 * one. The list is reloaded from SQLsps in updatelist on every onStart, so changes made in the
 * editor appear when the user returns here. onActivityResult only passes to the superclass.
 * ingredAdapter draws each row as the ingredient name plus a units/container-units label looked up
 * in two string arrays. A help menu entry opens a language-specific page in webviewActivity.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class ingredListActivity extends AppCompatActivity {
    /**
     * Replaced with a fresh list on each updatelist call; the adapter keeps a reference to the
     * same list.
     */
    private ArrayList<INGREDLISTPROPS> list = new ArrayList<>();
    private ListView listview;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingredlist);

        listview = (ListView) findViewById(R.id.listview);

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

        Button addnew = (Button) findViewById(R.id.addnew);
        if ( addnew != null ) {
            addnew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(ingredListActivity.this, ingredientsActivity.class);
                    // An id of -1 asks the editor for a blank record, because ingredientsActivity
                    // loads from the database only for ids above 0.
                    intent.putExtra("ingredient_id", (long) -1);
                    // Request code 102 is not inspected on return; the list refresh comes from
                    // onStart.
                    startActivityForResult(intent, 102);
                }
            });
        }

        // define the click handler
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item at the clicked position is the INGREDLISTPROPS row, whose id
                // tells the editor which record to load.
                INGREDLISTPROPS irp = (INGREDLISTPROPS) parent.getItemAtPosition(position);
                final Intent intent = new Intent(ingredListActivity.this, ingredientsActivity.class);
                intent.putExtra("ingredient_id", irp.get_id() );
                startActivityForResult(intent, 102);
             }
        });

        // The screen visit is counted only on first creation, not on recreation with saved state.
        if ( savedInstanceState == null ) {
            Globals globalvars = ((Globals)this.getApplication());
            globalvars.addscreenclick("NutrientsList");
        }

    }

    /**
     * Replaces the adapter with a fresh read from the database. A null result (no ingredients)
     * shows an empty list.
     */
    public void updatelist() {
        SQLsps sps = new SQLsps(this, null);
        list = sps.ingredient_getrecs(true);
        if ( list == null ) list = new ArrayList<>();
        ingredAdapter adapter = new ingredAdapter(this, R.layout.ingredlist_item_row, list);
        listview.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ingredlist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

             case R.id.action_help:
                Intent intent = new Intent(this, webviewActivity.class);
                 // The page language comes from the HTTP_LANG string resource, so each translation
                 // can point to its own page.
                 String surl = "http://www.nutrientguide.example/" + getResources().getString(R.string.HTTP_LANG)
                         + "/hydro_nutrients.aspx?app=0";
                 intent.putExtra( "surl",  surl );
                startActivity(intent);
               return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // Always call the superclass so it can save the view hierarchy state
    }

    @Override
    public void onBackPressed() {
    finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading here rather than in onCreate picks up inserts, edits and deletes made in
        // ingredientsActivity.
        updatelist();
     }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int returnCode, Intent data) {
        super.onActivityResult(requestCode, returnCode, data);
    }

    /**
     * Row adapter that keeps its own reference to the list to read each position; the context must
     * be an Activity because getView casts it to get the layout inflater.
     */
    class ingredAdapter extends ArrayAdapter<INGREDLISTPROPS> {
        Context context;
        int layoutResourceId;
        ArrayList<INGREDLISTPROPS> data = null;

        public ingredAdapter(Context context, int layoutResourceId, ArrayList<INGREDLISTPROPS> list) {
            super(context, layoutResourceId, list);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            Lineholder holder = null;

            // New rows are inflated once and their TextViews cached in the row's tag; recycled
            // rows reuse the cached holder instead of searching the view tree again.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new Lineholder();
                holder.name = (TextView) row.findViewById(R.id.name);
                holder.units = (TextView) row.findViewById(R.id.units );
                row.setTag(holder);
            } else {
                holder = (Lineholder) row.getTag();
            }

            if (holder != null) {
                INGREDLISTPROPS cur = data.get(position);
                holder.name.setText(cur.getName());
                // getUnits and getContunits are used as indices into the units and contunits
                // arrays, so both must lie within those arrays' ranges. Example: 0 and 1 give the
                // first units entry, a slash, then the second contunits entry.
                String combunits =context.getResources().getStringArray(R.array.units)[cur.getUnits()] + "/";
                combunits += context.getResources().getStringArray(R.array.contunits)[ cur.getContunits() ];
                holder.units.setText( combunits);
             }
            return row;
        }
        /**
         * Holds one row's TextViews so a recycled row can be filled without repeated findViewById
         * calls.
         */
        class Lineholder {
            TextView name;
            TextView units;
        }
    }


}
