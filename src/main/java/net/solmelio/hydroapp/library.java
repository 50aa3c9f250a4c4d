package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens. The constructor only keeps the context, so an activity may build
 * one in a field initializer; the methods that show something need that context to be an
 * attached Activity by the time they are called.
 */
public class library {

    /**
     * Web service of the remote edition. A method is called by posting its parameters as one JSON
     * object to WSURL + method name; the reply body is returned as it is.
     */
    private static final String WSURL = "http://www.hydroapp.example/hydroservice.asmx/";

    private Context context;

    public library(Context context) {
        this.context = context;
    }

    /**
     * Shows text in a dialog with a single OK button.
     */
    public void alert(String text) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(text);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.IDS_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows the text resource in DialogActivity with an OK button only. The caller gets
     * requestCode back in onActivityResult once the dialog is closed.
     */
    public void alert(int textId, int requestCode) {
        Intent dlgbox = new Intent(context, DialogActivity.class);
        dlgbox.putExtra("dlgtitle", R.string.IDS_WARNING);
        dlgbox.putExtra("dlgtext", textId);
        dlgbox.putExtra("dlgtype", 2);
        dlgbox.putExtra("icon", android.R.drawable.ic_dialog_alert);
        ((Activity) context).startActivityForResult(dlgbox, requestCode);
    }

    /**
     * True when there is a connected network. With showmessage a toast tells the user when there
     * is none.
     */
    public boolean isconnected(boolean showmessage) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnected();
        if (!connected && showmessage) {
            Toast.makeText(context, context.getResources().getString(R.string.IDS_NEEDACTIVECONNECTION), Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // -------------------------------------------------------------------
    //   Dates. Every date is stored as epoch milliseconds and shown as a
    //   10-character text in the order of the current locale.
    // -------------------------------------------------------------------

    public long datetolong(Calendar cal) {
        return cal.getTimeInMillis();
    }

    public Calendar longtodate(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        return cal;
    }

    /**
     * Day, month and year in the locale's order, with a four-digit year, e.g. "MM/dd/yyyy". The
     * text is always 10 characters long.
     */
    public String getdatepattern() {
        String localpattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();
        int d = localpattern.indexOf('d');
        int m = localpattern.indexOf('M');
        int y = localpattern.indexOf('y');
        if (y < m && m < d) return "yyyy/MM/dd";
        if (m < d) return "MM/dd/yyyy";
        return "dd/MM/yyyy";
    }

    public String calenderdatetostring(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat(getdatepattern(), Locale.US);
        return sdf.format(cal.getTime());
    }

    /**
     * Reads back a text made by calenderdatetostring, at midnight of that day. Text that does not
     * parse gives today.
     */
    public Calendar stringtocalenderdate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(getdatepattern(), Locale.US);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal;
    }

    /**
     * Returns the current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, reverse
     * orientations included. The context must be an Activity.
     */
    public int getscreenorientation() {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // A device whose natural orientation is portrait is taller than wide at rotation 0 and
        // 180; a natural landscape device (some tablets) is the other way round.
        boolean naturalportrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height);
        if (naturalportrait) {
            switch (rotation) {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * True on the usual Android emulator images.
     */
    public boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.startsWith("sdk");
    }

    /**
     * Puts the app's background picture behind the given layout root.
     */
    public void setbackgrounddrawable(ViewGroup vg) {
        vg.setBackgroundResource(R.drawable.splash);
    }

    public boolean cameraexists(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Creates a new, empty file with a unique name and the extension ext. It goes to the public
     * folder dirType when the "savepicext" setting is on, else to the app's own folder of that
     * type (the internal files folder when there is no external storage). The FileProvider paths
     * cover all three.
     */
    public File createnewfile(String ext, String dirType) throws IOException {
        SharedPreferences settings = context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
        boolean savetoexternal = settings.getBoolean("savepicext", false);
        File dir;
        // The public folder is taken as the FileProvider's external-path sees it, below
        // getExternalStorageDirectory() (the same folder as getExternalStoragePublicDirectory).
        if (savetoexternal)
            dir = new File(Environment.getExternalStorageDirectory(), dirType);
        else
            dir = context.getExternalFilesDir(dirType);
        if (dir == null) dir = context.getFilesDir();
        if (!dir.exists() && !dir.mkdirs()) throw new IOException(dir.getAbsolutePath());
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("HYDRO_" + timestamp + "_", "." + ext, dir);
    }

    /**
     * Calls a method of the web service with the parameters names[i] = values[i] (a null value is
     * sent as JSON null). Returns the reply body, or null when the call fails or the answer is
     * not HTTP 200. Runs the network call on the calling thread, so call it from a background
     * task.
     */
    public String invokeJSONWS(String[] names, String[] values, String method) {
        HttpURLConnection conn = null;
        try {
            JSONObject params = new JSONObject();
            for (int i = 0; i < names.length; i++) {
                String value = (values == null) ? null : values[i];
                params.put(names[i], value == null ? JSONObject.NULL : value);
            }
            byte[] body = params.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(WSURL + method).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            is.close();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
