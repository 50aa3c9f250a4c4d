/*
 * Hosts a reorderFragment for rearranging devices and saves the result. The save button, the Up
 * arrow and Back all go to savetosql. Back instead cancels, with a toast, when the
 * "cancelbehavior" preference is true. savetosql passes the fragment's current order to
 * SQLsps.updatedeviceorder. When finishme is called, it may ask once through DialogActivity
 * whether to switch the list's sort preference before closing.
 */
package net.solmelio.hydroapp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class reorderActivity extends AppCompatActivity

{
    /**
     * Sent to the fragment under the key "isconneted", which is the spelling reorderFragment
     * reads.
     */
    private boolean isconnected = true;
    private Toolbar toolbar;
    private getappedition ed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reorder);
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState==null) {
            this.createdevlistfragment();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        //On vérifie que la toolbar est bien présente

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        getappedition ed = new getappedition(this);
        // Places the banner ad for this screen in the activity's content view.
        ed.displayad(this.getWindow().findViewById(android.R.id.content),getResources().getString(R.string.banner_ad_reorder));

        Button myButton = (Button) this.findViewById(R.id.saveorder);
        if (myButton != null) {
            myButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    reorderActivity.this.savetosql();
                }
            });
        }
    }
    public void createdevlistfragment() {
        Fragment devicesFragment = new reorderFragment();
        final Bundle bu = new Bundle();
        bu.putBoolean("isconneted", this.isconnected);
        devicesFragment.setArguments(bu);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        // The tag "visible_fragment" is how savetosql finds the fragment again.
        transaction.add(R.id.content_frame, devicesFragment, "visible_fragment");
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow saves rather than simply navigating back.
            case android.R.id.home:
                this.savetosql();
                return true;
            default:
                return (super.onOptionsItemSelected(item));
        }
    }
    @Override
    public void onBackPressed() {
        final SharedPreferences sp = this.getSharedPreferences("appPrefs", MODE_PRIVATE);
        boolean defaultvalue = false;
        boolean bval=false;
        // A missing preference counts as false, so Back saves by default.
        if(sp.contains("cancelbehavior"))
            bval = sp.getBoolean("cancelbehavior", defaultvalue);
        if(bval)
        {
            String newtitle = getResources().getString(R.string.IDS_CANCELSAVE);
            Toast toast = Toast.makeText(this, newtitle, Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }
        else
        this.savetosql();
    }
    private void savetosql() {

        // Saving runs updatedeviceorder as an async task. Without a reorderFragment, or before its
        // list is loaded, there is nothing to save, so the activity closes.
        Fragment currentFrag = this.getFragmentManager().findFragmentByTag("visible_fragment");
        if (currentFrag instanceof reorderFragment && ((reorderFragment) currentFrag).mAdapter != null) {
            ArrayList<DEVICEPROP> ordereddevs = ((reorderFragment) currentFrag).getcurrentorder();
            SQLsps sqlsps = new SQLsps(this);
            sqlsps.new updatedeviceorder().execute(ordereddevs);
        }
        else this.finish();
    }
    public void finishme()
    {
        final SharedPreferences sp = this.getSharedPreferences("appPrefs", MODE_PRIVATE);
        int sort = 0;
        if(sp!=null&&sp.contains("sortdevlistnew"))
            sort = sp.getInt("sortdevlistnew", sort);
        // A missing or 0 "sortdevlistnew" value shows the dialog under request code 130. Any other
        // value closes the activity at once.
        if(sort==0) {
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("dlgtitle", R.string.IDS_CHANGESORTORDER);
            intent.putExtra("dlgtext", R.string.IDS_CHANGESORTORDERBLABLA);
            intent.putExtra("dlgtype", 1);
            intent.putExtra("icon","");
            this.startActivityForResult(intent, 130);
        }
        else this.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (130): {
                String result = data.getStringExtra("retvalue");

                // Only a "retvalue" of "1" stores sort mode 2. The activity closes whatever the
                // answer was.
                if (result!=null&&Integer.parseInt(result)==1){

                    final SharedPreferences preferences = getSharedPreferences("appPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("sortdevlistnew", 2);
                    edit.apply();
                }
                this.finish();
            }
        }
    }

}
