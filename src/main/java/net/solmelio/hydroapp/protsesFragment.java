/*
 * Edits one protocol record of a crop season: the week, the lamp-on time, pH, EC, up to five
 * ingredients with doses, a note, an alarm flag and a photo. onCreate resolves the record id,
 * season id and crop start date from saved state or arguments. onCreateView then loads the record,
 * or builds a new one from the season's last week, and wires the spinners and buttons.
 * onViewCreated copies the record into the widgets. The single protsrec object is shared state:
 * spinner listeners, remove buttons, the picture callback and the save path all write into it.
 * Saving reads the widgets back and hands the record to SQLsps insert or update tasks, and
 * cropsActivity.closeprotses closes the editor.
 */
package net.solmelio.hydroapp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;

public class protsesFragment extends Fragment {

    /**
     * The record being edited. It is built in onCreateView and replaced by a fresh database read
     * in protsrecinserted after an insert.
     */
    PROTSREC protsrec;

    /**
     * 0 means a record that has not been stored yet. It decides between insert and update in
     * savetosql and whether the delete menu item is shown.
     */
    private long protses_id;
    private long seasons_id;
    /**
     * Crop start as a millisecond timestamp; daysfromstart counts days from it.
     */
    private long cropstartdate;
    /**
     * Set from the orientation in onCreate. The menu save passes it as finishatsuccess, so the
     * editor closes after saving only in landscape.
     */
    private boolean islandscape;

    /**
     * Alarm value as it was when the fields were filled. savetosql compares it with the new value
     * to tell the SQL task whether the alarm changed.
     */
    private short oldalarm = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments. An id set by protsrecinserted after an insert is
        // saved in onSaveInstanceState, so a recreated editor keeps updating that record instead
        // of inserting a second one.
        if (savedInstanceState != null) {
            protses_id = savedInstanceState.getLong("id");
            seasons_id = savedInstanceState.getLong("seasons_id");
            cropstartdate = savedInstanceState.getLong("startdate");
        }
        else {
            // Without arguments the id defaults to 0, which starts a new record.
            protses_id = getArguments().getLong("id", 0);
            seasons_id = getArguments().getLong("seasons_id", 0);
            cropstartdate = getArguments().getLong("startdate");
            // Counted only on first creation, so recreating the fragment after rotation does not
            // count the screen twice.
            Globals globals = (Globals) getActivity().getApplication();
            globals.addscreenclick("Protses");
        }

        // Hides the list part of the protocol list fragment while the editor is open. Nothing
        // happens if that fragment is absent or has no view yet.
        Fragment fragmentlist = getFragmentManager().findFragmentByTag("protsslist");
        if (fragmentlist instanceof protseslistFragment) {
            View inviewlist = fragmentlist.getView();
            if (inviewlist != null) {
                LinearLayout layout = (LinearLayout) inviewlist.findViewById(R.id.protseslista);
                if (layout != null) layout.setVisibility(View.GONE);
            }
        }
        library lib = new library(getActivity());
        int screenorientation = lib.getscreenorientation();

        // Both landscape variants count as landscape, and everything else counts as portrait.
        if (screenorientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                screenorientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
            islandscape = true;
        else
            islandscape = false;

        // Required for onCreateOptionsMenu to be called, which adds the save and delete items.
        setHasOptionsMenu(true);

        // Forceer het scherm in de huidige oriëntatie te blijven
        if (islandscape)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_protses, container, false);

        SQLsps sql = new SQLsps(getActivity(), null);

        // A nonzero id loads the stored record. Otherwise a new record for the season starts at
        // the season's last week.
        if (this.protses_id != 0) {
            protsrec = sql.protses_getrecord(protses_id);
        }
        else {
            // Neem de velden over van de vorige PROTSREC
            int lastweek = sql.protses_getlastweek(seasons_id);
            protsrec = new PROTSREC(seasons_id);
            protsrec.setWeeksfromstart(lastweek);

            SharedPreferences preferences = getActivity().getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
            boolean autofill;
            // A missing preference means autofill is on.
            if (preferences.contains("autofillprotses"))
                autofill = preferences.getBoolean("autofillprotses", true);
            else
                autofill = true;

            if (autofill) {
                // The returned record replaces protsrec, so the new record starts with the
                // nutrients of the last one.
                protsrec = sql.protses_setlastnutrients(protsrec);
            }

        }


