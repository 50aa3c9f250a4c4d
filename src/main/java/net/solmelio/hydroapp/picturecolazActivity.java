/*
 * Hosts pictureFragment below a toolbar with an up button. It passes the fragment the picture path
 * string, the caption string and the returncast mode from the starting intent, with mode 119 when
 * the intent gives none. The three values are kept in saved state so they survive recreation.
 * getpicturefile ignores the fragment's updates, so photofile and photofiletext keep the values
 * the activity started with.
 */
package net.solmelio.hydroapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class picturecolazActivity extends AppCompatActivity implements
        pictureFragment.onselectpictureListener {

    private Toolbar toolbar;
    int returncast;
    String photofile = "";
    String photofiletext = "";

    /**
     * Left empty: the strings the fragment reports after each change or save are discarded.
     */
    @Override
    public void getpicturefile(String picturestrings, String phototextstrings) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picturecolaz);
        if (savedInstanceState != null) {
            photofile = savedInstanceState.getString("photofile");
            photofiletext = savedInstanceState.getString("photofiletext");
            returncast = savedInstanceState.getInt("returncast");
        } else {
            Intent parentint = getIntent();
            photofile = parentint.getStringExtra("photofile");
            photofiletext = parentint.getStringExtra("photofiletext");
            // Without the extra the fragment opens in mode 119, where no long-tap actions are
            // attached.
            returncast = parentint.getIntExtra("returncast",119); //por defecto
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // After recreation the FragmentManager restores the fragment with its own state.
        if (savedInstanceState != null) return;
        Fragment newFragment = new pictureFragment();

        Bundle bundle = new Bundle();
        bundle.putString("photofile", photofile);
        bundle.putString("photofiletext", photofiletext);
        bundle.putInt("returncast", returncast);
        newFragment.setArguments(bundle);

        FragmentManager fm  = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // content_camera is the frame whose width pictureFragment reads to size its thumbnails.
        ft.replace(R.id.content_camera, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("photofile", photofile);
        outState.putString("photofiletext", photofiletext);
        outState.putInt("returncast", returncast);
    }


    @Override
    public void onBackPressed() {
        // Back and the up button both finish the activity without setting a result.
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adicionar la acción correspondiente cuando TOCAN el botón regreso
        switch ( item.getItemId() ){
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
