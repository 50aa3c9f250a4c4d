package net.solmelio.hydroapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import java.util.HashMap;

/**
 * The application object. It is reachable from anywhere through getInstance(), which the alarms
 * use as their Context, and it holds the flags the screens share.
 */
public class Globals extends Application {

    private static Globals instance;
    /**
     * True while a web-service call is running; screens start no other call meanwhile.
     */
    public boolean iamreadingserver = false;
    private boolean iamsaving = false;  //a season update is running
    private HashMap<String, Integer> screenclicks = new HashMap<String, Integer>();

    public static Globals getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // From O on a notification is shown only on a registered channel; notificationService
        // posts the reminders on this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("HydroCal01",
                    getResources().getString(R.string.IDS_NOTIFICATIONTITLE), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void setIamsaving(boolean iamsaving) {
        this.iamsaving = iamsaving;
    }

    /**
     * Counts how often each screen is opened in this process.
     */
    public void addscreenclick(String screen) {
        Integer count = screenclicks.get(screen);
        screenclicks.put(screen, count == null ? 1 : count + 1);
    }
}
