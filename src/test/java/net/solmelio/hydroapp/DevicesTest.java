package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private static RecyclerView devicelist(MainActivity main) {
        return main.findViewById(R.id.devicelistbox);
    }

    private static String rowname(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.iot_name)).getText().toString();
    }

    /** Adds a virtual device through the "new device" row, as in the add test. */
    private static void adddevice(MainActivity main, String name) {
        RecyclerView list = devicelist(main);
        int rows = list.getChildCount();
        list.getChildAt(rows - 1).performClick();
        newdeviceActivity newdevice = screens.next(main, newdeviceActivity.class);
        newdevice.findViewById(R.id.virtualdevice).performClick();
        virtdevicePopUp popup = screens.next(newdevice, virtdevicePopUp.class);
        ((EditText) popup.findViewById(R.id.iotname)).setText(name);
        popup.findViewById(R.id.id_ok).performClick();
        screens.waitfor(popup::isFinishing);
        screens.returnresult(popup, newdevice);
        screens.returnresult(newdevice, main);
        screens.waitfor(() -> devicelist(main).getChildCount() == rows + 1);
    }

    /** Opens the device in the given row and its edit popup from the toolbar menu. */
    private static virtdevicePopUp openedit(MainActivity main, int row, deviceActivity[] device) {
        devicelist(main).getChildAt(row).performClick();
        device[0] = screens.next(main, deviceActivity.class);
        Toolbar toolbar = device[0].findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_update, 0);
        return screens.next(device[0], virtdevicePopUp.class);
    }

    /** Answers the confirmation box that DialogActivity shows, with its real button. */
    private static void answer(DialogActivity dialog, int which) {
        DialogFragment box = (DialogFragment) dialog.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) box.getDialog()).getButton(which).performClick();
        screens.settle();
    }

    @Test
    public void startShowsTitleMenuAndNewDeviceRow() {
        MainActivity main = screens.startmain();
        assertEquals("HydroApp", main.getSupportActionBar().getTitle().toString());
        RecyclerView list = devicelist(main);
        screens.waitfor(() -> list.getChildCount() == 1);
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), rowname(list, 0));
    }

    @Test
    public void addVirtualDeviceAppearsInList() {
        MainActivity main = screens.startmain();
        RecyclerView list = devicelist(main);
        screens.waitfor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        newdeviceActivity newdevice = screens.next(main, newdeviceActivity.class);
        newdevice.findViewById(R.id.virtualdevice).performClick();
        virtdevicePopUp popup = screens.next(newdevice, virtdevicePopUp.class);
        ((EditText) popup.findViewById(R.id.iotname)).setText("Tomatoes");
        popup.findViewById(R.id.id_ok).performClick();
        screens.waitfor(popup::isFinishing);
        screens.returnresult(popup, newdevice);
        screens.returnresult(newdevice, main);
        RecyclerView relist = devicelist(main);
        screens.waitfor(() -> relist.getChildCount() == 2);
        assertEquals("Tomatoes", rowname(relist, 0));
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), rowname(relist, 1));
    }

    @Test
    public void renameDeviceAndChangeItsPhoto() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> devicelist(main).getChildCount() == 1);
        adddevice(main, "Tomatoes");
        PackageManager pm = main.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        deviceActivity[] device = new deviceActivity[1];
        virtdevicePopUp popup = openedit(main, 0, device);
        EditText name = popup.findViewById(R.id.iotname);
        assertEquals("Tomatoes", name.getText().toString());
        name.setText("Peppers");
        popup.findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(popup).getNextStartedActivity();
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(popup).receiveResult(capture, Activity.RESULT_OK, photo);
        screens.settle();
        popup.findViewById(R.id.id_ok).performClick();
        screens.waitfor(popup::isFinishing);
        screens.returnresult(popup, device[0]);
        screens.returnresult(device[0], main);
        screens.waitfor(() -> devicelist(main).getChildCount() == 2 && rowname(devicelist(main), 0).equals("Peppers"));
        ImageView icon = devicelist(main).getChildAt(0).findViewById(R.id.iot_class);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void deleteDeviceAfterConfirmation() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> devicelist(main).getChildCount() == 1);
        adddevice(main, "Tomatoes");
        deviceActivity[] device = new deviceActivity[1];
        virtdevicePopUp popup = openedit(main, 0, device);
        popup.findViewById(R.id.id_delete).performClick();
        DialogActivity dialog = screens.next(popup, DialogActivity.class);
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        screens.returnresult(dialog, popup);
        screens.waitfor(popup::isFinishing);
        screens.returnresult(popup, device[0]);
        screens.returnresult(device[0], main);
        screens.waitfor(() -> devicelist(main).getChildCount() == 1);
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), rowname(devicelist(main), 0));
    }

    /** Crops of devices; the new database also holds a seed crop of no device. */
    private static int crops(Context context) {
        SQLiteDatabase db = new SQLcreate(context).getReadableDatabase();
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
        DialogFragment box = (DialogFragment) dialog.getSupportFragmentManager().findFragmentByTag("dialog");
        return shadowOf((AlertDialog) box.getDialog()).getMessage().toString();
    }

    @Test
    public void deviceWithCropsIsDeletedOnlyWhenTheSettingAllows() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> devicelist(main).getChildCount() == 1);
        adddevice(main, "Tomatoes");
        devicelist(main).getChildAt(0).performClick();
        deviceActivity device = screens.next(main, deviceActivity.class);
        device.findViewById(R.id.currentcrop).performClick();
        cropsActivity crop = screens.next(device, cropsActivity.class);
        crop.findViewById(R.id.newcrop).performClick();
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
        answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        screens.returnresult(dialog, popup[0]);
        assertFalse(popup[0].isFinishing());

        // by default a device with crops is kept
        popup[0].findViewById(R.id.id_delete).performClick();
        dialog = screens.next(popup[0], DialogActivity.class);
        assertEquals(main.getString(R.string.IDS_CONFIRMDEVICEDELETE), message(dialog));
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        screens.returnresult(dialog, popup[0]);
        screens.waitfor(popup[0]::isFinishing);
        screens.returnresult(popup[0], opened[0]);
        screens.returnresult(opened[0], main);
        screens.waitfor(() -> devicelist(main).getChildCount() == 2);
        assertEquals("Tomatoes", rowname(devicelist(main), 0));
        assertEquals(cropcount, crops(main));

        // with the setting off, the device goes with its crops
        ListView drawer = main.findViewById(R.id.drawer);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        settingsActivity settings = screens.next(main, settingsActivity.class);
        settings.findViewById(R.id.nodelifcrops).performClick();
        settings.onBackPressed();
        screens.returnresult(settings, main);
        screens.waitfor(() -> devicelist(main).getChildCount() == 2);
        dialog = askdelete(main, opened, popup);
        assertEquals(main.getString(R.string.IDS_CONFIRMDEVICEANDCROPDELETE), message(dialog));
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        screens.returnresult(dialog, popup[0]);
        screens.waitfor(popup[0]::isFinishing);
        screens.returnresult(popup[0], opened[0]);
        screens.returnresult(opened[0], main);
        screens.waitfor(() -> devicelist(main).getChildCount() == 1);
        assertEquals(0, crops(main));
    }

    /** Drags the row at from, by its handle, up past the row above it. */
    private static void dragup(RecyclerView list, int from) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.handle);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // no settling after the last move: a row held above the list's top would scroll it
        // on every frame until released
        for (int step = 1; step <= 4; step++) {
            screens.settle();
            float dy = -row.getHeight() * 1.2f * step / 4;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y - row.getHeight() * 1.2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View rowof(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError(name + " not in the list");
    }

    @Test
    public void reorderAndHideDevicesThenUseCustomSort() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();
        screens.settle();
        screens.waitfor(() -> devicelist(main).getChildCount() == 1);
        adddevice(main, "Tomatoes");
        adddevice(main, "Peppers");
        adddevice(main, "Basil");

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_reorder, 0);
        reorderActivity reorder = screens.next(main, reorderActivity.class);
        controller.pause().stop();
        RecyclerView list = reorder.findViewById(R.id.devicelistbox);
        screens.waitfor(() -> list.getChildCount() == 3);
        dragup(list, 2);
        rowof(list, "Tomatoes").findViewById(R.id.showinpage).performClick();
        reorder.findViewById(R.id.saveorder).performClick();
        screens.waitfor(() -> shadowOf(reorder).peekNextStartedActivity() != null);
        DialogActivity dialog = screens.next(reorder, DialogActivity.class);
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        screens.returnresult(dialog, reorder);
        assertTrue(reorder.isFinishing());

        controller.restart().resume();
        screens.waitfor(() -> devicelist(main).getChildCount() == 3);
        assertEquals("Basil", rowname(devicelist(main), 0));
        assertEquals("Peppers", rowname(devicelist(main), 1));
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), rowname(devicelist(main), 2));
    }

    /** Opens the reorder screen from the main toolbar, keeping its controller, once it is filled. */
    private static ActivityController<reorderActivity> openreorder(MainActivity main, int rows) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_reorder, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(reorderActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<reorderActivity> controller = Robolectric.buildActivity(reorderActivity.class, intent).setup();
        screens.waitfor(() -> ((RecyclerView) controller.get().findViewById(R.id.devicelistbox)).getChildCount() == rows);
        return controller;
    }

    private static String reordername(reorderActivity reorder, int position) {
        RecyclerView list = reorder.findViewById(R.id.devicelistbox);
        return ((TextView) list.getChildAt(position).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void reorderBackSavesUnlessCancelBehaviourAndSurvivesRotation() {
        MainActivity main = screens.startmain();
        screens.waitfor(() -> devicelist(main).getChildCount() == 1);
        adddevice(main, "Tomatoes");
        adddevice(main, "Peppers");

        // back saves; "No" to the sort question leaves the sort mode unset
        reorderActivity reorder = openreorder(main, 2).get();
        dragup(reorder.findViewById(R.id.devicelistbox), 1);
        reorder.onBackPressed();
        screens.waitfor(() -> shadowOf(reorder).peekNextStartedActivity() != null);
        DialogActivity dialog = screens.next(reorder, DialogActivity.class);
        answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        screens.returnresult(dialog, reorder);
        assertTrue(reorder.isFinishing());
        assertFalse(main.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).contains("sortdevlistnew"));

        // the saved order comes back, also after the screen is recreated
        ActivityController<reorderActivity> controller = openreorder(main, 2);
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
        assertEquals(main.getString(R.string.IDS_CANCELSAVE), ShadowToast.getTextOfLatestToast());
        reorderActivity again = openreorder(main, 2).get();
        assertEquals("Peppers", reordername(again, 0));
    }
}
