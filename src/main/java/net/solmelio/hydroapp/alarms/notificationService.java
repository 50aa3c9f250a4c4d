/*
 * Turns a queued reminder intent from AlarmReceiver into a posted notification. It reads the
 * title, text and icon bytes from the extras. It makes a tap PendingIntent that opens
 * notificationreceiveActivity with the same protses_id and clientid. It builds the notification
 * separately for Android O and later and for older releases, then posts it under one fixed id, so
 * a new reminder replaces the one still shown.
 */
package net.solmelio.hydroapp.alarms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.JobIntentService;

import net.solmelio.hydroapp.notificationreceiveActivity;

public class notificationService extends JobIntentService {
    // Job-ID must be unique across your whole app.
    private static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService needs the same job id on every enqueue for this class, so all reminders
        // share JOB_ID.
        enqueueWork(context, notificationService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        String play = intent.getStringExtra("play");

        //get icon of notification
        Bitmap bmnotificationicon = null;
        byte[] byteArray = intent.getByteArrayExtra("appicon");
        if (byteArray != null){
            bmnotificationicon = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }

        // A missing id arrives as 0.
        long protses_id = intent.getLongExtra("protses_id", 0L);
        String clientid = intent.getStringExtra("clientid");
        Intent intent2 = new Intent(getApplicationContext(), notificationreceiveActivity.class);
        intent2.putExtra("protses_id", protses_id);
        intent2.putExtra("clientid", clientid);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. FLAG_UPDATE_CURRENT puts this
        // week's extras into a PendingIntent still held by an earlier, untapped reminder.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService
                (NOTIFICATION_SERVICE);

        Notification notification = null;
        // From O the builder needs a channel id, and the channel supplies sound, vibration and
        // importance. That is why only the older branch sets them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification.Builder builder = new Notification.Builder(this, "HydroCal01");
            builder.setColorized(true);
            builder.setContentTitle(title);
            builder.setContentText(text);
            if (bmnotificationicon != null) {
                builder.setLargeIcon(bmnotificationicon);
            }
            builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            // Ongoing keeps the notification from being swiped away, while auto-cancel still
            // removes it when tapped.
            builder.setOngoing(true);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setColor(Color.parseColor("#009900"));
            notification = builder.build();
        } else {
            final Notification.Builder builder = new Notification.Builder(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (bmnotificationicon != null) {
                    builder.setLargeIcon(bmnotificationicon);
                }
                builder.setAutoCancel(true);
                builder.setOngoing(true);

                // The pattern alternates off and on in milliseconds: wait 1 s, vibrate 1 s, wait 1
                // s, vibrate 1 s, wait 1 s.
                final long[] VIBRATION_PATTERN = {
                        1000, 1000, 1000, 1000, 1000
                };

                builder.setVibrate(VIBRATION_PATTERN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                    int greenColor = Color.parseColor("#009900");
                    builder.setColor(greenColor);
                }
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
            // Before O, high priority is what allows a heads-up display.
            builder.setPriority(Notification.PRIORITY_HIGH);
            notification = builder.build();
        }

        // Fixed id 126 means each reminder overwrites the previous notification instead of
        // stacking.
        notificationManager.notify(126 /* ID of notification */, notification);

        stopSelf();
    }

}
