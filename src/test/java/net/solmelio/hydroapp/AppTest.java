/*
 * Robolectric tests that drive the app's screens through the screens helper and check the results
 * against what the app stores in the "appPrefs" shared preferences, which prefs() reads and
 * startwith and one paid-edition test write. They cover the settings screen and the sort order it
 * sets, the about screen opened from the drawer and from a link, the upgrade button and ad banners
 * in both editions, the rate prompt, and the profile editor. Preferences written before
 * screens.startmain() take effect on that start, so each test sets them first.
 */
package net.solmelio.hydroapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static SharedPreferences prefs() {
        // The same file that library.createnewfile reads for "savepicext", so a value asserted
        // here is the one other screens see.
        return RuntimeEnvironment.getApplication().getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
    }

    /** The banner container of a screen: shown, and holding a banner only in the free edition. */
    private static int banners(View screen) {
        // The container must be visible even when it holds no banner. Only AdView children are
        // counted, so any other view inside it is ignored.
        LinearLayout container = screen.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, container.getVisibility());
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof AdView) count++;
        return count;
    }

    @Test
    public void settingsAreStoredAndTheSortModeIsUsed() {
        MainActivity main = screens.startmain();
        // The list has one row before anything is added. With the default sort, Tomatoes, which
        // was added first, is row 0.
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 1);
        screens.adddevice(main, "Tomatoes");
        screens.adddevice(main, "Basil");
        assertEquals("Tomatoes", screens.rowname(main, 0));

        // External storage is mounted before the settings screen opens; the externalsave box is
        // expected to be enabled in this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screens.drawer(main, 1);
        settingsActivity settings = screens.next(main, settingsActivity.class);
        // The three arrays are parallel by index: box id, preference key, default state. The
        // savefullsize box is stored under "savefullsizepic".
        int[] boxes = {R.id.nodelifcrops, R.id.cancelbehavior, R.id.savefullsize, R.id.autofillprotses, R.id.showph, R.id.showec};
        String[] keys = {"nodelifcrops", "cancelbehavior", "savefullsizepic", "autofillprotses", "showph", "showec"};
        boolean[] defaults = {true, false, true, true, true, true};
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = settings.findViewById(boxes[i]);
            assertEquals(keys[i], defaults[i], box.isChecked());
            box.performClick();
            // The default passed to getBoolean is the old value, so a click that stored nothing
            // fails here instead of passing by chance.
            assertEquals(keys[i], !defaults[i], prefs().getBoolean(keys[i], defaults[i]));
        }
        CheckBox external = settings.findViewById(R.id.externalsave);
        assertTrue(external.isEnabled());
        assertFalse(external.isChecked());
        external.performClick();
        // "savepicext" is the flag that makes library.createnewfile use the public folder.
        assertTrue(prefs().getBoolean("savepicext", false));
        assertTrue(((RadioButton) settings.findViewById(R.id.sorttype0)).isChecked());
        settings.findViewById(R.id.sorttype1).performClick();
        // The second sort button stores 1 under "sortdevlistnew".
        assertEquals(1, prefs().getInt("sortdevlistnew", 0));
        screens.up(settings);
        screens.returnresult(settings, main);

        // the list now comes sorted by name
        screens.waitfor(() -> screens.devicelist(main).getChildCount() == 3 && screens.rowname(main, 0).equals("Basil"));
        assertEquals("Tomatoes", screens.rowname(main, 1));

        // the screen shows what was stored
        screens.drawer(main, 1);
        settings = screens.next(main, settingsActivity.class);
        // On the second opening every box must show the flipped, stored value, not its default.
        for (int i = 0; i < boxes.length; i++)
            assertEquals(keys[i], !defaults[i], ((CheckBox) settings.findViewById(boxes[i])).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.sorttype1)).isChecked());
    }

    @Test
    public void aboutOpensFromTheDrawerAndFromALink() {
        MainActivity main = screens.startmain();
        screens.drawer(main, 4);
        aboutActivity about = screens.next(main, aboutActivity.class);
        assertEquals("HydroApp", ((TextView) about.findViewById(R.id.aboutname)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutversion)).getText().toString());
        assertEquals(main.getString(R.string.IDS_EDITIONFREE), ((TextView) about.findViewById(R.id.aboutedition)).getText().toString());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hydroapp://about"));
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        screens.settle();
        screens.next(linked, aboutActivity.class);

        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("content://notes/1"));
        MainActivity notlinked = Robolectric.buildActivity(MainActivity.class, other).setup().get();
        screens.settle();
        assertNull(shadowOf(notlinked).peekNextStartedActivity());
    }

    @Test
    public void upgradeStaysFreeAndBannersAreShown() {
        MainActivity main = screens.startmain();
        View upgrade = main.findViewById(R.id.upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        screens.settle();
        // In the test environment the purchase finds no item. The main screen stays shown, the
        // wait screen is gone, and the edition stays 1, which is the free edition with one banner.
        assertEquals("Purchase Item not Found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.screen_main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.screen_wait).getVisibility());
        assertEquals(1, new getappedition(main).getEdition());
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        assertEquals(1, banners(main.findViewById(R.id.content_frame)));

        screens.drawer(main, 1);
        settingsActivity settings = screens.next(main, settingsActivity.class);
        assertEquals(1, banners(settings.getWindow().getDecorView()));
    }

    @Test
    public void upgradeNeedsANetworkAndAPaidEditionHasNoBanners() {
        MainActivity main = screens.startmain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the click shows an alert with IDS_NEEDACTIVECONNECTION, and the
        // main screen stays in place.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.upgrade).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.IDS_NEEDACTIVECONNECTION), shadowOf(alert).getMessage().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.screen_main).getVisibility());

        // a purchase stored earlier stays in force: no upgrade button, empty banner containers
        prefs().edit().putInt("iabfailed", 1).commit();
        // With "iabfailed" stored as 1, this start is expected to behave as the paid edition: no
        // upgrade button and no banners.
        MainActivity paid = screens.startmain();
        assertEquals(View.GONE, paid.findViewById(R.id.upgrade).getVisibility());
        assertEquals(0, banners(paid.findViewById(R.id.content_frame)));
    }

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Starts the app with the rate counters as given. */
    private static MainActivity startwith(long launches, long firstlaunch) {
        prefs().edit().putLong("ratelaunchcount", launches).putLong("ratefirstlaunch", firstlaunch).commit();
        // Clearing the dialogs first means getLatestAlertDialog later returns only a dialog shown
        // by this start, or null if there was none.
        ShadowAlertDialog.reset();
        return screens.startmain();
    }

    /** Taps a button of the rate prompt, which must be showing. */
    private static void answerprompt(int which) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt must still be open, so a dialog that was already dismissed does not count as
        // answered.
        assertTrue(prompt.isShowing());
        prompt.getButton(which).performClick();
        screens.settle();
    }

    @Test
    public void rateTheAppPromptOpensTheStorePage() {
        // Four launches, the first of them three days ago, are expected to bring up the rate
        // prompt on this start.
        MainActivity main = startwith(4, System.currentTimeMillis() - 3 * DAY);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.IDS_RATETITLE), shadowOf(prompt).getTitle().toString());
        answerprompt(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.solmelio.hydroapp", store.getDataString());
        // Even with 10 launches and a first launch in 1970, no prompt appears after the positive
        // answer.
        startwith(10, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void profileSurvivesATurnBeforeItsLoadAndTakesBackAPastedYearOutOfRange() {
        ActivityController<subjecteditActivity> profile = Robolectric.buildActivity(subjecteditActivity.class,
                new Intent().putExtra("subject_id", 5L)).setup();
        // Recreating the activity right after setup simulates a screen turn before the profile of
        // subject 5 has loaded.
        profile.recreate();
        EditText year = profile.get().findViewById(R.id.bdate);
        // A year of 2999 is out of range, so the field is expected to be cleared to empty text.
        year.setText("2999");
        assertEquals("", year.getText().toString());
    }
}
