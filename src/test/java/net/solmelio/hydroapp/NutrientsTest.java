/*
 * Robolectric tests drive the nutrient list and editor reached from a virtual device's screen, and
 * the harvest planner opened from that screen's menu. The helpers open the list while keeping its
 * ActivityController, pass a finished editor's result back to the list and bring it to the front,
 * and read a row's text from the ListView. Each test starts the main screen, adds a virtual
 * device, then follows a nutrient through add, edit and delete and checks the rows and stored
 * records. One test writes a week row straight into the database so that a nutrient counts as in
 * use.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NutrientsTest {
    /** Opens the nutrient list of the device, keeping its controller: the list reloads when it comes back. */
    private static ActivityController<ingredListActivity> opennutrients(deviceActivity device) {
        // Pressing the device screen's ingredients button is what starts the list; the controller
        // is kept so the list can later be resumed and reload.
        device.findViewById(R.id.ingredients).performClick();
        return screens.nextcontrolled(device, ingredListActivity.class);
    }

    /** The edit screen closed; the list comes to the front again. */
    private static void comesback(Activity edit, ActivityController<ingredListActivity> list) {
        screens.waitfor(edit::isFinishing);
        // The editor's result is handed to the list before the list resumes, in the same order as
        // Android would deliver it.
        screens.returnresult(edit, list.get());
        screens.comesback(list);
    }

    private static String rowtext(ListView list, int position, int id) {
        // Robolectric builds no row views for a ListView by itself, so without this step
        // getChildAt would return null.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static ingredientsActivity addnew(ActivityController<ingredListActivity> list, String name) {
        list.get().findViewById(R.id.addnew).performClick();
        ingredientsActivity edit = screens.next(list.get(), ingredientsActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        return edit;
    }

    @Test
    public void nutrientIsAddedEditedAndDeleted() {
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Peppers");
        ActivityController<ingredListActivity> list = opennutrients(device);
        ListView rows = list.get().findViewById(R.id.listview);

        // The new nutrient is named here, before any spinner is touched, so the back press below
        // stores it.
        ingredientsActivity edit = addnew(list, "Bloom B");
        Toolbar toolbar = edit.findViewById(R.id.toolbar);
        // A nutrient that is not yet stored has nothing to delete, so the delete action is hidden.
        assertFalse(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        assertTrue(((CheckBox) edit.findViewById(R.id.showinpage)).isChecked());
        ((Spinner) edit.findViewById(R.id.units)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.contunits)).setSelection(1);
        // Back both stores the new record and closes the editor; the list then shows exactly one
        // row.
        edit.onBackPressed();
        comesback(edit, list);
        assertEquals(1, rows.getCount());
        assertEquals("Bloom B", rowtext(rows, 0, R.id.name));
        // Unit position 1 shows as "ml/l"; after the edit below, position 2 shows as "g/l".
        assertEquals("ml/l", rowtext(rows, 0, R.id.units));

        shadowOf(rows).performItemClick(0);
        ingredientsActivity change = screens.next(list.get(), ingredientsActivity.class);
        assertEquals("Bloom B", ((EditText) change.findViewById(R.id.name)).getText().toString());
        // The editor loads the stored unit position, so a change made while adding is kept.
        assertEquals(1, ((Spinner) change.findViewById(R.id.units)).getSelectedItemPosition());
        ((EditText) change.findViewById(R.id.name)).setText("Bloom C");
        ((Spinner) change.findViewById(R.id.units)).setSelection(2);
        screens.menu(change, R.id.action_save);
        // Saving from the menu stores the change but keeps the editor open; only back closes it.
        assertFalse(change.isFinishing());
        change.onBackPressed();
        comesback(change, list);
        assertEquals("Bloom C", rowtext(rows, 0, R.id.name));
        assertEquals("g/l", rowtext(rows, 0, R.id.units));

        shadowOf(rows).performItemClick(0);
        ingredientsActivity gone = screens.next(list.get(), ingredientsActivity.class);
        screens.menu(gone, R.id.action_delete);
        // The delete asks first; only the positive button removes the record and closes the
        // editor.
        screens.answer(gone, AlertDialog.BUTTON_POSITIVE);
        comesback(gone, list);
        assertEquals(0, rows.getCount());
    }

    @Test
    public void nutrientWithoutNameIsNotStoredAndOneInUseIsNotDeleted() {
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Herbs");
        ActivityController<ingredListActivity> list = opennutrients(device);
        ListView rows = list.get().findViewById(R.id.listview);
        // A blank name is not stored, so the list stays empty after back.
        ingredientsActivity unnamed = addnew(list, "");
        unnamed.onBackPressed();
        comesback(unnamed, list);
        assertEquals(0, rows.getCount());

        ingredientsActivity used = addnew(list, "Base");
        used.onBackPressed();
        comesback(used, list);
        // A week of a crop doses it, as the week editor stores it.
        long nutrientid = new SQLsps(device).ingredient_getrecs(true).get(0).get_id();
        PROTSREC week = new PROTSREC(1);
        week.setWeeksfromstart(5);
        week.setIngredient1_id(nutrientid);
        SQLiteDatabase db = new SQLcreate(device).getWritableDatabase();
        // With the nutrient set as ingredient 1 of a stored week, deleting it must be refused.
        db.insertOrThrow("protses", null, week.protsesrecput());
        db.close();

        shadowOf(rows).performItemClick(0);
        ingredientsActivity refused = screens.next(list.get(), ingredientsActivity.class);
        screens.menu(refused, R.id.action_delete);
        screens.answer(refused, AlertDialog.BUTTON_POSITIVE);
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(refused.getString(R.string.IDS_CANNOTINGREDDELETE),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertFalse(refused.isFinishing());
        // The record is read back from the database to show the refused delete left it unchanged.
        assertEquals("Base", new SQLsps(device).ingredient_getrecord(nutrientid).getName());

        // A nutrient that is no longer stored is reported, a confirmed delete leaves the screen
        // open, and it survives a rotation.
        ActivityController<ingredientsActivity> gone = Robolectric.buildActivity(ingredientsActivity.class,
                new Intent().putExtra("ingredient_id", nutrientid + 1)).setup();
        message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gone.get().getString(R.string.IDS_NOTFOUND),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        screens.menu(gone.get(), R.id.action_delete);
        screens.answer(gone.get(), AlertDialog.BUTTON_POSITIVE);
        // The confirmed delete of a missing record does not close the screen, and the recreate
        // below must not fail on it.
        assertFalse(gone.get().isFinishing());
        gone.recreate();
    }

    @Test
    public void harvestPlannerCountsBackFromTheHarvestDate() {
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Orchids");
        screens.menu(device, R.id.action_blossom);
        harvestActivity harvest = screens.next(device, harvestActivity.class);
        View panel = harvest.findViewById(R.id.resultpanel);
        // The result panel stays hidden until a harvest date is picked.
        assertEquals(View.GONE, panel.getVisibility());
        int nextyear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        screens.pickdate(harvest.findViewById(R.id.blossomdate), nextyear, Calendar.JUNE, 30);
        assertEquals("06/30/" + nextyear, ((EditText) harvest.findViewById(R.id.blossomdate)).getText().toString());
        assertEquals(View.VISIBLE, panel.getVisibility());
        CalendarView calendar = harvest.findViewById(R.id.startdatecalend);
        // With the default week choice the start is one week back: June 30 minus 7 days is June
        // 23.
        assertEquals(day(nextyear, Calendar.JUNE, 23), day(calendar.getDate()));
        assertEquals(ContextCompat.getColor(harvest, R.color.colorPrimary), ((ColorDrawable) panel.getBackground()).getColor());

        ((Spinner) harvest.findViewById(R.id.weeksfromstart)).setSelection(5);
        screens.settle();
        // Spinner position 5 moves the start six weeks back: June 30 minus 42 days is May 19.
        assertEquals(day(nextyear, Calendar.MAY, 19), day(calendar.getDate()));

        // A start that lies in the past is marked.
        screens.pickdate(harvest.findViewById(R.id.blossomdate), 2020, Calendar.MARCH, 1);
        // 2020 is a leap year, so March 1 minus 42 days passes 29 February days to reach January
        // 19; that start is past, so the panel takes the message color.
        assertEquals(day(2020, Calendar.JANUARY, 19), day(calendar.getDate()));
        assertEquals(ContextCompat.getColor(harvest, R.color.messagecolor), ((ColorDrawable) panel.getBackground()).getColor());
    }

    /**
     * The month is Calendar's zero-based value, so the string serves only to compare two days and
     * ignores the time of day.
     */
    private static String day(int year, int month, int dayofmonth) {
        return year + "-" + month + "-" + dayofmonth;
    }

    private static String day(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return day(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }
}
