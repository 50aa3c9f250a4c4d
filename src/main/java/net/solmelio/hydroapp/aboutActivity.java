/*
 * Builds a static About page once in onCreate: it sets up the toolbar with an Up arrow, fills
 * three text views from resources, the package manager and getappedition, and closes on Up through
 * onOptionsItemSelected.
 */
package net.solmelio.hydroapp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * About screen: the app's name, its version from the package and the edition (free or standard).
 */
public class aboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The visit is counted only on a fresh start, so a rotation that recreates the screen does
        // not count it twice.
        if (savedInstanceState == null)
            ((Globals) getApplication()).addscreenclick("About");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        TextView tv = (TextView) findViewById(R.id.aboutname);
        tv.setText(R.string.app_name);

        // Stays empty if the package lookup fails, so the line then shows the version label with
        // nothing after it.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tv = (TextView) findViewById(R.id.aboutversion);
        tv.setText(getResources().getString(R.string.IDS_VERSION) + " " + version);

        // Edition 2 is the paid standard edition; anything else is the free one.
        getappedition ed = new getappedition(this);
        tv = (TextView) findViewById(R.id.aboutedition);
        tv.setText(ed.getEdition() == 2 ? R.string.IDS_EDITIONSTANDARD : R.string.IDS_EDITIONFREE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow just closes this screen, returning to whichever screen opened it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
