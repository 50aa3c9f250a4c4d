package net.solmelio.hydroapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Settings screen. Each checkbox mirrors one boolean in the "appPrefs" preferences, and every
 * click writes the new value at once with apply(), so there is no separate save step.
 */
public class settingsActivity extends AppCompatActivity {
    //define variables
    private int sortdevlist;
    private SharedPreferences settings;
    private Boolean savetoexternal;
    private boolean nodelifcrops;
    private Boolean savefullsize;
    private Boolean donotconnect;
    private Boolean cancelbehavior;
    private Boolean autofillprotses;
    private Boolean showph;
    private Boolean showec;
    private CheckBox ts1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Initialize variables etc.
        if (savedInstanceState == null) {
            //count this activity
            Globals globalVariable = (Globals) getApplication();
            // Counted only on a fresh start; a recreated activity (for example after rotation) has
            // a saved state and is not counted again.
            globalVariable.addscreenclick("Settings");
        }

        //get the settings
        settings = this.getSharedPreferences("appPrefs", MODE_PRIVATE);

        //get the nodelife crop state
        CheckBox tsek = findViewById(R.id.nodelifcrops);
        // Because of the contains() check, the default passed to getBoolean is never used; the
        // else branch holds the real default for an absent key.
        if (settings.contains("nodelifcrops")) {
            nodelifcrops = settings.getBoolean("nodelifcrops", true);
        } else {
            nodelifcrops = true;//default is yes
        }
        tsek.setChecked(nodelifcrops);

        //get the cancel behavior
        CheckBox tcancelbehavior = findViewById(R.id.cancelbehavior);
        // An absent key gives false here, not the true passed to getBoolean.
        if (settings.contains("cancelbehavior")) {
            cancelbehavior = settings.getBoolean("cancelbehavior", true);
        } else {
            cancelbehavior = false;//default is false
        }
        tcancelbehavior.setChecked(cancelbehavior);

