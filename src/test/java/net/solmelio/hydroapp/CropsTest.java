/*
 * Robolectric tests that drive the crop screen the way a user would. They create and edit a crop,
 * end it and bring it back through the list of ended crops, add, prefill, edit and delete weekly
 * records, and show stored photos in a slideshow. Each test starts the main screen, makes a device
 * through the shared screens helpers, clicks views and answers dialogs. Where setup is quicker
 * that way, a test writes rows straight into the SQLite tables that the screens later read.
 * Results that appear only after later work are awaited with screens.waitfor, so the tests don't
 * rely on fixed delays.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the activities, dialogs and SQLite database on the JVM, and each test builds
 * its own devices and crops from a fresh main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CropsTest {
    /**
     * The cast means a view that is not a TextView fails with ClassCastException, and an id that
     * is not in the tree fails with NullPointerException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Sets the whole text at once, as if typing had ended; no key events are sent.
     */
    private static void type(View parent, int id, String value) {
        ((EditText) parent.findViewById(id)).setText(value);
    }

    /**
     * Waiting for isFinishing before handing back the result matters because Back can stop on a
     * validation message and leave the crop screen open, as the first test shows; returning a
     * result before the screen finishes would skip that case.
     */
    private static void leave(cropsActivity crops, Activity parent) {
        crops.onBackPressed();
        screens.waitfor(crops::isFinishing);
        screens.returnresult(crops, parent);
    }

    @Test
    public void newCropIsStartedEditedAndSaved() {
        // Builds a device named Basil from a new main screen; newcrop opens the crop screen on a
        // new crop, whose crop fields are expected to be visible.
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Basil");
        cropsActivity crops = screens.newcrop(device);
        View screen = crops.getWindow().getDecorView();
        assertEquals(View.VISIBLE, crops.findViewById(R.id.cropsection).getVisibility());
        // A new crop starts with the default name from resources rather than an empty field.
        assertEquals(crops.getString(R.string.IDS_NEWCROPNAME), text(screen, R.id.cropname));
        type(screen, R.id.cropname, "Spring basil");
        // Calendar.MARCH is 2 because months count from zero; the field shows month/day/year, so 5
        // March 2024 reads 03/05/2024.
        screens.pickdate(crops.findViewById(R.id.startdate), 2024, Calendar.MARCH, 5);
        assertEquals("03/05/2024", text(screen, R.id.startdate));
        ((Spinner) crops.findViewById(R.id.type)).setSelection(1);
        ((Spinner) crops.findViewById(R.id.cropunits)).setSelection(1);
        // Spinner selections are reported through posted callbacks, so settling lets them run and
        // the volume label switches to the string for the second units choice.
        screens.settle();
        assertEquals(crops.getString(R.string.IDS_\u0399\u039DGALON), text(screen, R.id.id_volume));
        // A lone dot is not a number, so Back must refuse to save, show the not-a-number message
        // and keep the screen open.
        type(screen, R.id.diameter, "600");
        type(screen, R.id.volume, ".");
        crops.onBackPressed();
        screens.settle();
        assertEquals(crops.getString(R.string.IDS_NOTANUMBER), message());
        assertFalse(crops.isFinishing());
        // With a valid volume and a pH range stored as plain text, Back now saves and leaves.
        type(screen, R.id.volume, "20.5");
        type(screen, R.id.ph, "5.5-6.5");
        leave(crops, device);

        // Reopening the current crop reads the saved row back; every field, both spinner positions
        // and the unchecked ended box must survive the round trip.
        device.findViewById(R.id.currentcrop).performClick();
        cropsActivity again = screens.next(device, cropsActivity.class);
        View rescreen = again.getWindow().getDecorView();
        assertEquals("Spring basil", text(rescreen, R.id.cropname));
        assertEquals("03/05/2024", text(rescreen, R.id.startdate));
        assertEquals(1, ((Spinner) again.findViewById(R.id.type)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.cropunits)).getSelectedItemPosition());
        assertEquals("600", text(rescreen, R.id.diameter));
        assertEquals("20.5", text(rescreen, R.id.volume));
        assertEquals("5.5-6.5", text(rescreen, R.id.ph));
        assertFalse(((CheckBox) again.findViewById(R.id.expired)).isChecked());
    }

    @Test
    public void endedCropIsListedViewedAndReactivated() {
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Mint");
        cropsActivity crops = screens.newcrop(device);
        type(crops.getWindow().getDecorView(), R.id.cropname, "Mint one");
        screens.pickdate(crops.findViewById(R.id.startdate), 2024, Calendar.MARCH, 5);
        leave(crops, device);
        // The crop was made on its start day.
        SQLiteDatabase db = new SQLcreate(device).getWritableDatabase();
        // Sets the stored end date to the start date only for rows of this device, using the
        // clientid from the device screen's intent; the checks below show that ending the crop
        // through the box then writes today as its end.
        db.execSQL("UPDATE seasons SET enddate=startdate WHERE clientid=?",
                new Object[]{device.getIntent().getStringExtra("clientid")});
        db.close();

        device.findViewById(R.id.currentcrop).performClick();
        crops = screens.next(device, cropsActivity.class);
        // Checking the ended box asks for confirmation, and the positive answer keeps it checked.
        crops.findViewById(R.id.expired).performClick();
        screens.answer(crops, AlertDialog.BUTTON_POSITIVE);
        assertTrue(((CheckBox) crops.findViewById(R.id.expired)).isChecked());
        leave(crops, device);

        device.findViewById(R.id.crops).performClick();
        // The controller is kept so the ended-crop list can be resumed later with comesback and
        // reload its rows.
        ActivityController<cropsoldListActivity> oldcontrol = screens.nextcontrolled(device, cropsoldListActivity.class);
        cropsoldListActivity old = oldcontrol.get();
        ListView list = old.findViewById(R.id.listview);
        // populateItems makes the ListView create its child rows, since Robolectric runs no real
        // layout pass.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("Mint one", text(list.getChildAt(0), R.id.name));
        String dates = text(list.getChildAt(0), R.id.blabla);
        // The date line runs from the start day to today: with a start of 5 March it begins with
        // "Mar 5 - " and ends with a space and today's day of the month, for example " 17".
        assertTrue(dates, dates.startsWith("Mar 5 - ") && dates.endsWith(" " + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        shadowOf(list).performItemClick(0);
        cropsActivity ended = screens.next(old, cropsActivity.class);
        View screen = ended.getWindow().getDecorView();
        assertEquals("Mint one", text(screen, R.id.cropname));
        // An ended crop opens read-only, with the end-date row shown and filled with today in the
        // app's own date format.
        assertFalse(ended.findViewById(R.id.cropname).isEnabled());
        assertEquals(View.VISIBLE, ended.findViewById(R.id.id_enddate).getVisibility());
        assertEquals(new library(ended).calenderdatetostring(Calendar.getInstance()), text(screen, R.id.enddate));
        // Its weekly log names the device, as the current crop's does.
        ended.findViewById(R.id.showprotses).performClick();
        screens.settle();
        // The weekly view's subtitle is the device name; the second click switches back to the
        // crop fields.
        assertEquals("Mint", ended.getSupportActionBar().getSubtitle().toString());
        ended.findViewById(R.id.showprotses).performClick();
        screens.settle();

        // With no other active crop on the device, unchecking takes effect at once, and no dialog
        // is answered.
        ended.findViewById(R.id.expired).performClick();
        assertFalse(((CheckBox) ended.findViewById(R.id.expired)).isChecked());
        ended.onBackPressed();
        screens.waitfor(ended::isFinishing);
        // The resumed list reloads; its only ended crop is gone, so it shows one placeholder row.
        screens.comesback(oldcontrol);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals(old.getString(R.string.IDS_NOTHINTOSHOW), text(list.getChildAt(0), R.id.name));

        // The reactivated crop is the device's current one again.
        device.findViewById(R.id.currentcrop).performClick();
        cropsActivity current = screens.next(device, cropsActivity.class);
        assertEquals("Mint one", text(current.getWindow().getDecorView(), R.id.cropname));
    }

    @Test
    public void endingIsConfirmedAndReactivationRefusedWhileAnotherCropIsActive() {
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Chili");
        cropsActivity first = screens.newcrop(device);
        type(first.getWindow().getDecorView(), R.id.cropname, "Chili one");
        CheckBox expired = first.findViewById(R.id.expired);
        // The first click asks to end the crop and No leaves the box unchecked; the second click,
        // answered Yes, ends it.
        expired.performClick();
        screens.answer(first, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(expired.isChecked());
        expired.performClick();
        screens.answer(first, AlertDialog.BUTTON_POSITIVE);
        leave(first, device);
        // A second crop is made while the first stays ended, so the second becomes the active one.
        cropsActivity second = screens.newcrop(device);
        type(second.getWindow().getDecorView(), R.id.cropname, "Chili two");
        leave(second, device);

        device.findViewById(R.id.crops).performClick();
        cropsoldListActivity old = screens.next(device, cropsoldListActivity.class);
        ListView list = old.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        cropsActivity ended = screens.next(old, cropsActivity.class);
        CheckBox endedbox = ended.findViewById(R.id.expired);
        // Reactivating the old crop while Chili two is active opens a separate DialogActivity
        // instead of an AlertDialog inside the crop screen.
        endedbox.performClick();
        DialogActivity alert = screens.next(ended, DialogActivity.class);
        assertEquals(ended.getString(R.string.IDS_CANNOTENDCROP),
                ((TextView) screens.box(alert).findViewById(android.R.id.message)).getText().toString());
        // The answer is given in the dialog screen and delivered to the crop screen; the box stays
        // checked, so Chili two stays current.
        screens.answer(alert, ended, AlertDialog.BUTTON_POSITIVE);
        assertTrue(endedbox.isChecked());
        ended.onBackPressed();
        screens.waitfor(ended::isFinishing);

        device.findViewById(R.id.currentcrop).performClick();
        cropsActivity current = screens.next(device, cropsActivity.class);
        assertEquals("Chili two", text(current.getWindow().getDecorView(), R.id.cropname));
    }

    /**
     * Looked up on each call, so the polling conditions below always see the current view.
     */
    private static RecyclerView weeks(cropsActivity crops) {
        return crops.findViewById(R.id.recyclerView);
    }

    /** The row of a week, scrolled into view. */
    private static View weekrow(cropsActivity crops, int position) {
        // Scrolling and settling first lets the RecyclerView bind the holder;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, which
        // would fail here with a NullPointerException.
        weeks(crops).scrollToPosition(position);
        screens.settle();
        return weeks(crops).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Saves the open week with Back and waits until the list shows the given number of weeks. */
    private static void saveweek(cropsActivity crops, int rows) {
        crops.onBackPressed();
        // Polls until the adapter exists and holds the expected count, because the list is
        // refilled after the save, not during the Back call.
        screens.waitfor(() -> weeks(crops).getAdapter() != null && weeks(crops).getAdapter().getItemCount() == rows);
    }

    @Test
    public void weeklyRecordsAreAddedAutofilledEditedAndDeleted() {
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Lettuce");
        // A nutrient must exist before any week can be added, and Grow A becomes the first
        // ingredient of a new week by default.
        screens.addnutrient(device, "Grow A");
        cropsActivity crops = screens.newcrop(device);
        // The crop volume of 20 is what the list later scales each dose by.
        type(crops.getWindow().getDecorView(), R.id.volume, "20");
        crops.findViewById(R.id.showprotses).performClick();
        screens.settle();
        // Showing the weekly list hides the crop fields.
        assertEquals(View.GONE, crops.findViewById(R.id.cropsection).getVisibility());

        crops.findViewById(R.id.addnew).performClick();
        screens.settle();
        View week = crops.findViewById(R.id.content_oneprotses);
        // The first week defaults to spinner position 0, which the list shows as week 1.
        assertEquals(0, ((Spinner) week.findViewById(R.id.weeksfromstart)).getSelectedItemPosition());
        assertEquals("Grow A", ((Spinner) week.findViewById(R.id.ingredient1)).getSelectedItem().toString());
        assertEquals("ml/10 l", text(week, R.id.unitsdosi1));
        ((Spinner) week.findViewById(R.id.lamponminutes)).setSelection(13);
        // An invalid dose is refused on Back with the not-a-number message, like the crop's own
        // fields.
        type(week, R.id.dosi1, ".");
        crops.onBackPressed();
        screens.settle();
        assertEquals(crops.getString(R.string.IDS_NOTANUMBER), message());
        type(week, R.id.dosi1, "15");
        type(week, R.id.ph, "5.8");
        type(week, R.id.ec, "1.2");
        saveweek(crops, 1);

        View row = weekrow(crops, 0);
        assertEquals("1", text(row, R.id.weeksfromstart));
        assertEquals("18", text(row, R.id.lamponminutes));
        // The row shows the dose for the whole crop: 15 ml per 10 l times 20 l gives 30.0ml.
        assertEquals("Grow A   30.0ml", text(row, R.id.ingred1));
        assertEquals("pH:5.8", text(row, R.id.ph));
        assertEquals("EC:1.2", text(row, R.id.ec));

        crops.findViewById(R.id.addnew).performClick();
        screens.settle();
        View next = crops.findViewById(R.id.content_oneprotses);
        // A second new week continues from the last one: week position 1, the same lamp choice,
        // and the dose copied as the float 15.0.
        assertEquals(1, ((Spinner) next.findViewById(R.id.weeksfromstart)).getSelectedItemPosition());
        assertEquals(13, ((Spinner) next.findViewById(R.id.lamponminutes)).getSelectedItemPosition());
        assertEquals("15.0", text(next, R.id.dosi1));
        type(next, R.id.dosi1, "20");
        saveweek(crops, 2);
        assertEquals("2", text(weekrow(crops, 1), R.id.weeksfromstart));
        // 20 ml per 10 l on 20 l gives 40.0ml.
        assertEquals("Grow A   40.0ml", text(weekrow(crops, 1), R.id.ingred1));

        // Only the note of week 1 is edited, so the row count stays at 2 and the wait checks the
        // first row's text instead.
        weekrow(crops, 0).performClick();
        screens.settle();
        type(crops.findViewById(R.id.content_oneprotses), R.id.blabla, "Roots look fine");
        crops.onBackPressed();
        screens.waitfor(() -> weeks(crops).getChildAt(0) != null
                && "Roots look fine".equals(text(weeks(crops).getChildAt(0), R.id.blabla)));

        weekrow(crops, 1).performClick();
        screens.settle();
        // Deleting from the editor's menu and confirming removes week 2, leaving week 1.
        screens.menu(crops, R.id.action_delete);
        screens.answer(crops, AlertDialog.BUTTON_POSITIVE);
        screens.waitfor(() -> weeks(crops).getAdapter().getItemCount() == 1);
        assertEquals("1", text(weekrow(crops, 0), R.id.weeksfromstart));
    }

    private static String message() {
        // Assumes the newest dialog is an AlertDialog with a message view; otherwise the cast or
        // the lookup fails.
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) box.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void weekNeedsANutrientAndEachWeekIsStoredOnce() {
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Cress");
        cropsActivity crops = screens.newcrop(device);
        crops.findViewById(R.id.showprotses).performClick();
        screens.settle();
        crops.findViewById(R.id.addnew).performClick();
        screens.settle();
        // With no nutrient defined, adding a week shows a message and the list stays in view, so
        // no editor opens.
        assertEquals(crops.getString(R.string.IDS_ATLEAST1INGREDIENT), message());
        assertEquals(View.VISIBLE, crops.findViewById(R.id.protseslista).getVisibility());
        leave(crops, device);

        screens.addnutrient(device, "Grow A");
        device.findViewById(R.id.currentcrop).performClick();
        crops = screens.next(device, cropsActivity.class);
        crops.findViewById(R.id.showprotses).performClick();
        screens.settle();
        // Three weeks are saved one at a time, each new one taking the next week position.
        for (int i = 1; i <= 3; i++) {
            crops.findViewById(R.id.addnew).performClick();
            screens.settle();
            saveweek(crops, i);
        }
        crops.findViewById(R.id.addnew).performClick();
        screens.settle();
        ((Spinner) crops.findViewById(R.id.content_oneprotses).findViewById(R.id.weeksfromstart)).setSelection(0);
        crops.onBackPressed();
        screens.settle();
        assertEquals(crops.getString(R.string.ERR_DUPLICATEWEEK), message());

        // Editing the third week to position 0 is refused as well; the list keeps three weeks, and
        // the third is still numbered 3.
        weekrow(crops, 2).performClick();
        screens.settle();
        ((Spinner) crops.findViewById(R.id.content_oneprotses).findViewById(R.id.weeksfromstart)).setSelection(0);
        crops.onBackPressed();
        screens.settle();
        assertEquals(crops.getString(R.string.ERR_DUPLICATEWEEK), message());
        assertEquals(3, weeks(crops).getAdapter().getItemCount());
        assertEquals("3", text(weekrow(crops, 2), R.id.weeksfromstart));
    }

    private static String picture(File dir, String name, int color) throws IOException {
        // Writes an 8 by 8 single-colour PNG under dir and returns its absolute path for a media
        // row; a file of the same name is overwritten.
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void slideshowShowsTheCropsPhotos() throws IOException {
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Tomato");
        cropsActivity crops = screens.newcrop(device);
        leave(crops, device);

        // The week and its two photos are stored as the week editor and the picture part store
        // them.
        String clientid = device.getIntent().getStringExtra("clientid");
        // The device's active season gives the id that the week row refers to.
        long seasonid = new SQLsps(device).season_getactive(clientid, true).get_id();
        SQLiteDatabase db = new SQLcreate(device).getWritableDatabase();
        // A week row with default values; insertOrThrow returns its row id, which both media rows
        // point to.
        long weekid = db.insertOrThrow("protses", null, new PROTSREC(seasonid).protsesrecput());
        String[] captions = {"First leaves", "Flowers"};
        for (int i = 0; i < 2; i++) {
            MEDIAREC media = new MEDIAREC();
            media.setProtses_id(weekid);
            // The two photos differ in colour by one, 0xFF00AA00 and 0xFF00AA01, and each has its
            // own caption.
            media.setMediafile(picture(device.getFilesDir(), "week" + i + ".png", 0xFF00AA00 + i));
            media.setFototext(captions[i]);
            db.insertOrThrow("media", null, media.mediarecput());
        }
        db.close();

        device.findViewById(R.id.currentcrop).performClick();
        cropsActivity reopened = screens.next(device, cropsActivity.class);
        // The flipper button appears only once the crop screen has loaded the photos, so the test
        // waits before checking the small slider frame.
        screens.waitfor(() -> reopened.findViewById(R.id.flipperbutton) != null);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.tinysliderframe).getVisibility());
        reopened.findViewById(R.id.flipperbutton).performClick();
        ActivityController<sliderflipperActivity> slidescreen = screens.nextcontrolled(reopened, sliderflipperActivity.class);
        sliderflipperActivity slides = slidescreen.get();
        AdapterViewFlipper flipper = slides.findViewById(R.id.flipperAdapter);
        assertEquals(2, flipper.getAdapter().getCount());
        assertEquals("First leaves", text(flipper.getCurrentView(), R.id.fototext));
        // The slideshow opens flipping on the first photo; Stop halts it and relabels the button
        // Start.
        assertTrue(flipper.isFlipping());
        Button stop = slides.findViewById(R.id.stop);
        stop.performClick();
        assertFalse(flipper.isFlipping());
        assertEquals(slides.getString(R.string.IDS_START), stop.getText().toString());
        // Recreated, the slideshow keeps its season.
        AdapterViewFlipper again = slidescreen.recreate().get().findViewById(R.id.flipperAdapter);
        assertEquals(2, again.getAdapter().getCount());

        // The crop screen turns after its week list has read the photos and before it shows them.
        List<Runnable> loads = new ArrayList<>();
        // Background tasks are queued in loads instead of running, so the test decides when each
        // one runs.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<cropsActivity> turned = Robolectric.buildActivity(cropsActivity.class, reopened.getIntent()).setup();
        while (!loads.isEmpty()) loads.remove(0).run();
        turned.recreate();
        while (!loads.isEmpty()) loads.remove(0).run();
        screens.settle();
        // The recreated screen must still show the slider frame.
        assertEquals(View.VISIBLE, turned.get().findViewById(R.id.tinysliderframe).getVisibility());
    }

    @Test
    public void weekEditorKeepsTypedValuesAndANutrientNoLongerOffered() {
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Kale");
        screens.addnutrient(device, "Grow A");
        screens.addnutrient(device, "Bloom B");
        device.findViewById(R.id.currentcrop).performClick();
        // The controller is kept so the crop screen can be paused and resumed later, as if another
        // screen had been on top.
        ActivityController<cropsActivity> control = screens.nextcontrolled(device, cropsActivity.class);
        cropsActivity crops = control.get();
        crops.findViewById(R.id.newcrop).performClick();
        screens.settle();
        crops.findViewById(R.id.showprotses).performClick();
        screens.settle();
        crops.findViewById(R.id.addnew).performClick();
        screens.settle();
        View week = crops.findViewById(R.id.content_oneprotses);
        type(week, R.id.blabla, "Before photos");
        type(week, R.id.ph, "6.1");
        type(week, R.id.dosi1, "12");
        // The camera, the gallery or a popup was on top, and the editor comes back.
        screens.comesback(control);
        // Unsaved values typed in the open week must still be there after the screen comes back.
        assertEquals("Before photos", text(week, R.id.blabla));
        assertEquals("6.1", text(week, R.id.ph));
        assertEquals("12", text(week, R.id.dosi1));
        saveweek(crops, 1);
        assertEquals("pH:6.1", text(weekrow(crops, 0), R.id.ph));
        assertTrue(text(weekrow(crops, 0), R.id.ingred1).startsWith("Grow A"));

        // Grow A is no longer offered in weekly records; the week that uses it keeps it.
        SQLiteDatabase db = new SQLcreate(device).getWritableDatabase();
        // Hides Grow A from weekly choices directly in the ingredient table.
        db.execSQL("UPDATE ingredient SET showinpage=0 WHERE name=?", new Object[]{"Grow A"});
        db.close();
        weekrow(crops, 0).performClick();
        screens.settle();
        // The editor no longer shows the hidden nutrient's line, yet saving a new note must keep
        // Grow A in the week's row.
        assertEquals(View.GONE, crops.findViewById(R.id.ingredline1).getVisibility());
        type(crops.findViewById(R.id.content_oneprotses), R.id.blabla, "Roots white");
        crops.onBackPressed();
        screens.waitfor(() -> weeks(crops).getChildAt(0) != null
                && "Roots white".equals(text(weeks(crops).getChildAt(0), R.id.blabla)));
        assertTrue(text(weekrow(crops, 0), R.id.ingred1).startsWith("Grow A"));
    }

    /** A vertical swipe on the view, as a finger makes it. */
    private static void swipe(View view) {
        // A down event at y 300, a move to 100 and an up there, 50 ms apart, make an upward drag
        // of 200 px at x 50; times start from uptimeMillis, as real events do.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 100, 0));
        screens.settle();
    }

    @Test
    public void weekListTakesASwipeWhenEmptyAndEachRowShowsOnlyItsOwnNutrients() {
        deviceActivity device = screens.virtualdevice(screens.startmain(), "Leek");
        screens.addnutrient(device, "Grow A");
        cropsActivity crops = screens.newcrop(device);
        crops.findViewById(R.id.showprotses).performClick();
        screens.settle();
        // A swipe on an empty list must not throw; leaving normally afterwards shows the screen
        // survived it.
        swipe(weeks(crops));
        leave(crops, device);

        // Sixty-two weeks: the first uses three nutrient lines, the others one.
        long seasonid = new SQLsps(device).season_getactive(device.getIntent().getStringExtra("clientid"), true).get_id();
        // The first of the ingredient spinner records fills every nutrient line.
        long nutrient = new SQLsps(device).ingredient_getspinrecs(false).get(0).get_id();
        SQLiteDatabase db = new SQLcreate(device).getWritableDatabase();
        for (int i = 0; i < 62; i++) {
            PROTSREC week = new PROTSREC(seasonid);
            week.setWeeksfromstart(i);
            week.setIngredient1_id(nutrient);
            if (i == 0) week.setIngredient2_id(nutrient);
            if (i == 0) week.setIngredient3_id(nutrient);
            // Week position i is shown in the list as i + 1.
            db.insertOrThrow("protses", null, week.protsesrecput());
        }
        db.close();
        device.findViewById(R.id.currentcrop).performClick();
        cropsActivity reopened = screens.next(device, cropsActivity.class);
        screens.waitfor(() -> weeks(reopened) != null && weeks(reopened).getAdapter() != null);
        assertEquals(View.VISIBLE, weekrow(reopened, 0).findViewById(R.id.ingred3).getVisibility());
        // Rows 2 to 8 show an empty second line and no third line, so views reused from week 1's
        // row must not keep its extra nutrients.
        for (int i = 1; i < 8; i++) {
            View row = weekrow(reopened, i);
            assertEquals(String.valueOf(i + 1), text(row, R.id.weeksfromstart));
            assertEquals("", text(row, R.id.ingred2));
            assertEquals(View.GONE, row.findViewById(R.id.ingred3).getVisibility());
        }
        // The first page holds 60 weeks; a swipe at its end adds the next ones after them.
        weekrow(reopened, 59);
        swipe(weeks(reopened));
        screens.waitfor(() -> weeks(reopened).getAdapter().getItemCount() == 62);
        // The added weeks follow the first page in order: the first row is week 1 and the last is
        // week 62.
        assertEquals("1", text(weekrow(reopened, 0), R.id.weeksfromstart));
        assertEquals("62", text(weekrow(reopened, 61), R.id.weeksfromstart));
    }
}
