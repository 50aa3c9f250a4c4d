/*
 * Robolectric tests for taking, captioning, sharing, removing and picking photos for virtual
 * devices and crop weeks. takepicture plays the part of the camera app: it reads the capture
 * intent out of the chooser the app started for a result, writes a small green JPEG into the file
 * the app named, and delivers RESULT_OK with no data, optionally to a screen rebuilt while the
 * camera was open. The picture grid is read row by row: images, then captions for weeks only, then
 * share icons. media queries the media and week tables directly, so tests check what a save stored
 * apart from what the screens show.
 */
package net.solmelio.hydroapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /** Adds a virtual device, taking its photo with the camera first; returns the photo file. */
    private static File adddevice(MainActivity main, String name) {
        // A one-element array lets the lambda below hand out the file, since a lambda cannot
        // assign to a local variable.
        File[] photo = new File[1];
        screens.adddevice(main, name, popup -> photo[0] = takepicture(popup));
        return photo[0];
    }

    /**
     * Presses the camera button, then answers the camera as a camera app does: the picture is
     * written to the file the app asked for and RESULT_OK comes back without data.
     */
    private static File takepicture(Activity host) {
        return takepicture(host, camera -> camera);
    }

    /** As takepicture; `meanwhile` runs while the camera app is open and returns the result's receiver. */
    private static File takepicture(Activity host, UnaryOperator<Activity> meanwhile) {
        host.findViewById(R.id.camera).performClick();
        // The app starts a chooser for a result; the capture intent sits inside it and the
        // expected request code is 113.
        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(113, chooser.requestCode);
        Intent capture = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must come from the app's FileProvider authority, not be a file Uri.
        assertEquals("net.solmelio.hydroapp.provider", output.getAuthority());
        // The provider's "pictures" root is the app's external Pictures folder.
        File file = new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The app creates the empty file before starting the camera; the test only fills it.
        assertTrue(file.exists());
        // A 40 by 30 picture lets later checks tell the photo apart by its width of 40.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The result goes to whatever activity meanwhile returns, so a rebuilt screen can receive
        // it instead of the original.
        shadowOf(meanwhile.apply(host)).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // Results and the grid update may be posted to the main looper, so it is run before the
        // file is returned.
        screens.settle();
        return file;
    }

    private static LinearLayout grid(Activity host) {
        return host.findViewById(R.id.tablecontainer);
    }

    /** Row `row` of the picture grid: 0 images, then captions (not for devices), then share icons. */
    private static ViewGroup gridrow(Activity host, int row) {
        return (ViewGroup) grid(host).getChildAt(row);
    }

    private static String text(Activity host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    @Test
    public void devicePhotoIsListedAndViewedInGridAndFullScreen() {
        screens.havecamera();
        MainActivity main = screens.startmain();
        File photo = adddevice(main, "Tomatoes");

        ImageView icon = screens.devicelist(main).getChildAt(0).findViewById(R.id.iot_class);
        // A drawable not made from a resource reports -1, which shows the list icon is the photo
        // and not a class icon.
        assertEquals(-1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        ActivityController<picturecolazActivity> colazscreen = screens.nextcontrolled(main, picturecolazActivity.class);
        picturecolazActivity colaz = colazscreen.get();
        // A device's picture is only viewed here: no camera, no caption row.
        assertEquals(View.GONE, colaz.findViewById(R.id.camera).getVisibility());
        assertEquals(main.getString(R.string.IDS_TAPTOVIEW), text(colaz, R.id.hint));
        // A device grid has an image row and a share row, with no caption row between them.
        assertEquals(2, grid(colaz).getChildCount());
        gridrow(colaz, 0).getChildAt(0).performClick();
        pictureActivity full = screens.next(colaz, pictureActivity.class);
        assertEquals(photo.getAbsolutePath(), full.getIntent().getStringExtra("photofile"));
        ImageView picture = full.findViewById(R.id.picture);
        assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // the grid keeps what was done in it when the screen is recreated
        gridrow(colaz, 0).getChildAt(0).performLongClick();
        screens.answer(colaz, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, grid(colaz).getChildCount());
        colazscreen.recreate();
        screens.settle();
        assertEquals(0, grid(colazscreen.get()).getChildCount());

        deviceActivity device = screens.opendevice(main, 0);
        ImageView foto = device.findViewById(R.id.foto);
        assertEquals(View.VISIBLE, foto.getVisibility());
        // The device screen shows the photo as a bitmap rather than a resource image.
        assertTrue(foto.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void cameraPhotoArrivesInAScreenRebuiltMeanwhile() {
        screens.havecamera();
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        ActivityController<virtdevicePopUp> popup = screens.nextcontrolled(screens.newvirtual(main), virtdevicePopUp.class);
        List<ActivityController<virtdevicePopUp>> rebuilt = new ArrayList<>();
        File photo = takepicture(popup.get(), host -> {
            // The system ends the screen behind the camera and builds it anew, up to started, for the result.
            Bundle state = new Bundle();
            // Saving the state before destroy lets the new instance restore it, as the system does
            // after ending a screen behind the camera.
            popup.pause().stop().saveInstanceState(state).destroy();
            // The rebuilt screen gets the same intent and is only started, so the camera result
            // reaches it before resume.
            rebuilt.add(Robolectric.buildActivity(virtdevicePopUp.class, host.getIntent())
                    .create(state).start().restoreInstanceState(state).postCreate(state));
            return rebuilt.get(0).get();
        });
        // Resuming after the result checks the photo arrived even though the original instance no
        // longer exists.
        virtdevicePopUp again = rebuilt.get(0).resume().visible().get();
        screens.settle();
        gridrow(again, 0).getChildAt(0).performClick();
        // Pressing the image starts the full-screen viewer with the photo's absolute path as the
        // photofile extra.
        assertEquals(photo.getAbsolutePath(), shadowOf(again).getNextStartedActivity().getStringExtra("photofile"));
    }

    @Test
    public void weekPhotoIsCaptionedSharedSavedAndShownFromTheWeekList() {
        screens.havecamera();
        MainActivity main = screens.startmain();
        cropsActivity crops = screens.openweek(main, "Spring");
        File photo = takepicture(crops);
        // With one photo the hint invites adding more; with none it reads differently, as the
        // removal test shows.
        assertEquals(main.getString(R.string.IDS_TAPTOADDMORE), text(crops, R.id.hint));

        TextView caption = (TextView) gridrow(crops, 1).getChildAt(0);
        // A photo with no caption shows a placeholder text in the caption row.
        assertEquals(main.getString(R.string.IDS_FOTOTEXT), caption.getText().toString());
        caption.performClick();
        virtdevicePopUp editor = screens.next(crops, virtdevicePopUp.class);
        // The caption editor starts empty, not with the placeholder, so the placeholder is never
        // edited as if it were text.
        assertEquals("", ((EditText) editor.findViewById(R.id.iotname)).getText().toString());
        ((EditText) editor.findViewById(R.id.iotname)).setText("First leaves");
        editor.findViewById(R.id.id_ok).performClick();
        // Returning the editor's result to the week screen is what puts the new caption in the
        // grid.
        screens.returnresult(editor, crops);
        assertEquals("First leaves", ((TextView) gridrow(crops, 1).getChildAt(0)).getText().toString());

        gridrow(crops, 2).getChildAt(0).performClick();
        Intent chooser = shadowOf(crops).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The caption becomes the subject of the shared message.
        assertEquals("First leaves", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Another app reads the picture through the provider, never through a file:// Uri.
        assertEquals(FileProvider.getUriForFile(crops, "net.solmelio.hydroapp.provider", photo),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back saves the week and shows the list; the week's photo opens its grid.
        crops.onBackPressed();
        RecyclerView weeks = crops.findViewById(R.id.recyclerView);
        screens.waitfor(() -> weeks.getChildCount() == 1);
        View fotobutton = weeks.getChildAt(0).findViewById(R.id.foto);
        // The photo button on a week row appears only when the week has photos, as the removal
        // test shows after the last one goes.
        assertEquals(View.VISIBLE, fotobutton.getVisibility());
        fotobutton.performClick();
        picturecolazActivity colaz = screens.next(crops, picturecolazActivity.class);
        assertEquals(View.GONE, colaz.findViewById(R.id.camera).getVisibility());
        // The week's grid built from stored records holds the one photo and its saved caption.
        assertEquals(1, gridrow(colaz, 0).getChildCount());
        assertEquals("First leaves", ((TextView) gridrow(colaz, 1).getChildAt(0)).getText().toString());
    }

    @Test
    public void removingAPhotoAsksFirstAndDropsItFromWeekAndDevice() {
        screens.havecamera();
        MainActivity main = screens.startmain();
        adddevice(main, "Basil");
        cropsActivity crops = screens.openweek(main, "Spring");
        takepicture(crops);
        takepicture(crops);
        // Each camera round adds one image, so two rounds give two images in row 0.
        assertEquals(2, gridrow(crops, 0).getChildCount());

        // "No" keeps both pictures; "yes" removes the one pressed.
        gridrow(crops, 0).getChildAt(1).performLongClick();
        screens.answer(crops, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, gridrow(crops, 0).getChildCount());
        gridrow(crops, 0).getChildAt(1).performLongClick();
        screens.answer(crops, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, gridrow(crops, 0).getChildCount());
        gridrow(crops, 0).getChildAt(0).performLongClick();
        screens.answer(crops, AlertDialog.BUTTON_POSITIVE);
        // Removing the last photo leaves no rows at all, not empty rows.
        assertEquals(0, grid(crops).getChildCount());
        assertEquals(main.getString(R.string.IDS_TAPTOADD), text(crops, R.id.hint));
        crops.onBackPressed();
        RecyclerView weeks = crops.findViewById(R.id.recyclerView);
        screens.waitfor(() -> weeks.getChildCount() == 1);
        assertEquals(View.GONE, weeks.getChildAt(0).findViewById(R.id.foto).getVisibility());

        // A device keeps one picture: its editor shows no camera while it has one.
        deviceActivity device = screens.opendevice(main, 0);
        // The device's update menu item opens the same popup used for adding a device, here as its
        // editor.
        shadowOf(device).clickMenuItem(R.id.action_update);
        virtdevicePopUp popup = screens.next(device, virtdevicePopUp.class);
        // A device keeps a single picture, so the camera is hidden while it has one.
        assertEquals(View.GONE, popup.findViewById(R.id.camera).getVisibility());
        assertEquals(main.getString(R.string.IDS_TAPTODEVICEPIC), text(popup, R.id.hint));
        gridrow(popup, 0).getChildAt(0).performLongClick();
        screens.answer(popup, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, grid(popup).getChildCount());
        popup.findViewById(R.id.id_ok).performClick();
        screens.waitfor(popup::isFinishing);
        screens.returnresult(popup, device);
        screens.returnresult(device, main);
        RecyclerView relist = screens.devicelist(main);
        // The main list is rebuilt after the device result comes back, and the test waits for its
        // three rows.
        screens.waitfor(() -> relist.getChildCount() == 3);
        ImageView icon = relist.getChildAt(0).findViewById(R.id.iot_class);
        // With its photo removed the device icon falls back to a class resource image.
        assertEquals(R.drawable.iotclass2, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void galleryPickWaitsForTheStoragePermission() {
        screens.havecamera();
        MainActivity main = screens.startmain();
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        virtdevicePopUp popup = screens.next(screens.newvirtual(main), virtdevicePopUp.class);

        // Refused: the app explains, the user cancels, and no gallery opens.
        popup.findViewById(R.id.camera).performLongClick();
        grandpermissions ask = screens.next(popup, grandpermissions.class);
        // The permission screen is started with 114 in its "tipos" extra.
        assertEquals(114, ask.getIntent().getIntExtra("tipos", 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screens.settle();
        screens.returnresult(ask, popup);
        assertNull(shadowOf(popup).getNextStartedActivity());

        // Refused in the system's question: the app says so, and no gallery opens.
        popup.findViewById(R.id.camera).performLongClick();
        ask = screens.next(popup, grandpermissions.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.settle();
        // After the positive answer the system permission request is started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(ask).getNextStartedActivity().getAction());
        ShadowToast.reset();
        // The denial is delivered by hand with request code 114, standing in for the system's
        // answer.
        ask.onRequestPermissionsResult(114, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.IDS_EXTWRITEPERMISSIONDENY), ShadowToast.getTextOfLatestToast());
        screens.returnresult(ask, popup);
        assertNull(shadowOf(popup).getNextStartedActivity());

        // Granted: the gallery is asked for an image.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        popup.findViewById(R.id.camera).performLongClick();
        ask = screens.next(popup, grandpermissions.class);
        screens.returnresult(ask, popup);
        ShadowActivity.IntentForResult chooser = shadowOf(popup).getNextStartedActivityForResult();
        // The gallery chooser uses request code 112, unlike the camera's 113.
        assertEquals(112, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/*", pick.getType());
    }

    /** The media rows of the week with the given week number (0 is week 1): file and caption. */
    private static List<String> media(Activity host, int weeksfromstart) {
        // Each row reads "file|caption" in insertion order, so tests compare stored records
        // against expected paths and captions.
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new SQLcreate(host).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT m.mediafile, m.fototext FROM media m JOIN protses p ON p._id = m.protses_id"
                + " WHERE p.weeksfromstart = ? ORDER BY m._id", new String[]{String.valueOf(weeksfromstart)})) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0) + "|" + cursor.getString(1));
        }
        // Each call opens its own helper, so the database is closed before returning.
        db.close();
        return rows;
    }

    @Test
    public void refusedSaveKeepsEveryPhotoAndNoPlaceholderCaptionIsStored() {
        screens.havecamera();
        MainActivity main = screens.startmain();
        cropsActivity crops = screens.openweek(main, "Spring");
        // Back here stores the empty week 1 opened by openweek, so it exists before the new week
        // is added.
        crops.onBackPressed();
        RecyclerView weeks = crops.findViewById(R.id.recyclerView);
        screens.waitfor(() -> weeks.getChildCount() == 1);

        // A new week with two uncaptioned photos is first saved as week 1, which exists.
        crops.findViewById(R.id.addnew).performClick();
        screens.settle();
        File first = takepicture(crops);
        File second = takepicture(crops);
        Spinner week = crops.findViewById(R.id.content_oneprotses).findViewById(R.id.weeksfromstart);
        week.setSelection(0);
        screens.menu(crops, R.id.action_save);
        // Choosing week 1 again is refused with a duplicate message, and both photos must survive
        // it.
        assertEquals(main.getString(R.string.ERR_DUPLICATEWEEK),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        week.setSelection(1);
        // Moving to position 1 (week 2) lets back store the week with its photos.
        crops.onBackPressed();
        screens.waitfor(() -> weeks.getChildCount() == 2);
        // An uncaptioned photo is stored with a single space as caption, not with the placeholder
        // shown in the grid.
        List<String> stored = Arrays.asList(first.getAbsolutePath() + "| ", second.getAbsolutePath() + "| ");
        assertEquals(stored, media(crops, 1));

        // The same for a stored week that is edited.
        weeks.getChildAt(1).performClick();
        screens.settle();
        Spinner edited = crops.findViewById(R.id.content_oneprotses).findViewById(R.id.weeksfromstart);
        edited.setSelection(0);
        screens.menu(crops, R.id.action_save);
        edited.setSelection(1);
        crops.onBackPressed();
        screens.settle();
        assertEquals(stored, media(crops, 1));
    }
}
