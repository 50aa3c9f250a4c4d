package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Moves through the app as a user does: starts MainActivity from its launcher intent, follows
 * the activities each screen starts, and hands their results back.
 */
final class screens {
    private screens() {
    }

    /** Runs the main looper and lets background tasks finish, until the condition holds. */
    static void waitfor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /** Lets queued work on the main looper and in background tasks settle. */
    static void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startmain() {
        forgetproviderroots();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        return main;
    }

    /** FileProvider keeps its roots in a static cache, but each test has its own folders. */
    private static void forgetproviderroots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that `from` started last, of the given class, created and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return nextcontrolled(from, cls).get();
    }

    /** As next, but keeps the controller of a screen that later comes back to the front. */
    static <T extends Activity> ActivityController<T> nextcontrolled(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /** The screen went to the back while another was on top, and comes to the front again. */
    static void comesback(ActivityController<?> controller) {
        controller.pause().stop().restart().resume();
        settle();
    }

    /** Hands a finished activity's result back to the activity that started it for result. */
    static void returnresult(Activity child, Activity parent) {
        assertTrue("the screen did not finish", child.isFinishing());
        ShadowActivity shadowchild = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadowchild.getResultCode(), shadowchild.getResultIntent());
        settle();
    }

    /** Taps an entry of the main screen's drawer. */
    static void drawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        settle();
    }

    /** Chooses an item of a screen's toolbar menu. */
    static void menu(Activity screen, int id) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Taps the Up arrow of a screen's toolbar. */
    static void up(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        settle();
    }

    /** The box that a DialogActivity shows: its MessageBoxFrag's dialog. */
    static AlertDialog box(DialogActivity dialog) {
        return (AlertDialog) ((MessageBoxFrag) dialog.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** Taps a real button of the box that `dialog` shows and hands the answer back to `parent`. */
    static void answer(DialogActivity dialog, Activity parent, int button) {
        box(dialog).getButton(button).performClick();
        settle();
        returnresult(dialog, parent);
    }

    /** Answers the confirmation box (DialogActivity) that `parent` opened, with the given button. */
    static void answer(Activity parent, int button) {
        answer(next(parent, DialogActivity.class), parent, button);
    }

    /** Picks a day in the date picker that a tap on the field opened. */
    static void pickdate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The device has a camera app that answers ACTION_IMAGE_CAPTURE. */
    static void havecamera() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The main screen's device list. */
    static RecyclerView devicelist(MainActivity main) {
        return main.findViewById(R.id.devicelistbox);
    }

    /** The name shown in a row of the main screen's device list. */
    static String rowname(MainActivity main, int position) {
        return ((TextView) devicelist(main).getChildAt(position).findViewById(R.id.iot_name)).getText().toString();
    }

    /** Taps the "new device" row (the list's last) and "virtual device"; returns the new device screen. */
    static newdeviceActivity newvirtual(MainActivity main) {
        RecyclerView list = devicelist(main);
        list.getChildAt(list.getChildCount() - 1).performClick();
        newdeviceActivity newdevice = next(main, newdeviceActivity.class);
        newdevice.findViewById(R.id.virtualdevice).performClick();
        return newdevice;
    }

    /** Adds a virtual device through the "new device" row and waits for its row in the list. */
    static void adddevice(MainActivity main, String name) {
        adddevice(main, name, popup -> { });
    }

    /** As adddevice, doing `first` (e.g. taking a photo) in the device's popup before naming it. */
    static void adddevice(MainActivity main, String name, Consumer<virtdevicePopUp> first) {
        waitfor(() -> devicelist(main).getChildCount() >= 1);
        int rows = devicelist(main).getChildCount();
        newdeviceActivity newdevice = newvirtual(main);
        virtdevicePopUp popup = next(newdevice, virtdevicePopUp.class);
        first.accept(popup);
        ((EditText) popup.findViewById(R.id.iotname)).setText(name);
        popup.findViewById(R.id.id_ok).performClick();
        waitfor(popup::isFinishing);
        returnresult(popup, newdevice);
        returnresult(newdevice, main);
        waitfor(() -> devicelist(main).getChildCount() == rows + 1);
    }

    /** Opens the device in the given row of the main screen's list. */
    static deviceActivity opendevice(MainActivity main, int row) {
        devicelist(main).getChildAt(row).performClick();
        return next(main, deviceActivity.class);
    }

    /** Adds the first virtual device from the main screen, as a user does, and opens it. */
    static deviceActivity virtualdevice(MainActivity main, String name) {
        waitfor(() -> devicelist(main).getChildCount() == 1);
        adddevice(main, name);
        return opendevice(main, 0);
    }

    /** Starts a new crop of the device's current crop screen and returns that screen. */
    static cropsActivity newcrop(deviceActivity device) {
        device.findViewById(R.id.currentcrop).performClick();
        cropsActivity crops = next(device, cropsActivity.class);
        Button newcrop = crops.findViewById(R.id.newcrop);
        assertEquals(View.VISIBLE, newcrop.getVisibility());
        assertEquals(View.GONE, crops.findViewById(R.id.cropsection).getVisibility());
        newcrop.performClick();
        waitfor(() -> newcrop.getVisibility() == View.GONE);
        return crops;
    }

    /** Adds a nutrient through the device's nutrient list: dose units ml per 10 l. */
    static void addnutrient(deviceActivity device, String name) {
        device.findViewById(R.id.ingredients).performClick();
        ingredListActivity list = next(device, ingredListActivity.class);
        list.findViewById(R.id.addnew).performClick();
        ingredientsActivity edit = next(list, ingredientsActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        ((Spinner) edit.findViewById(R.id.units)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.contunits)).setSelection(2);
        edit.onBackPressed();
        returnresult(edit, list);
        list.onBackPressed();
        returnresult(list, device);
    }

    /**
     * Goes from MainActivity to a new week's editor: adds a device "Tomatoes" and a nutrient,
     * starts a crop named cropname, opens its weekly log and taps "add".
     */
    static cropsActivity openweek(MainActivity main, String cropname) {
        adddevice(main, "Tomatoes");
        RecyclerView list = devicelist(main);
        for (int i = 0; i < list.getChildCount(); i++)
            if (rowname(main, i).equals("Tomatoes")) list.getChildAt(i).performClick();
        deviceActivity device = next(main, deviceActivity.class);

        addnutrient(device, "Grow A");
        cropsActivity crops = newcrop(device);
        ((EditText) crops.findViewById(R.id.cropname)).setText(cropname);
        crops.findViewById(R.id.showprotses).performClick();
        settle();
        crops.findViewById(R.id.addnew).performClick();
        settle();
        return crops;
    }
}