        // Read before the widgets are wired and passed to pictureFragment as its starting photo
        // and text.
        String prevphoto = protsrec.getFoto();
        String prevphototext = protsrec.getFototext();

        // Combobox voor lamponminuten vullen met de waarden array
        Resources res = this.getResources();
        // Spinner positions map to minutes as (position + 5) * 60 in getscreenfields, and back as
        // minutes / 60 - 5 in setscreenfields. Position 0 is 300 minutes, and 1080 minutes (18
        // hours) is position 13.
        String[] lampon = res.getStringArray(R.array.lamponminutes);
        ArrayAdapter<String> adapterlamponminutes = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, lampon);
        adapterlamponminutes
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner lamponminutes = (Spinner) v
                .findViewById(R.id.lamponminutes);
        lamponminutes.setAdapter(adapterlamponminutes);

        // Combobox voor weeksfromstart vullen met de waarden array
        res = this.getResources();
        // The selected position is stored as the record's weeksfromstart value without conversion.
        String[] weeks = res.getStringArray(R.array.weeksfromstart);
        ArrayAdapter<String> adapterweeksfromstart = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, weeks);
        adapterweeksfromstart
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner weeksfromstart = (Spinner) v
                .findViewById(R.id.weeksfromstart);
        weeksfromstart.setAdapter(adapterweeksfromstart);

        // Comboboxen ingredient 1 t/m 5 vullen met de waarden array
        final ArrayList<INGREDPROPS> itemssp = sql.ingredient_getspinrecs(false);

        // With no ingredient records the editor shows an alert and closes itself. None of the
        // spinners, buttons or the picture fragment below are set up in that case.
        if (itemssp != null && itemssp.size() > 0) {

            // One adapter serves all five ingredient spinners, so each offers the same list in the
            // same order.
            ArrayAdapter<INGREDPROPS> adapteringredient = new ArrayAdapter<INGREDPROPS>(
                    getActivity(), android.R.layout.simple_spinner_item, itemssp);
            adapteringredient
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // ingredient1
            final Spinner ingredient1 = (Spinner) v
                    .findViewById(R.id.ingredient1);
            ingredient1.setAdapter(adapteringredient);

            // Fires for user choices and also for the setSelection calls in setscreenfields. The
            // chosen id goes straight into protsrec, which is why getscreenfields never reads the
            // ingredient spinners. The spinner's first child is the shown item, and it gets the
            // instruction text color.
            ingredient1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.instructions_textcolor));
                    INGREDPROPS recselected = (INGREDPROPS) parent.getItemAtPosition(position);
                    // Fill units textviews with the correct text
                    protsrec.setIngredient1_id(recselected.get_id());
                    // Shows the unit of the chosen ingredient next to the dose field of that line.
                    TextView units = (TextView) v.findViewById(R.id.unitsdosi1);
                    if (units != null)  units.setText(recselected.getUnits());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // ingredient2
            final Spinner ingredient2 = (Spinner) v
                    .findViewById(R.id.ingredient2);
            ingredient2.setAdapter(adapteringredient);

            ingredient2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.instructions_textcolor));
                    INGREDPROPS recselected = (INGREDPROPS) parent.getItemAtPosition(position);
                    // Fill units textviews with the correct text
                    protsrec.setIngredient2_id(recselected.get_id());
                    TextView units = (TextView) v.findViewById(R.id.unitsdosi2);
                    if (units != null)  units.setText(recselected.getUnits());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // ingredient3
            final Spinner ingredient3 = (Spinner) v
                    .findViewById(R.id.ingredient3);
            ingredient3.setAdapter(adapteringredient);

            ingredient3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.instructions_textcolor));
                    INGREDPROPS recselected = (INGREDPROPS) parent.getItemAtPosition(position);
                    // Fill units textviews with the correct text
                    protsrec.setIngredient3_id(recselected.get_id());
                    TextView units = (TextView) v.findViewById(R.id.unitsdosi3);
                    if (units != null)  units.setText(recselected.getUnits());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // ingredient4
            final Spinner ingredient4 = (Spinner) v
                    .findViewById(R.id.ingredient4);
            ingredient4.setAdapter(adapteringredient);

            ingredient4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.instructions_textcolor));
                    INGREDPROPS recselected = (INGREDPROPS) parent.getItemAtPosition(position);
                    // Fill units textviews with the correct text
                    protsrec.setIngredient4_id(recselected.get_id());
                    TextView units = (TextView) v.findViewById(R.id.unitsdosi4);
                    if (units != null)  units.setText(recselected.getUnits());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // ingredient5
            final Spinner ingredient5 = (Spinner) v
                    .findViewById(R.id.ingredient5);
            ingredient5.setAdapter(adapteringredient);

            ingredient5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.instructions_textcolor));
                    INGREDPROPS recselected = (INGREDPROPS) parent.getItemAtPosition(position);
                    // Fill units textviews with the correct text
                    protsrec.setIngredient5_id(recselected.get_id());
                    TextView units = (TextView) v.findViewById(R.id.unitsdosi5);
                    if (units != null)  units.setText(recselected.getUnits());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // krijg het aantal dagen vanaf de startdatum van de cultuur
            TextView df = (TextView) v.findViewById(R.id.daysfromstart);
            // Spinner position 0 is week 1 for daysfromstart, hence the + 1. The value is set once
            // here and does not follow later changes of the week spinner.
            if (df != null)
                df.setText(String.valueOf(daysfromstart(cropstartdate,
                        protsrec.getWeeksfromstart()+1)));

            // Goes through the line names of ingredlinesarray in order, resolves each name to a
            // view id, and shows the first line that is gone. When every line is already visible,
            // a click does nothing.
            ImageButton ingredients = (ImageButton) v.findViewById(R.id.action_addingredient);
            if (ingredients != null) {
                ingredients.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinearLayout layout;
                        Resources res = getResources();
                        String[] array = res.getStringArray(R.array.ingredlinesarray);
                        int lineid = 0;
                        // Maak de eerste verborgen ingredientregel zichtbaar
                        for(int index=0; index<array.length; index++)
                        {
                            lineid = getResources().getIdentifier(array[index],
                                    "id", getActivity().getPackageName());
                            layout = (LinearLayout) v.findViewById(lineid);
                            if (layout != null && layout.getVisibility() == View.GONE) {
                                layout.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                });
            }

            ImageButton removebutton2 = (ImageButton) v.findViewById(R.id.remove2);
            if (removebutton2!=null) {
                removebutton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinearLayout layout = (LinearLayout) v.findViewById(R.id.ingredline2);
                        if (layout!=null) layout.setVisibility(View.GONE);
                        // Id 1 marks an empty slot, because setscreenfields shows only lines whose
                        // id is above 1. The dose of a hidden line is not read on save, so its old
                        // value stays in the record.
                        protsrec.setIngredient2_id(1);
                    }
                });
            }
            ImageButton removebutton3 = (ImageButton) v.findViewById(R.id.remove3);
            if (removebutton3!=null) {
                removebutton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinearLayout layout = (LinearLayout) v.findViewById(R.id.ingredline3);
                        if (layout!=null) layout.setVisibility(View.GONE);
                        protsrec.setIngredient3_id(1);
                    }
                });
            }
            ImageButton removebutton4 = (ImageButton) v.findViewById(R.id.remove4);
            if (removebutton4!=null) {
                removebutton4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinearLayout layout = (LinearLayout) v.findViewById(R.id.ingredline4);
                        if (layout!=null) layout.setVisibility(View.GONE);
                        protsrec.setIngredient4_id(1);
                    }
                });
            }
            ImageButton removebutton5 = (ImageButton) v.findViewById(R.id.remove5);
            if (removebutton5!=null) {
                removebutton5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinearLayout layout = (LinearLayout) v.findViewById(R.id.ingredline5);
                        if (layout!=null) layout.setVisibility(View.GONE);
                        protsrec.setIngredient5_id(1);
                    }
                });
            }

            // Add piqture fragment
            if (savedInstanceState == null) {
                Bundle args = new Bundle();
                args.putString("photofile", prevphoto);
                args.putString("photofiletext", prevphototext);
                args.putInt("returncast", 118);

                Fragment fragment = new pictureFragment();
                fragment.setArguments(args);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_camera, fragment,"pictures");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
            }
        } else {
            // The editor closes right after the alert. The inflated view is still returned, with
            // its spinners unfilled beyond week and lamp time.
            new library(getActivity())
                    .alert(getResources().getString(R.string.IDS_ATLEAST1INGREDIENT));
            ((cropsActivity) getActivity()).closeprotses();
        }

        return v;
    }

    /**
     * Returns the crop day, counted from 1, that belongs to the given week. Week n covers [start +
     * (n - 1) * 7 days, start + n * 7 days). When the current time lies inside that window,
     * today's day number is used; otherwise the first day of the week is used.
     */
    private int daysfromstart(long timestamp, int week) {

        // krijg het aantal dagen vanaf de startdatum van de cultuur

        int day = 0;
        Calendar fstartdatum = Calendar.getInstance();
        fstartdatum.setTimeInMillis(timestamp);
        Calendar startdatum = (Calendar)fstartdatum.clone();
        // Week 1 gives a window from the start date up to 7 days later; week 3 gives 14 to 21
        // days.
        startdatum.add(Calendar.DATE, (week - 1) * 7);
        Calendar einddatum = (Calendar)fstartdatum.clone();
        einddatum.add(Calendar.DATE, week * 7);
        // Current time; used as the reference day only when it falls inside the week's window.
        Calendar cal = Calendar.getInstance();
        Calendar beginweekdatum;
        if (cal.getTimeInMillis() >= startdatum.getTimeInMillis() &&
                cal.getTimeInMillis() < einddatum.getTimeInMillis())
            beginweekdatum = cal;
        else
            beginweekdatum = startdatum;

        float days;
        // The millisecond difference is turned into whole days by the cast on the next line, which
        // truncates. A day is then added so the start date counts as day 1. For example, if today
        // is 10.5 days after the start and falls inside week 2, 10 + 1 = 11. If today is outside
        // week 2, the first day of week 2 is used: 7 days, giving day 8. The daylight-saving
        // offsets are added, so an hour lost between the two dates does not cut off a day.
        days = (beginweekdatum.getTimeInMillis() + beginweekdatum.get(Calendar.DST_OFFSET)
                - fstartdatum.getTimeInMillis() - fstartdatum.get(Calendar.DST_OFFSET)) / (1000f * 60f * 60f * 24f);
        //noinspection RedundantCast
        day = ((int)days) + 1;      // De cultuur begint met dag 1, niet 0!

        return day;
    }

    /**
     * Linear search for the position whose INGREDPROPS id equals the given id, or -1 when the
     * spinner has no such item.
     */
    private int getIndex(Spinner spinner, long ingredient_id){
        int index;

        for (index=0;index<spinner.getCount();index++){
            if (((INGREDPROPS)spinner.getItemAtPosition(index)).get_id()==ingredient_id){
                return index;
            }
        }
        return -1;
    }

    /**
     * Called with the photo chosen in the picture fragment. It only changes the record in memory;
     * nothing is stored until a save.
     */
    public void getpicturefile(String foto, String fototext) {
        protsrec.setFoto(foto);
        protsrec.setFototext((fototext));
    }

    /**
     * Unlike the menu save, this always closes the editor after saving.
     */
    public void savedata() {
        savetosql(true);
    }

    /**
     * Stores the id given to a newly inserted record and reloads the record from the database.
     * Later saves then update it instead of inserting again.
     */
    public void protsrecinserted(long id) {
        this.protses_id = id;
        SQLsps sql = new SQLsps(getActivity(), null);
        protsrec = sql.protses_getrecord(protses_id);
    }

    /**
     * Copies protsrec into the widgets and sets oldalarm. It needs the fragment's view, so it runs
     * from onViewCreated.
     */
    private void setscreenfields() {
        View v = getView();

        Spinner weeksfromstart = (Spinner) v.findViewById(R.id.weeksfromstart);
        if (weeksfromstart != null) weeksfromstart.setSelection(protsrec.getWeeksfromstart());

        Spinner lamponminutes = (Spinner) v.findViewById(R.id.lamponminutes);
        // Reverses the lamp-on mapping: 1080 minutes gives 1080 / 60 - 5 = 13.
        if (lamponminutes != null) lamponminutes.setSelection((protsrec.getLamponminutes() / 60) - 5);

        SharedPreferences preferences = getActivity().getSharedPreferences("appPrefs",
                Context.MODE_PRIVATE);
        boolean showpharline;
        // A missing preference shows the pH line. When hidden, getscreenfields skips the pH field,
        // so the stored value is kept unchanged.
        if (preferences.contains("showph"))
            showpharline = preferences.getBoolean("showph",true);
        else
            showpharline = true;
        if (showpharline) {
            EditText phtext = (EditText) v.findViewById(R.id.ph);
            if (phtext != null) phtext.setText(String.valueOf(protsrec.getPh()));
        } else {
            LinearLayout phline = (LinearLayout) v.findViewById(R.id.phlinear);
            if (phline != null) phline.setVisibility(View.GONE);
        }
        boolean showecline;
        // Same rule as pH, with the EC line and the showec preference.
        if (preferences.contains("showec"))
            showecline = preferences.getBoolean("showec",true);
        else
            showecline = true;
        if (showecline) {
            EditText ectext = (EditText) v.findViewById(R.id.ec);
            if (ectext != null) ectext.setText(String.valueOf(protsrec.getEc()));
        } else {
            LinearLayout ecline = (LinearLayout) v.findViewById(R.id.eclinear);
            if (ecline != null) ecline.setVisibility(View.GONE);
        }

        LinearLayout line;
        Spinner sp;
        // Only ids above 1 count as a filled slot. For other ids the line's visibility is left as
        // it is.
        if (protsrec.getIngredient1_id() > 1) {
            line = (LinearLayout) v.findViewById(R.id.ingredline1);
            if (line != null) line.setVisibility(View.VISIBLE);

            sp = (Spinner) v.findViewById(R.id.ingredient1);
            if (sp != null) {
                // An id that is not in the spinner's list hides the line again, so its dose is
                // neither shown nor read back on save.
                if (getIndex(sp, protsrec.getIngredient1_id()) < 0 && line != null)
                    line.setVisibility(View.GONE);
                else {
                    sp.setSelection(getIndex(sp, protsrec.getIngredient1_id()));
                    EditText dosi1 = (EditText) v.findViewById(R.id.dosi1);
                    if (dosi1 != null) dosi1.setText(String.valueOf(protsrec.getDosi1()));
                }
            }
        }
        // Same steps as slot 1, for slot 2.
        if (protsrec.getIngredient2_id() > 1) {
            line = (LinearLayout) v.findViewById(R.id.ingredline2);
            if (line != null) line.setVisibility(View.VISIBLE);

            sp = (Spinner) v.findViewById(R.id.ingredient2);
            if (sp != null) {
                if (getIndex(sp, protsrec.getIngredient2_id()) < 0 && line != null)
                    line.setVisibility(View.GONE);
                else {
                    sp.setSelection(getIndex(sp, protsrec.getIngredient2_id()));
                    EditText dosi2 = (EditText) v.findViewById(R.id.dosi2);
                    if (dosi2 != null) dosi2.setText(String.valueOf(protsrec.getDosi2()));
                }
            }
        }
        // Same steps as slot 1, for slot 3.
        if (protsrec.getIngredient3_id() > 1) {
            line = (LinearLayout) v.findViewById(R.id.ingredline3);
            if (line != null) line.setVisibility(View.VISIBLE);

            sp = (Spinner) v.findViewById(R.id.ingredient3);
            if (sp != null) {
                if (getIndex(sp, protsrec.getIngredient3_id()) < 0 && line != null)
                    line.setVisibility(View.GONE);
                else {
                    sp.setSelection(getIndex(sp, protsrec.getIngredient3_id()));
                    EditText dosi3 = (EditText) v.findViewById(R.id.dosi3);
                    if (dosi3 != null) dosi3.setText(String.valueOf(protsrec.getDosi3()));
                }
            }
        }
        // Same steps as slot 1, for slot 4.
        if (protsrec.getIngredient4_id() > 1) {
            line = (LinearLayout) v.findViewById(R.id.ingredline4);
            if (line != null) line.setVisibility(View.VISIBLE);

            sp = (Spinner) v.findViewById(R.id.ingredient4);
            if (sp != null) {
                if (getIndex(sp, protsrec.getIngredient4_id()) < 0 && line != null)
                    line.setVisibility(View.GONE);
                else {
                    sp.setSelection(getIndex(sp, protsrec.getIngredient4_id()));
                    EditText dosi4 = (EditText) v.findViewById(R.id.dosi4);
                    if (dosi4 != null) dosi4.setText(String.valueOf(protsrec.getDosi4()));
                }
            }
        }
        // Same steps as slot 1, for slot 5.
        if (protsrec.getIngredient5_id() > 1) {
            line = (LinearLayout) v.findViewById(R.id.ingredline5);
            if (line != null) line.setVisibility(View.VISIBLE);

            sp = (Spinner) v.findViewById(R.id.ingredient5);
            if (sp != null) {
                if (getIndex(sp, protsrec.getIngredient5_id()) < 0 && line != null)
                    line.setVisibility(View.GONE);
                else {
                    sp.setSelection(getIndex(sp, protsrec.getIngredient5_id()));
                    EditText dosi5 = (EditText) v.findViewById(R.id.dosi5);
                    if (dosi5 != null) dosi5.setText(String.valueOf(protsrec.getDosi5()));
                }
            }
        }

        EditText blabla = (EditText) v.findViewById(R.id.blabla);
        if (blabla != null) blabla.setText(protsrec.getBlabla());

        CheckBox alarm = (CheckBox) v.findViewById(R.id.alarm);
        alarm.setChecked(protsrec.getAlarm() == 1);
        // Captured here so savetosql can detect an alarm change made in this session.
        oldalarm = protsrec.getAlarm();
    }

    /**
     * Writes the widgets back into protsrec. Fields that are hidden or empty leave the record's
     * value as it was. Text that is not a number throws NumberFormatException, which savetosql
     * catches.
     */
    private void getscreenfields() {
        // PROTSREC vullen met de velden van het scherm
        View v = getView();

        Spinner weeksfromstart = (Spinner) v.findViewById(R.id.weeksfromstart);
        if (weeksfromstart != null) protsrec.setWeeksfromstart(weeksfromstart.getSelectedItemPosition());

        Spinner lamponminutes = (Spinner) v.findViewById(R.id.lamponminutes);
        // Position 13 gives (13 + 5) * 60 = 1080 minutes.
        if (lamponminutes != null) protsrec.setLamponminutes((lamponminutes.getSelectedItemPosition() + 5) * 60);

        LinearLayout phline = (LinearLayout) v.findViewById(R.id.phlinear);
        // Only a visible pH line is read, matching the preference check in setscreenfields.
        if (phline!=null && phline.getVisibility() == View.VISIBLE) {
            EditText ph = (EditText) v.findViewById(R.id.ph);
            if (ph != null && !ph.getText().toString().isEmpty())
                protsrec.setPh(Float.parseFloat(ph.getText().toString()));
        }

        LinearLayout ecline = (LinearLayout) v.findViewById(R.id.eclinear);
        if (ecline !=null && ecline.getVisibility() == View.VISIBLE) {
            EditText ec = (EditText) v.findViewById(R.id.ec);
            if (ec != null && !ec.getText().toString().isEmpty())
                protsrec.setEc(Float.parseFloat(ec.getText().toString()));
        }

        LinearLayout ingredline;
        EditText dosi;
        ingredline = (LinearLayout) v.findViewById(R.id.ingredline1);
        // Only visible ingredient lines are read. A line removed with its button keeps its old
        // dose in the record, while its id has already been set to 1.
        if (ingredline !=null && ingredline.getVisibility() == View.VISIBLE) {
            dosi = (EditText) v.findViewById(R.id.dosi1);
            if (dosi != null && !dosi.getText().toString().isEmpty())
                protsrec.setDosi1(Float.parseFloat(dosi.getText().toString()));
        }
        ingredline = (LinearLayout) v.findViewById(R.id.ingredline2);
        if (ingredline !=null && ingredline.getVisibility() == View.VISIBLE) {
            dosi = (EditText) v.findViewById(R.id.dosi2);
            if (dosi != null && !dosi.getText().toString().isEmpty())
                protsrec.setDosi2(Float.parseFloat(dosi.getText().toString()));
        }
        ingredline = (LinearLayout) v.findViewById(R.id.ingredline3);
        if (ingredline !=null && ingredline.getVisibility() == View.VISIBLE) {
            dosi = (EditText) v.findViewById(R.id.dosi3);
            if (dosi != null && !dosi.getText().toString().isEmpty())
                protsrec.setDosi3(Float.parseFloat(dosi.getText().toString()));
        }
        ingredline = (LinearLayout) v.findViewById(R.id.ingredline4);
        if (ingredline !=null && ingredline.getVisibility() == View.VISIBLE) {
            dosi = (EditText) v.findViewById(R.id.dosi4);
            if (dosi != null && !dosi.getText().toString().isEmpty())
                protsrec.setDosi4(Float.parseFloat(dosi.getText().toString()));
        }
        ingredline = (LinearLayout) v.findViewById(R.id.ingredline5);
        if (ingredline !=null && ingredline.getVisibility() == View.VISIBLE) {
            dosi = (EditText) v.findViewById(R.id.dosi5);
            if (dosi != null && !dosi.getText().toString().isEmpty())
                protsrec.setDosi5(Float.parseFloat(dosi.getText().toString()));
        }

        EditText blabla = (EditText) v.findViewById(R.id.blabla);
        if (blabla != null) protsrec.setBlabla(blabla.getText().toString());

        // The checkbox maps to 1 or 0 in the record.
        CheckBox alarm = (CheckBox) v.findViewById(R.id.alarm);
        if (alarm!=null) {
            if (alarm.isChecked())
                protsrec.setAlarm((byte) 1);
            else
                protsrec.setAlarm((byte) 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields are filled once for each new view, so returns from the camera, the gallery
        // or a popup keep what was typed and not yet saved.
        if (protsrec != null) setscreenfields();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Verberg de + button
        Button button = (Button) getActivity().findViewById(R.id.showprotses);
        if (button != null) button.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the soft keyboard when a view still has focus, so it does not stay open after the
        // editor leaves the screen.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Toon de + button
        Button button = (Button) getActivity().findViewById(R.id.showprotses);
        if (button != null) button.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_protses, menu);

        // A record that was never stored cannot be deleted, so its delete item is hidden.
        if (protses_id <= 0) {
            MenuItem deleteitem = menu.findItem(R.id.action_delete);
            if (deleteitem != null) deleteitem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                // Saves, and closes the editor only in landscape (see islandscape).
                savetosql(islandscape);
                return true;
            case R.id.action_delete:
                // Opens a yes/no confirmation. Its answer comes back in onActivityResult under
                // request code 101.
                Intent intent = new Intent(getActivity(), DialogActivity.class);
                intent.putExtra("dlgtitle", R.string.IDS_DELETETITLE);
                intent.putExtra("dlgtext", R.string.IDS_CONFIRMPROTSDELETE);
                intent.putExtra("dlgtype", 1);    // YesNo
                intent.putExtra("icon", android.R.drawable.ic_delete);  // Deletion
                startActivityForResult(intent, 101);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current id, which protsrecinserted may have changed after an insert. onCreate
        // reads it back first.
        outState.putLong("id", protses_id);
        outState.putLong("seasons_id", seasons_id);
        outState.putLong("startdate", cropstartdate);
    }

    // Update / Insert tabel PROTSES met de actuele gegevens
    private void savetosql(boolean finishatsuccess) {
        try {
            // Fills protsrec from the screen before anything is stored.
            getscreenfields();
        } catch (NumberFormatException e) {
            // Text that is no number, such as a lone decimal separator, saves nothing and the
            // editor stays open.
            new library(getActivity()).alert(getResources().getString(R.string.IDS_NOTANUMBER));
            return;
        }

        // An id of 0 or below means the record was never stored, so it is inserted.
        // protsrecinserted sets the id afterwards, which turns later saves into updates.
        if (this.protses_id <= 0) {
            // C R E A T E
            SQLsps sql = new SQLsps(getActivity(), null);
            // The second argument tells the task whether the alarm flag differs from the value
            // shown when the fields were filled.
            sql.new protses_insert().execute(protsrec, protsrec.getAlarm() != oldalarm);
        } else {
            // U P D A T E
            SQLsps sql = new SQLsps(getActivity(), null);
            sql.new protses_correct().execute(protsrec, protsrec.getAlarm() != oldalarm);
        }

        // The editor closes right after the task is started, without waiting for it to finish.
        if (finishatsuccess) ((cropsActivity) getActivity()).closeprotses();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 101:
                if (data != null) {
                    // The dialog returns its answer as a string, and 1 means yes.
                    String returnvalue = data.getStringExtra("retvalue");
                    if (returnvalue != null) {
                        int antwoord = Integer.parseInt(returnvalue);
                        if (antwoord == 1) {
                            // Verwijder het record
                            new SQLsps(getActivity())
                                    .new protses_delete().execute(protsrec.get_id(),protsrec.getAlarm()==1);

                            // Klaar = sluit activity
                            ((cropsActivity) getActivity()).closeprotses();
                        }
                    }
                }
                break;
        }
    }
}
