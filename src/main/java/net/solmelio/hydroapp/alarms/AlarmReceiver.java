/*
 * Schedules one wake-up alarm for the earliest record that SQLsps.protses_getfirstalarm returns,
 * and turns each delivered alarm into queued work for notificationService. setAlarmForNotification
 * copies the record id and client id into static fields, cancels any earlier alarm and sets a new
 * one. getPendingIntent reads those static fields, so they must be assigned before it is called.
 * The broadcast carries the notification strings and a PNG of the launcher icon as extras, so the
 * service needs no resources of its own to build the notification.
 */
package net.solmelio.hydroapp.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import net.solmelio.hydroapp.Globals;
import net.solmelio.hydroapp.R;
import net.solmelio.hydroapp.SQLsps;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The intent action of every reminder PendingIntent. It is the same in every process, so
     * cancelAlarm also matches an alarm that was set before the app restarted.
     */
    private static String uniquekey = "net.solmelio.hydroapp.alarms.reminder";
    /**
     * Record id taken from the query result; a value of 0 or less means no alarm is set.
     */
    private static long protses_id;
    /**
     * Client id from the query result, sent on to the tapped notification.
     */
    private static String clientid;
    @Override
    public void onReceive(Context context, Intent intent) {

        // The intent is handed unchanged to notificationService, which builds the notification on
        // a background thread instead of in this short-lived receiver.
        Log.d("gamietai","AlarmReceiver onReceive()");
        notificationService.enqueueWork(context,intent);
    }

    public static void restartapp(Context context) {
        Log.d("gamietai","AlarmReceiver restartapp()");
        // FLAG_ACTIVITY_NEW_TASK is required because a non-Activity context starts this activity.
        Intent intent = new Intent("OpenHydrocalfromalarm.intent.action.Launch");
        intent.putExtra("restartfromservice", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Exceptions are printed and swallowed, so callers always carry on as if the cancel worked.
     */
    public static void  cancelAlarm( ){
        try {
            AlarmManager alarmManager = (AlarmManager) Globals.getInstance().getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent =  getPendingIntent();

            if(pendingIntent != null){
                alarmManager.cancel(pendingIntent);
                Log.d("gamietai","ESBISA Pending intent");
            } else {
                Log.d("gamietai","DEN Esbisa Pending intent");
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * param holds the record id at [0], the trigger time in wall-clock epoch milliseconds at [1]
     * and the client id at [2]; skipprotses_id is passed to the query as is.
     */
    public static void setAlarmForNotification( long skipprotses_id) {
        SQLsps sdb = new SQLsps(Globals.getInstance(), null);
        String[] param = sdb.protses_getfirstalarm(skipprotses_id);
        // Long.parseLong throws NumberFormatException on a non-numeric id, and nothing here
        // catches it.
        protses_id = Long.parseLong(param[0]);
        clientid  = param[2];
        // cancel the alarm manager of the pending intent, for invoking the service, if already exists
        cancelAlarm();

        // For an id of "0" the old alarm has been cancelled and no new one is set, so no reminder
        // remains.
        if (Long.parseLong(param[0]) > 0){
            AlarmManager alarmManager = (AlarmManager) Globals.getInstance().getSystemService(Context.ALARM_SERVICE);

            try {
                // From M, setExactAndAllowWhileIdle also fires in Doze. From KitKat, plain set may
                // be batched, so setExact is used. Before KitKat, set is already exact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Long.parseLong(param[1]), getPendingIntent());
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(param[1]), getPendingIntent());

                    }
                }else{
                    alarmManager.set(AlarmManager.RTC_WAKEUP, Long.parseLong(param[1]), getPendingIntent());
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }

    }



    private static PendingIntent getPendingIntent(){

        Intent intent = new Intent(Globals.getInstance(), net.solmelio.hydroapp.alarms.AlarmReceiver.class);
        intent.setAction(uniquekey);
        intent.putExtra("protses_id", protses_id);
        intent.putExtra("clientid", clientid);
        intent.putExtra("title", Globals.getInstance().getResources().getString(R.string.IDS_NOTIFICATIONTITLE));
        intent.putExtra("text", Globals.getInstance().getResources().getString(R.string.IDS_NOTIFICATIONΤΕΧΤ));
        intent.putExtra("play", Globals.getInstance().getResources().getString(R.string.IDS_NOTIFICATIONPLAY));

        //put the icon of notification
        Bitmap bmnotificationappicon = BitmapFactory.decodeResource(Globals.getInstance().getResources(),
                R.mipmap.ic_launcher);
        // decodeResource returns null when the launcher icon is not a bitmap; the extra is then
        // left out and the service shows no large icon.
        if (bmnotificationappicon != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmnotificationappicon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            intent.putExtra("appicon", byteArray);
        }

        // Request code 0 and the fixed action make every call match the same PendingIntent.
        // FLAG_CANCEL_CURRENT replaces it, so the newest extras are sent.
        return PendingIntent.getBroadcast(Globals.getInstance(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


}
