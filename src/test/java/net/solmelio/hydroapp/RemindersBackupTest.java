/*
 * Robolectric tests follow a crop week's reminder from alarm scheduling, through the notification
 * job, to the tapped notification, and test the backup screen's backup and restore of the device
 * list. Weeks and crops are created either through the UI or written straight into the seasons and
 * protses tables by storecrop and storeweek. The next alarm is then chosen by
 * AlarmReceiver.setAlarmForNotification or by MainActivity's delayed scheduling. Since
 * JobScheduler here keeps no work items, runjob calls notificationService's onHandleWork by
 * reflection with the alarm's intent. The cases read the shadow AlarmManager's next alarm and its
 * saved intent to see which week it names.
 */
package net.solmelio.hydroapp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.solmelio.hydroapp.alarms.AlarmReceiver;
import net.solmelio.hydroapp.alarms.notificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersBackupTest {
    /**
     * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604800000.
     */
    private static final long WEEK = 604800000L;

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Runs notificationService on the work the receiver enqueued. JobScheduler keeps no work items
     * here, so the work is handed to the service's onHandleWork as the job would.
     */
    private static void runjob(Intent work) throws ReflectiveOperationException {
        // buildService(...).create() runs the service's onCreate before the work is handed over,
        // as the system would.
        notificationService service = Robolectric.buildService(notificationService.class).create().get();
        // getDeclaredMethod finds onHandleWork on notificationService itself, and setAccessible
        // lets the test call it; an exception it throws arrives wrapped in
        // InvocationTargetException.
        Method handle = notificationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, work);
    }

    /** Opens the drawer's "backup" entry. */
    private static backupActivity openbackup(MainActivity main) {
        ListView drawer = main.findViewById(R.id.drawer);
        // Checking the label first makes a reordered drawer fail here instead of opening some
        // other screen.
        assertEquals("Backup", drawer.getAdapter().getItem(2));
        screens.drawer(main, 2);
        return screens.next(main, backupActivity.class);
    }

    private static String status(backupActivity backup) {
        return ((TextView) backup.findViewById(R.id.backupstatus)).getText().toString();
    }

    @Test
    public void weekAlarmNotifiesOnItsDueDayAndOpensItsCrop() throws Exception {
        MainActivity main = screens.startmain();
        cropsActivity crops = screens.openweek(main, "Spring tomatoes");
        ((CheckBox) crops.findViewById(R.id.alarm)).performClick();
        shadowOf(crops).clickMenuItem(R.id.action_save);
        screens.settle();

        // Saving scheduled an exact wake-up alarm for the week, due on its day: week 1 is the
        // crop's start date.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarms()).peekNextScheduledAlarm();
        assertNotNull(scheduled);
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The extra is the week's protses row id; 0 comes back if the extra is missing, and then
        // no crop is found.
        long week = fired.getLongExtra("protses_id", 0);
        SEASREC crop = new SQLsps(crops).season_getrecord_fromprotsesid(week);
        assertEquals("Spring tomatoes", crop.getName());
        // The first week (weeksfromstart 0) is due exactly at the crop's start date, with no
        // offset.
        assertEquals(crop.getStartdate(), scheduled.getTriggerAtMs());
        assertEquals(crop.getClientid(), fired.getStringExtra("clientid"));

        // It goes off: the receiver enqueues the job, and the job posts the reminder.
        scheduled.operation.send();
        screens.settle();
        JobScheduler jobs = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1000 is the id under which the receiver's work is queued for notificationService.
        JobInfo job = jobs.getPendingJob(1000);
        assertEquals(notificationService.class.getName(), job.getService().getClassName());
        runjob(fired);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is posted under notification id 126.
        Notification reminder = shadowOf(notifications).getNotification(126);
        assertEquals("HydroCal01", reminder.getChannelId());
        assertNotNull(notifications.getNotificationChannel("HydroCal01"));
        assertEquals(main.getString(R.string.IDS_NOTIFICATIONTITLE), shadowOf(reminder).getContentTitle());
        assertEquals(main.getString(R.string.IDS_NOTIFICATIONΤΕΧΤ), shadowOf(reminder).getContentText());

        // Tapping it opens that crop; the week's reminder is then done and none is left.
        reminder.contentIntent.send();
        screens.settle();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The tapped intent is only recorded by the shadow, so the activity it names is built from
        // it by hand.
        notificationreceiveActivity receiver = Robolectric.buildActivity(notificationreceiveActivity.class, tapped).setup().get();
        cropsActivity opened = screens.next(receiver, cropsActivity.class);
        assertEquals("Spring tomatoes", opened.getSupportActionBar().getTitle().toString());
        // Opening the crop from its reminder clears the week's alarm flag to 0, and with no other
        // week flagged no alarm remains.
        assertEquals(0, new SQLsps(opened).protses_getrecord(week).getAlarm());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    /** Stores a crop (season) of a device through the app's record class; returns its id. */
    private static long storecrop(SQLiteDatabase db, String clientid, long startdate, boolean expired) {
        SEASREC crop = new SEASREC(RuntimeEnvironment.getApplication());
        crop.setClientid(clientid);
        crop.setStartdate(startdate);
        // The expired flag is stored as a byte, 1 or 0.
        crop.setExpired((byte) (expired ? 1 : 0));
        // insertOrThrow throws on a failed insert instead of returning -1, so a bad row stops the
        // case at once.
        return db.insertOrThrow("seasons", null, crop.seasonrecput());
    }

    /** Stores a week (weeksfromstart 0 is week 1) with its alarm flag; returns its id. */
    private static long storeweek(SQLiteDatabase db, long crop, int weeksfromstart, boolean alarm) {
        PROTSREC week = new PROTSREC(crop);
        week.setWeeksfromstart(weeksfromstart);
        week.setAlarm((byte) (alarm ? 1 : 0));
        return db.insertOrThrow("protses", null, week.protsesrecput());
    }

    @Test
    public void reminderIsTheEarliestUpcomingAlarmOfAnActiveCrop() {
        MainActivity main = screens.startmain();
        long now = System.currentTimeMillis();
        SQLiteDatabase db = new SQLcreate(main).getWritableDatabase();
        long started = storecrop(db, "a", now, false);
        // The due times relative to now: crop a's week 3 is now + 3 weeks, and its week 1 has no
        // alarm. Crop b, started three weeks ago, has week 1 two weeks ago and week 4 at now + 1
        // week. Crop c has ended, so the earliest upcoming one is crop b's week 4.
        long inthreeweeks = storeweek(db, started, 3, true);
        storeweek(db, started, 1, false);
        long earlier = storecrop(db, "b", now - 3 * WEEK, false);
        storeweek(db, earlier, 1, true);                       // two weeks ago: past
        long innextweek = storeweek(db, earlier, 4, true);
        long ended = storecrop(db, "c", now, true);
        storeweek(db, ended, 0, true);                         // today, but the crop has ended
        db.close();

        // MainActivity schedules the reminder a few seconds after it is resumed.
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        // Advances the main looper by four seconds so MainActivity's delayed scheduling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarms()).peekNextScheduledAlarm();
        // The trigger equals now + WEEK exactly because it comes from the stored start date and
        // not from the clock at scheduling time.
        assertEquals(now + WEEK, scheduled.getTriggerAtMs());
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(innextweek, fired.getLongExtra("protses_id", 0));
        assertEquals("b", fired.getStringExtra("clientid"));

        // Once that week's crop is opened from its reminder, the week is done and the next one
        // replaces it.
        AlarmReceiver.setAlarmForNotification(innextweek);
        // Only one alarm stays scheduled: the new one replaces the old one and is not added beside
        // it.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        scheduled = shadowOf(alarms()).peekNextScheduledAlarm();
        // Crop a's week 3 is now next: start now plus 3 weeks.
        assertEquals(now + 3 * WEEK, scheduled.getTriggerAtMs());
        assertEquals(inthreeweeks, shadowOf(scheduled.operation).getSavedIntent().getLongExtra("protses_id", 0));
        assertEquals(0, new SQLsps(main).protses_getrecord(innextweek).getAlarm());
    }

    @Test
    public void restoreBringsTheDeviceListBackToTheBackup() {
        MainActivity main = screens.startmain();
        screens.adddevice(main, "Tomatoes");
        backupActivity backup = openbackup(main);
        // Before any backup the status says there is none.
        assertEquals(main.getString(R.string.IDS_NOBACKUP), status(backup));
        backup.findViewById(R.id.backup).performClick();
        assertTrue(status(backup).startsWith(main.getString(R.string.IDS_BACKUPDONE)));
        // The status names the backup file, hydrodata.bak.
        assertTrue(status(backup).contains("hydrodata.bak"));
        // The Up button ends the backup screen, and its result goes back to main.
        shadowOf(backup).clickMenuItem(android.R.id.home);
        screens.returnresult(backup, main);

        // Peppers is added after the backup, so a restore must remove it.
        screens.adddevice(main, "Peppers");
        backup = openbackup(main);
        backup.findViewById(R.id.restore).performClick();
        screens.answer(backup, AlertDialog.BUTTON_POSITIVE);
        assertTrue(status(backup).startsWith(main.getString(R.string.IDS_RESTOREDONE)));
        shadowOf(backup).clickMenuItem(android.R.id.home);
        screens.returnresult(backup, main);

        RecyclerView list = screens.devicelist(main);
        screens.waitfor(() -> list.getChildCount() == 2);
        assertEquals("Tomatoes", screens.rowname(main, 0));
        // Row 1 is the "new device" row: Peppers is gone and only the backed-up Tomatoes remains.
        assertEquals(main.getString(R.string.IDS_NEWDEVICE), screens.rowname(main, 1));
    }

    @Test
    public void restoreNeedsABackupAndAYes() {
        MainActivity main = screens.startmain();
        backupActivity backup = openbackup(main);
        backup.findViewById(R.id.restore).performClick();
        // With no backup, Restore opens nothing and leaves the "no backup" status in place.
        assertNull(shadowOf(backup).getNextStartedActivity());
        assertEquals(main.getString(R.string.IDS_NOBACKUP), status(backup));
        backup.findViewById(R.id.backup).performClick();
        shadowOf(backup).clickMenuItem(android.R.id.home);
        screens.returnresult(backup, main);

        screens.adddevice(main, "Peppers");
        backup = openbackup(main);
        backup.findViewById(R.id.restore).performClick();
        // Answering No leaves the list as it is, so Peppers, added after the backup, is still row
        // 0.
        screens.answer(backup, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(backup).clickMenuItem(android.R.id.home);
        screens.returnresult(backup, main);
        RecyclerView list = screens.devicelist(main);
        screens.waitfor(() -> list.getChildCount() == 2);
        assertEquals("Peppers", screens.rowname(main, 0));
    }

    /** The work the next scheduled alarm delivers to AlarmReceiver. */
    private static Intent nextalarmwork() {
        // A scheduled alarm is needed here: peekNextScheduledAlarm returns null when none is left.
        return shadowOf(shadowOf(alarms()).peekNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void laterReminderOpensItsOwnWeekWhenAnEarlierOneWasNotTapped() throws Exception {
        MainActivity main = screens.startmain();
        long now = System.currentTimeMillis();
        SQLiteDatabase db = new SQLcreate(main).getWritableDatabase();
        // Crop a's week 0 is due now, and crop b's week 2 (crop b began one week ago) is due at
        // now + 1 week.
        long first = storeweek(db, storecrop(db, "a", now, false), 0, true);
        long second = storeweek(db, storecrop(db, "b", now - WEEK, false), 2, true);

        // -1 is not a row id, so no week is marked done and the call only picks the next alarm,
        // here the week due now.
        AlarmReceiver.setAlarmForNotification(-1);
        Intent work = nextalarmwork();
        assertEquals(first, work.getLongExtra("protses_id", 0));
        runjob(work);
        // The first reminder stays untapped; its week's alarm is cleared and the next one fires.
        ContentValues off = new ContentValues();
        off.put("alarm", 0);
        db.update("protses", off, "_id=?", new String[]{String.valueOf(first)});
        db.close();
        AlarmReceiver.setAlarmForNotification(-1);
        work = nextalarmwork();
        assertEquals(second, work.getLongExtra("protses_id", 0));
        runjob(work);

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both reminders use id 126, so the second replaces the first; its tap intent must name
        // week two and client "b".
        Notification reminder = shadowOf(notifications).getNotification(126);
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(second, tap.getLongExtra("protses_id", 0));
        assertEquals("b", tap.getStringExtra("clientid"));
    }

    /** The reminder key that AlarmReceiver gets when its class is loaded anew, as after a restart. */
    private static Object reloadedkey() throws Exception {
        ClassLoader app = AlarmReceiver.class.getClassLoader();
        byte[] code;
        // The class's bytes are read back from the same loader that supplied it, using its name
        // turned into a path.
        try (InputStream in = app.getResourceAsStream(AlarmReceiver.class.getName().replace('.', '/') + ".class")) {
            code = in.readAllBytes();
        }
        // A new child loader defines the class again from those bytes, so its static fields are
        // set up afresh, as after a restart; a null name lets defineClass take the name from the
        // bytes.
        Class<?> reloaded = new ClassLoader(app) {
            Class<?> define() {
                return defineClass(null, code, 0, code.length);
            }
        }.define();
        Field key = reloaded.getDeclaredField("uniquekey");
        key.setAccessible(true);
        return key.get(null);
    }

    @Test
    public void reminderKeyIsTheSameAfterARestart() throws Exception {
        Field key = AlarmReceiver.class.getDeclaredField("uniquekey");
        key.setAccessible(true);
        Object before = key.get(null);
        // The short pause makes a key taken from the clock at class load differ between the two
        // loads, which the equality check would then catch.
        Thread.sleep(5);
        // An alarm set before the restart is matched, and so cancelled, by the restarted app.
        assertEquals(before, reloadedkey());
    }
}
