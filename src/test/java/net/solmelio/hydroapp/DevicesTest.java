/*
 * Robolectric tests of the main device list and the screens reached from it. They add, rename,
 * photograph and delete virtual devices, delete devices that have crops under a settings switch,
 * and reorder and hide devices with drag gestures. Tests chain screens by hand: they start the
 * next activity from the one that launched it, act on it, wait for it to finish, and hand its
 * result back to each parent in turn, so the list reloads. Confirmations appear either as
 * AlertDialogs inside the current screen or as a separate DialogActivity, whose answer is
 * delivered to the screen that asked. Drag helpers send raw touch events at a row's handle, then
 * idle the main looper so the drop finishes.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /** Opens the device in the given row and its edit popup from the toolbar menu. */
    private static virtdevicePopUp openedit(MainActivity main, int row, deviceActivity[] device) {
        // The device screen is passed out through the one-element array, so callers can later hand
        // the popup's result and the device's result back in order.
        device[0] = screens.opendevice(main, row);
        Toolbar toolbar = device[0].findViewById(R.id.toolbar);
        // performIdentifierAction runs the menu item as if it had been tapped.
        toolbar.getMenu().performIdentifierAction(R.id.action_update, 0);
        return screens.next(device[0], virtdevicePopUp.class);
    }

    @Test
    public void startShowsTitleMenuAndNewDeviceRow() {
        MainActivity main = screens.startmain();
        assertEquals("HydroApp", main.getSupportActionBar().getTitle().toString());
        RecyclerView list = screens.devicelist(main);
        // A new main screen lists only the New device row.
        screens.waitfor(() -> list.getChildCount() == 1);
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), screens.rowname(main, 0));
    }

    @Test
    public void addVirtualDeviceAppearsInList() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        screens.adddevice(main, "Tomatoes");
        assertEquals("Tomatoes", screens.rowname(main, 0));
        // New devices are placed above the New device row, which stays last.
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), screens.rowname(main, 1));
    }

    @Test
    public void renameDeviceAndChangeItsPhoto() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        screens.adddevice(main, "Tomatoes");
        screens.havecamera();

        deviceActivity[] device = new deviceActivity[1];
        virtdevicePopUp popup = openedit(main, 0, device);
        EditText name = popup.findViewById(R.id.iotname);
        assertEquals("Tomatoes", name.getText().toString());
        name.setText("Peppers");
        popup.findViewById(R.id.camera).performClick();
        // The capture intent started by the popup is answered with a 40 by 30 bitmap in the data
        // extra, as a thumbnail result.
        Intent capture = shadowOf(popup).getNextStartedActivity();
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(popup).receiveResult(capture, Activity.RESULT_OK, photo);
        screens.settle();
        popup.findViewById(R.id.id_ok).performClick();
        screens.waitfor(popup::isFinishing);
        // Results flow from the popup to the device screen to the main screen, in that order; only
        // then does the list show the new name.
        screens.returnresult(popup, device[0]);
        screens.returnresult(device[0], main);
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 2 && screens.rowname(main, 0).equals("Peppers"));
        ImageView icon = screens.devicelist(main).getChildAt(0).findViewById(R.id.iot_class);
        // getCreatedFromResId is -1 for a drawable not made from a resource, so the icon now comes
        // from the photo rather than a default image.
        assertEquals(-1, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteDeviceAfterConfirmation() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        screens.adddevice(main, "Tomatoes");
        deviceActivity[] device = new deviceActivity[1];
        virtdevicePopUp popup = openedit(main, 0, device);
        popup.findViewById(R.id.id_delete).performClick();
        // Confirming in the popup's AlertDialog deletes the device, leaving only the New device
        // row.
        screens.answer(popup, AlertDialog.BUTTON_POSITIVE);
        screens.waitfor(popup::isFinishing);
        screens.returnresult(popup, device[0]);
        screens.returnresult(device[0], main);
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), screens.rowname(main, 0));
    }

    /** Crops of devices; the new database also holds a seed crop of no device. */
    private static int crops(Context context) {
        SQLiteDatabase db = new SQLcreate(context).getReadableDatabase();
        // Counts seasons rows with a non-empty clientid, leaving out the seed crop; COUNT(*)
        // always returns one row, so moveToFirst needs no check.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM seasons WHERE clientid <> ''", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    /** Opens the popup of the first device, taps delete and returns the confirmation screen. */
    private static DialogActivity askdelete(MainActivity main, deviceActivity[] device, virtdevicePopUp[] popup) {
        popup[0] = openedit(main, 0, device);
        popup[0].findViewById(R.id.id_delete).performClick();
        return screens.next(popup[0], DialogActivity.class);
    }

    private static String message(DialogActivity dialog) {
        // Reads the message of the AlertDialog that the DialogActivity shows.
        return shadowOf(screens.box(dialog)).getMessage().toString();
    }

    @Test
    public void deviceWithCropsIsDeletedOnlyWhenTheSettingAllows() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        screens.adddevice(main, "Tomatoes");
        deviceActivity device = screens.opendevice(main, 0);
        device.findViewById(R.id.currentcrop).performClick();
        cropsActivity crop = screens.next(device, cropsActivity.class);
        crop.findViewById(R.id.newcrop).performClick();
        // Polls the database until the new crop row exists; the count is kept to compare after the
        // refused deletion.
        screens.waitfor(() -> crops(main) > 0);
        int cropcount = crops(main);
        crop.onBackPressed();
        screens.waitfor(crop::isFinishing);
        screens.returnresult(crop, device);
        device.onBackPressed();
        screens.returnresult(device, main);

        // "No" deletes nothing and leaves the popup open
        deviceActivity[] opened = new deviceActivity[1];
        virtdevicePopUp[] popup = new virtdevicePopUp[1];
        DialogActivity dialog = askdelete(main, opened, popup);
        // The answer is given in the DialogActivity and delivered to the popup, which stays open
        // after No.
        screens.answer(dialog, popup[0], AlertDialog.BUTTON_NEGATIVE);
        assertFalse(popup[0].isFinishing());

        // by default a device with crops is kept
        popup[0].findViewById(R.id.id_delete).performClick();
        dialog = screens.next(popup[0], DialogActivity.class);
        assertEquals(main.getString(R.string.IDS_CONFIRMDEVICEDELETE), message(dialog));
        // With default settings the plain confirmation is shown, and Yes closes the popup but
        // keeps the device and all its crops, so the list still has 2 rows.
        screens.answer(dialog, popup[0], AlertDialog.BUTTON_POSITIVE);
        screens.waitfor(popup[0]::isFinishing);
        screens.returnresult(popup[0], opened[0]);
        screens.returnresult(opened[0], main);
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 2);
        assertEquals("Tomatoes", screens.rowname(main, 0));
        assertEquals(cropcount, crops(main));

        // with the setting off, the device goes with its crops
        screens.drawer(main, 1);
        settingsActivity settings = screens.next(main, settingsActivity.class);
        settings.findViewById(R.id.nodelifcrops).performClick();
        settings.onBackPressed();
        screens.returnresult(settings, main);
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 2);
        dialog = askdelete(main, opened, popup);
        // Now the question names both the device and its crops; Yes removes the device and every
        // crop of a device, leaving a count of 0.
        assertEquals(main.getString(R.string.IDS_CONFIRMDEVICEANDCROPDELETE), message(dialog));
        screens.answer(dialog, popup[0], AlertDialog.BUTTON_POSITIVE);
        screens.waitfor(popup[0]::isFinishing);
        screens.returnresult(popup[0], opened[0]);
        screens.returnresult(opened[0], main);
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        assertEquals(0, crops(main));
    }

    /** Drags the row at from, by its handle, up past the row above it. */
    private static void dragup(RecyclerView list, int from) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.handle);
        // The handle's centre in list coordinates is the row's offset, plus the handle's offset,
        // plus half its size.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // no settling after the last move: a row held above the list's top would scroll it
        // on every frame until released
        for (int step = 1; step <= 4; step++) {
            screens.settle();
            // Four moves of 0.3, 0.6, 0.9 and 1.2 row heights: with 100 px rows, the finger ends
            // 120 px above where it started, past the middle of the row above.
            float dy = -row.getHeight() * 1.2f * step / 4;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y - row.getHeight() * 1.2f, 0));
        // Idling one second lets the drop animation end so the new order is applied before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View rowof(RecyclerView list, String name) {
        // Searches only attached child rows, so a row scrolled off screen is not found and the
        // test fails with its name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError(name + " not in the list");
    }

    @Test
    public void reorderAndHideDevicesThenUseCustomSort() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Built from a launcher intent with its controller kept, so main can be paused while the
        // reorder screen is on top and resumed to reload.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();
        screens.settle();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        screens.adddevice(main, "Tomatoes");
        screens.adddevice(main, "Peppers");
        screens.adddevice(main, "Basil");

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_reorder, 0);
        reorderActivity reorder = screens.next(main, reorderActivity.class);
        // Stops main as the platform would while reorder covers it; restart().resume() brings it
        // back and refreshes the list.
        controller.pause().stop();
        RecyclerView list = reorder.findViewById(R.id.devicelistbox);
        screens.waitfor(() -> list.getChildCount() == 3);
        // Basil, the third row, is dragged above Peppers; toggling the showinpage box hides
        // Tomatoes from the main list.
        dragup(list, 2);
        rowof(list, "Tomatoes").findViewById(R.id.showinpage).performClick();
        reorder.findViewById(R.id.saveorder).performClick();
        // Saving starts a further screen with the sort question; answering Yes finishes the
        // reorder screen.
        screens.waitfor(() -> shadowOf(reorder).peekNextStartedActivity() != null);
        screens.answer(reorder, AlertDialog.BUTTON_POSITIVE);
        assertTrue(reorder.isFinishing());

        controller.restart().resume();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 3);
        // Main shows Basil, Peppers and the New device row: Tomatoes is hidden and the custom
        // order applies.
        assertEquals("Basil", screens.rowname(main, 0));
        assertEquals("Peppers", screens.rowname(main, 1));
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), screens.rowname(main, 2));
    }

    /** Opens the reorder screen from the main toolbar, keeping its controller, once it is filled. */
    private static ActivityController<reorderActivity> openreorder(MainActivity main, int rows) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_reorder, 0);
        ActivityController<reorderActivity> controller = screens.nextcontrolled(main, reorderActivity.class);
        // Waits for the given number of rows because the list fills after the screen starts.
        screens.waitfor(() -> ((RecyclerView) controller.get().findViewById(R.id.devicelistbox)).getChildCount() == rows);
        return controller;
    }

    private static String reordername(reorderActivity reorder, int position) {
        RecyclerView list = reorder.findViewById(R.id.devicelistbox);
        // Position is a child index, which matches the adapter position only while all rows fit on
        // screen.
        return ((TextView) list.getChildAt(position).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void reorderBackSavesUnlessCancelBehaviourAndSurvivesRotation() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        screens.adddevice(main, "Tomatoes");
        screens.adddevice(main, "Peppers");

        // back saves; "No" to the sort question leaves the sort mode unset
        reorderActivity reorder = openreorder(main, 2).get();
        // Dragging Peppers above Tomatoes and pressing Back saves the order; answering No to the
        // sort question finishes without writing sortdevlistnew to appPrefs.
        dragup(reorder.findViewById(R.id.devicelistbox), 1);
        reorder.onBackPressed();
        screens.waitfor(() -> shadowOf(reorder).peekNextStartedActivity() != null);
        screens.answer(reorder, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(reorder.isFinishing());
        assertFalse(main.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).contains("sortdevlistnew"));

        // the saved order comes back, also after the screen is recreated
        ActivityController<reorderActivity> controller = openreorder(main, 2);
        // recreate acts as a rotation; the reloaded list still shows the saved order.
        controller.recreate();
        reorderActivity rotated = controller.get();
        screens.waitfor(() -> ((RecyclerView) rotated.findViewById(R.id.devicelistbox)).getChildCount() == 2);
        assertEquals("Peppers", reordername(rotated, 0));
        assertEquals("Tomatoes", reordername(rotated, 1));

        // with "back discards changes" on, back leaves without saving
        main.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).edit().putBoolean("cancelbehavior", true).commit();
        dragup(rotated.findViewById(R.id.devicelistbox), 1);
        rotated.onBackPressed();
        assertTrue(rotated.isFinishing());
        // Back then finishes at once with the cancel toast, and the stored order still has Peppers
        // first.
        assertEquals(main.getString(R.string.IDS_CANCELSAVE), ShadowToast.getTextOfLatestToast());
        reorderActivity again = openreorder(main, 2).get();
        assertEquals("Peppers", reordername(again, 0));

        // save pressed while the list is still loading has nothing to store and closes
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_reorder, 0);
        reorderActivity loading = screens.next(main, reorderActivity.class);
        loading.findViewById(R.id.saveorder).performClick();
        assertTrue(loading.isFinishing());
    }

    /** Presses the device popup's camera and answers with a thumbnail, as a camera app may. */
    private static void snap(Activity popup) {
        popup.findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(popup).getNextStartedActivity();
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(popup).receiveResult(capture, Activity.RESULT_OK, photo);
        screens.settle();
    }

    @Test
    public void deviceCameraIsOfferedOnlyWhileTheDeviceHasNoPhoto() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        screens.havecamera();
        // Acts on the popup before it is saved: once a photo is taken, the camera button is
        // hidden.
        screens.adddevice(main, "Tomatoes", popup -> {
            snap(popup);
            assertEquals(View.GONE, popup.findViewById(R.id.camera).getVisibility());
        });
        // the photo removed, the camera is offered again at once
        virtdevicePopUp popup = openedit(main, 0, new deviceActivity[1]);
        // The first child of the table's first row holds the photo; a long click asks to remove
        // it, and Yes does.
        ViewGroup images = (ViewGroup) ((ViewGroup) popup.findViewById(R.id.tablecontainer)).getChildAt(0);
        images.getChildAt(0).performLongClick();
        screens.answer(popup, AlertDialog.BUTTON_POSITIVE);
        // With the photo gone, the hint asks to tap to add and the camera button shows again
        // without reopening the popup.
        assertEquals(main.getString(R.string.IDS_TAPTOADD), ((TextView) popup.findViewById(R.id.hint)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.camera).getVisibility());
    }

    /** The main screen, started from its launcher intent, with its controller kept. */
    private static ActivityController<MainActivity> startcontrolled() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        screens.settle();
        screens.waitfor(() -> screens.devicelist(controller.get()).getChildCount() == 1);
        return controller;
    }

    /** Saves the reorder screen's order, keeping the custom sort, and brings the main screen back. */
    private static void saveorder(reorderActivity reorder, ActivityController<MainActivity> controller) {
        reorder.findViewById(R.id.saveorder).performClick();
        screens.waitfor(() -> shadowOf(reorder).peekNextStartedActivity() != null);
        screens.answer(reorder, AlertDialog.BUTTON_POSITIVE);
        // After Yes keeps the custom sort, restart().resume() lets main reload its list.
        controller.restart().resume();
        screens.settle();
    }

    @Test
    public void nameOfAHiddenDeviceIsAddedAfterRotationWhileAsked() {
        ActivityController<MainActivity> controller = startcontrolled();
        MainActivity main = controller.get();
        screens.adddevice(main, "Tomatoes");
        reorderActivity reorder = openreorder(main, 1).get();
        controller.pause().stop();
        // Hiding the only device leaves main with just the New device row.
        rowof(reorder.findViewById(R.id.devicelistbox), "Tomatoes").findViewById(R.id.showinpage).performClick();
        saveorder(reorder, controller);
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);

        newdeviceActivity newdevice = screens.newvirtual(main);
        ActivityController<virtdevicePopUp> popup = screens.nextcontrolled(newdevice, virtdevicePopUp.class);
        ((EditText) popup.get().findViewById(R.id.iotname)).setText("Tomatoes");
        popup.get().findViewById(R.id.id_ok).performClick();
        DialogActivity ask = screens.next(popup.get(), DialogActivity.class);
        // A second device named Tomatoes makes the popup ask, in a DialogActivity, to confirm a
        // similar name.
        assertEquals(main.getString(R.string.IDS_CONFIRMSIMILAR), message(ask));
        // The popup is recreated while the question is open, and the answer goes to the new
        // instance, which must still add the device.
        popup.recreate();
        screens.answer(ask, popup.get(), AlertDialog.BUTTON_POSITIVE);
        screens.waitfor(popup.get()::isFinishing);
        screens.returnresult(popup.get(), newdevice);
        screens.returnresult(newdevice, main);
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 2);
        // The new Tomatoes is listed and the hidden one is not, so the list has 2 rows.
        assertEquals("Tomatoes", screens.rowname(main, 0));
    }

    /** Drags the row at from, by its handle, to the top in one quick move. */
    private static void dragtotop(RecyclerView list, int from) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.handle);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // For from 2 with 100 px rows stacked from the top, dy is -220, taking the handle's centre
        // from 250 to 30, inside the top row.
        float dy = -row.getHeight() * (from + 0.2f);
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        screens.settle();
        // the first move only makes the list hand the drag to its touch helper
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x, y - 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Idling one second lets the drop settle before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The names on the reorder screen, top to bottom as shown. */
    private static String shown(RecyclerView list) {
        // Orders rows by their drawn Y position, since child order need not match what is shown
        // after a drag; two rows at the same Y would overwrite each other.
        TreeMap<Float, String> rows = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.put(list.getChildAt(i).getY(), ((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        return String.join(" ", rows.values());
    }

    @Test
    public void dragAcrossTwoRowsStoresTheOrderShown() {
        ActivityController<MainActivity> controller = startcontrolled();
        MainActivity main = controller.get();
        screens.adddevice(main, "Tomatoes");
        screens.adddevice(main, "Peppers");
        screens.adddevice(main, "Basil");
        reorderActivity reorder = openreorder(main, 3).get();
        controller.pause().stop();
        RecyclerView list = reorder.findViewById(R.id.devicelistbox);
        assertEquals("Tomatoes Peppers Basil", shown(list));
        dragtotop(list, 2);
        // Basil passes two rows in one move and is shown first.
        assertEquals("Basil Tomatoes Peppers", shown(list));
        saveorder(reorder, controller);
        // Main then lists the three devices in the order shown, plus the New device row.
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 4);
        assertEquals("Basil Tomatoes Peppers",
                screens.rowname(main, 0) + " " + screens.rowname(main, 1) + " " + screens.rowname(main, 2));
    }
}
