/*
 * Shows a list of past seasons (SEASPROPS records) for one client, read from the local database
 * through SQLsps.season_getoldrecs, and opens cropsActivity for a tapped season. The client id and
 * device name come from the launching Intent on a fresh start, or from the saved state after
 * recreation, and onSaveInstanceState writes them back. updatelist rebuilds the adapter on every
 * onStart and after a request-102 result of RESULT_OK. When the query returns null, a single
 * placeholder row carrying the "nothing to show" text is listed instead.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class cropsoldListActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ArrayList<SEASPROPS> list = new ArrayList<SEASPROPS>();
    private String clientid;
    private String iot_name;
    private ListView listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropsoldlist);

        listview = (ListView) findViewById(R.id.listview);

        // A non-null bundle means the activity is being recreated, so the values come from the
        // saved state and the screen click is only counted on a fresh launch.
        if (savedInstanceState != null) {
            clientid = savedInstanceState.getString("clientid");
            iot_name = savedInstanceState.getString("iot_name");
        } else {
            Intent i = getIntent();
            clientid = i.getStringExtra("clientid");
            iot_name = i.getStringExtra("iot_name");
            ((Globals) this.getApplication()).addscreenclick("OldCrops");
        }

        // set up Action Bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; when present, it becomes the action bar and its
        // subtitle shows the device name.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setSubtitle(iot_name);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

            // Places the banner ad for this screen into the window's content view.
            getappedition ge = new getappedition(this);
            ge.displayad(getWindow().findViewById(android.R.id.content), getResources().getString(R.string.banner_ad_cropsoldlistact));

        listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SEASPROPS clickedobject = (SEASPROPS) parent.getItemAtPosition(position);
                // Rows whose id is 0 are ignored, so a row without a stored season never starts
                // cropsActivity.
                if (clickedobject.get_id() != 0) {
                    Intent i = new Intent(cropsoldListActivity.this, cropsActivity.class);
                    i.putExtra("clientid", clientid);
                    i.putExtra("seasons_id", clickedobject.get_id());
                    i.putExtra("iot_name", iot_name);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Builds a new SQLsps helper on each call and replaces both the list field and the adapter, so
     * a refresh always shows the current database contents.
     */
    public void updatelist() {
        SQLsps db_seas = new SQLsps(this, null);
        list = db_seas.season_getoldrecs(clientid);
        // A null result stands for no old seasons. A one-row list with only a name is shown so the
        // ListView is not blank.
        if (list == null) {
            //nothing in list
            list = new ArrayList<>();
            SEASPROPS sps = new SEASPROPS(this);
            sps.setName(getResources().getString(R.string.IDS_NOTHINTOSHOW));
            list.add(sps);
        }
        cropsoldAdapter adapter = new cropsoldAdapter(this, R.layout.cropsoldlist_item_row, list);
        listview.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("clientid", clientid);
        savedInstanceState.putString("iot_name", iot_name);
    }

    /**
     * Back simply closes the screen, the same as the home button, with no result set.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start means changes made in cropsActivity show up when the user comes
        // back.
        updatelist();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 102 combined with RESULT_OK reloads the list; any other result is
        // ignored.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) { //some state has changed
                updatelist();
            }
        }
    }

    /**
     * Binds each SEASPROPS to a row layout with a name line and a date-range line, caching the two
     * TextViews in a Lineholder stored as the row's tag.
     */
    class cropsoldAdapter extends ArrayAdapter<SEASPROPS> {

        Context context;
        int layoutResourceId;
        ArrayList<SEASPROPS> data;


        public cropsoldAdapter(Context context, int layoutResourceId, ArrayList<SEASPROPS> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Lineholder holder = null;

            // A recycled row already has its holder in the tag, so inflating and the findViewById
            // lookups happen only for new rows.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new Lineholder();
                holder.name = (TextView) row.findViewById(R.id.name);
                holder.blabla = (TextView) row.findViewById(R.id.blabla);

                row.setTag(holder);
            } else {
                holder = (Lineholder) row.getTag();
            }

            if (holder != null) {
                SEASPROPS seasprop = data.get(position);
                holder.name.setText(seasprop.getName());
                // The date line is set only for rows with a nonzero id; start and end dates are
                // stored as epoch milliseconds.
                if (seasprop.get_id() != 0) {
                    Calendar calstartDate = Calendar.getInstance();
                    calstartDate.setTimeInMillis(seasprop.getStartdate());
                    Calendar calendDate = Calendar.getInstance();
                    calendDate.setTimeInMillis(seasprop.getEnddate());
                    // The month abbreviation follows the default locale. The two dates are
                    // compared only by this text, so the year is not part of the check.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM");
                    String startdate = formatter.format(calstartDate.getTime());
                    String enddate = formatter.format(calendDate.getTime());

                    String datetimestring = "";
                    // Same month gives the short form, for example start March 3 and end March 20
                    // give "Mar 3 - 20". Start March 28 and end April 5 take the other branch and
                    // give "Mar 28 - Apr 5".
                    if (startdate.equals(enddate)) {
                        datetimestring += startdate+" "+String.valueOf(calstartDate.get(Calendar.DAY_OF_MONTH))+" - ";
                        datetimestring += String.valueOf(calendDate.get(Calendar.DAY_OF_MONTH));
                    } else {
                        datetimestring += startdate+" "+String.valueOf(calstartDate.get(Calendar.DAY_OF_MONTH))+" - ";
                        datetimestring += enddate+" "+String.valueOf(calendDate.get(Calendar.DAY_OF_MONTH));
                    }
                    holder.blabla.setText(datetimestring);
                }
            }
            return row;
        }

        class Lineholder {
            TextView name;
            TextView blabla;
        }

    }
}
