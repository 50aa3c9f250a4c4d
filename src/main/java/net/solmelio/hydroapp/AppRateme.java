package net.solmelio.hydroapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app in the store. MainActivity calls app_launched on every start; the
 * prompt comes once the app has been started LAUNCHES_UNTIL_PROMPT times and daysuntilprompt days
 * have passed since the first start. Its state is kept in the "appPrefs" preferences.
 */
public class AppRateme {

    private static final int LAUNCHES_UNTIL_PROMPT = 5;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Context mcontext;
    private byte daysuntilprompt;

    public AppRateme(Context context, byte daysuntilprompt) {
        this.mcontext = context;
        this.daysuntilprompt = daysuntilprompt;
    }

    /**
     * Counts this start and shows the prompt when it is due. showalways shows it now whatever the
     * counts, unless the user chose "never" or has rated.
     */
    public void app_launched(boolean showalways) {
        SharedPreferences prefs = mcontext.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
        if (prefs.getBoolean("ratedontshowagain", false)) return;

        SharedPreferences.Editor editor = prefs.edit();
        long launchcount = prefs.getLong("ratelaunchcount", 0) + 1;
        editor.putLong("ratelaunchcount", launchcount);

        long firstlaunch = prefs.getLong("ratefirstlaunch", 0);
        if (firstlaunch == 0) {
            firstlaunch = System.currentTimeMillis();
            editor.putLong("ratefirstlaunch", firstlaunch);
        }
        editor.apply();

        if (showalways || (launchcount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstlaunch + daysuntilprompt * DAY)) {
            showratedialog();
        }
    }

    /**
     * "Rate now" opens the store page of this package, "later" starts the count again and
     * "never" stops the prompt for good.
     */
    private void showratedialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
        builder.setTitle(R.string.IDS_RATETITLE);
        builder.setMessage(R.string.IDS_RATETEXT);
        builder.setPositiveButton(R.string.IDS_RATENOW, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setdontshowagain();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mcontext.getPackageName()));
                try {
                    mcontext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.IDS_RATELATER, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = mcontext.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).edit();
                editor.putLong("ratelaunchcount", 0);
                editor.putLong("ratefirstlaunch", System.currentTimeMillis());
                editor.apply();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.IDS_RATENEVER, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setdontshowagain();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void setdontshowagain() {
        SharedPreferences.Editor editor = mcontext.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("ratedontshowagain", true);
        editor.apply();
    }
}