        //get the save picture to external directory state
        ts1 = findViewById(R.id.externalsave);
        // Without mounted external storage the stored "savepicext" is forced to false and the box
        // disabled, so an earlier true is overwritten on every visit.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            //there is no external for us so it should not be set
            savetoexternal = false;//default
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("savepicext", savetoexternal);
            editor.apply();
            //disable chexbox
            ts1.setEnabled(false);
        } else {
            //there is external
            if (settings.contains("savepicext")) {
                savetoexternal = settings.getBoolean("savepicext", true);
            } else {
                savetoexternal = false;//default
            }
        }
        // Reached from both branches, so the box always reflects savetoexternal.
        ts1.setChecked(savetoexternal);

        //get the save full size
        CheckBox ca = findViewById(R.id.savefullsize);
        if (settings.contains("savefullsizepic")) {
            savefullsize = settings.getBoolean("savefullsizepic", true);
        } else {
            savefullsize = true;//default is yes
        }
        ca.setChecked(savefullsize);

        //get the autofill protses
        CheckBox cprotses = findViewById(R.id.autofillprotses);
        if (settings.contains("autofillprotses")) {
            autofillprotses = settings.getBoolean("autofillprotses", true);
        } else {
            autofillprotses = true;//default is yes
        }
        cprotses.setChecked(autofillprotses);

        //get the show ph
        CheckBox tph = findViewById(R.id.showph);
        if (settings.contains("showph")) {
            showph = settings.getBoolean("showph", true);
        } else {
            showph = true;//default is yes
        }
        tph.setChecked(showph);

        //get the show ec
        CheckBox tec = findViewById(R.id.showec);
        if (settings.contains("showec")) {
            showec = settings.getBoolean("showec", true);
        } else {
            showec = true;//default is yes
        }
        tec.setChecked(showec);

        //get the sorting of devicelist
        final RadioGroup tpsort = findViewById(R.id.sorttype);
        // If the layout has no sort group, sortdevlist stays 0 and no listener is attached.
        if (tpsort != null) {
            if (settings.contains("sortdevlistnew")) {
                sortdevlist = settings.getInt("sortdevlistnew", 0);
            } else {
                sortdevlist = 0;//default is 0
            }
            // The stored value is a child index: 0, 1 and 2 check the first three radio buttons,
            // and any other value checks none. The child order must match sorttype0 to sorttype2.
            switch (sortdevlist) {
                case 0: {
                    RadioButton rabbut0 = (RadioButton) tpsort.getChildAt(0);
                    rabbut0.setChecked(true);
                    break;
                }
                case 1: {
                    RadioButton rabbut1 = (RadioButton) tpsort.getChildAt(1);
                    rabbut1.setChecked(true);
                    break;
                }
                case 2: {
                    RadioButton rabbut2 = (RadioButton) tpsort.getChildAt(2);
                    rabbut2.setChecked(true);
                    break;
                }
            }//end of switch

            // The listener is attached after the saved choice is checked, so restoring it does not
            // write it back.
            tpsort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkId) {
                    // An unknown id keeps the previous value and stores it again.
                    if (checkId == R.id.sorttype0) {
                        sortdevlist = 0;
                    } else if (checkId == R.id.sorttype1) {
                        sortdevlist = 1;
                    } else if (checkId == R.id.sorttype2) {
                        sortdevlist = 2;
                    }
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("sortdevlistnew", sortdevlist);
                    editor.apply();
                }//end of oncheckchange
            });//end of set listener
        }

        //offer the do not connect option only for this edition
        CheckBox tnotconnect = findViewById(R.id.donotconnect);
        getappedition version3 = new getappedition(this);
        // Only when getSqluse() returns 2 is the box shown and donotconnect read; otherwise the
        // box keeps its layout visibility.
        if (version3.getSqluse() == 2) {
            //make the do not connect available
            tnotconnect.setVisibility(View.VISIBLE);
            if (settings.contains("donotconnect")) {
                donotconnect = settings.getBoolean("donotconnect", false);
            } else {
                donotconnect = false;//default is false
            }
            tnotconnect.setChecked(donotconnect);
        }

        //---------------------------------------------------------------ADS
        View theviewtoadd = getWindow().findViewById(android.R.id.content);
        //get the id text from resources
        String salid = this.getResources().getString(R.string.banner_ad_settingact);
        version3.displayad(theviewtoadd, salid);
        //---------------------------------------------------------------ADS

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        this.invalidateOptionsMenu();//make sure that menu is rebuild
    }//end of create

    //nodelife crops
    public void nodelifcropsClick(android.view.View e) {
        // The handlers flip the field instead of reading the checkbox, so field and box must start
        // in step, as onCreate sets them. For example, stored true, shown checked, one click
        // stores false.
        nodelifcrops = !nodelifcrops;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("nodelifcrops", nodelifcrops);
        editor.apply();
    }

    //save pictures to external storage
    public void tsek1Click(android.view.View e) {
        savetoexternal = !savetoexternal;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("savepicext", savetoexternal);
        editor.apply();
    }

    //full size
    public void tsek2Click(android.view.View e) {
        savefullsize = !savefullsize;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("savefullsizepic", savefullsize);
        editor.apply();
    }

    //cancel behavior
    public void cancelbehaviorClick(android.view.View e) {
        cancelbehavior = !cancelbehavior;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("cancelbehavior", cancelbehavior);
        editor.apply();
    }

    //autofill protses
    public void autofillprotsesClick(android.view.View e) {
        autofillprotses = !autofillprotses;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("autofillprotses", autofillprotses);
        editor.apply();
    }

    //show ph
    public void showphClick(android.view.View e) {
        showph = !showph;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("showph", showph);
        editor.apply();
    }
    //show ec
    public void showecClick(android.view.View e) {
        showec = !showec;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("showec", showec);
        editor.apply();
    }

    //do not connect to server
    public void donotconnectClick(android.view.View e) {
        donotconnect = !donotconnect;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("donotconnect", donotconnect);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();// Always call the superclass
    }//end of onresume

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }//end of save instance

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this screen, returning to whatever activity started it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }//end of item selected

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 114, success only checks the box and leaves the stored "savepicext"
        // untouched. Any other result resets both the box and the stored value to false.
        if (requestCode == 114) {
            // read from external saved as requested
            if (resultCode == RESULT_OK) {
                //enable check box to save to external
                ts1.setChecked(true);
            } else {
                savetoexternal = false;
                ts1.setChecked(savetoexternal);
                //store to settings
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("savepicext", savetoexternal);
                editor.apply();
            }
        }//end of storage access
    }//end of on activity
}//end of class
