/*
 * Runs one runtime permission request and reports the outcome to the caller as an activity result.
 * The "tipos" extra selects fine location (117) or external storage write (114). On API 23 and
 * above, the matching check method finishes at once if the permission is already granted, requests
 * it directly, or first shows an OK/Cancel dialog. Both onRequestPermissionsResult and the
 * dialog's Cancel button end in teleiwseme, which sets RESULT_OK or RESULT_CANCELED, shows a toast
 * on denial and finishes.
 */
package net.solmelio.hydroapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class grandpermissions extends AppCompatActivity
{
    /**
     * These two values serve both as the "tipos" extra and as the permission request codes. As a
     * result, onCreate, onRequestPermissionsResult and teleiwseme all switch on the same numbers.
     */
    private static final int permission_request_code=117;
    private static final int permission_write_external=114;
    private int tipos;
    private boolean issecondtime=false;
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        tipos=getIntent().getIntExtra("tipos", 0);
        // Below API 23, or with any other tipos value, nothing is requested and no result is set
        // here.
        switch (tipos)
        {
            case permission_request_code:
            {
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)
                    tsekaccesspermisssions();
                break;
            }
            case permission_write_external:
            {
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)
                    tsekexternalwritepermisssions();
                break;
            }
        }
    }
    private void tsekexternalwritepermisssions()
    {
        int flag=-1;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)
        {
            flag=checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (flag!=PackageManager.PERMISSION_GRANTED)
            {
                // The explaining dialog appears when the system reports no rationale is needed,
                // which is the case on a first request and after "don't ask again". Otherwise the
                // permission is requested directly.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    showMessageOKCancel(getResources().getString(R.string.IDS_MUSTHAVEEXTWRITEPERMISSION), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission_write_external);
                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel counts as a denial, so the caller gets RESULT_CANCELED and a
                            // toast.
                            teleiwseme(false);
                        }
                    });
                }
                else
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission_write_external);
            }
            else
                teleiwseme(true);
        }
    }
    private void tsekaccesspermisssions()
    {
        int flag=-1;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)
        {
            flag=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (flag!=PackageManager.PERMISSION_GRANTED)
            {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    showMessageOKCancel(getResources().getString(R.string.IDS_MUSTHAVEACCESSPERMISSION), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permission_request_code);
                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            teleiwseme(false);
                        }
                    });
                    // The return stops the direct request below from running while the dialog is
                    // open. The storage check gets the same effect with else.
                    return;
                }
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permission_request_code);
            }
            else
                teleiwseme(true);
        }
    }
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getResources().getString(R.string.IDS_OK), ok).setNegativeButton(getResources().getString(R.string.IDS_CANCEL), cancel)
        .create().show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            case permission_request_code:
            {
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                // Only the first entry is checked because each request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    teleiwseme(true);
                }
                else
                {
                    teleiwseme(false);
                }
                break;
            }
            case permission_write_external:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    teleiwseme(true);
                }
                else teleiwseme(false);
                break;
            }
            default:
            {
                // Other request codes are passed on to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    /**
     * Ends the activity with the outcome. A grant gives RESULT_OK with an empty intent. Otherwise
     * a toast chosen by tipos is shown and the result is RESULT_CANCELED. setResult must run
     * before finish for the caller to receive the result.
     */
    private void teleiwseme(boolean success)
    {
        String stringmsg="";
        Intent intent = new Intent();
        if(success)
        {
            setResult(RESULT_OK, intent);
        }
        else
        {
            switch (tipos)
            {
                case permission_request_code:
                {
                    stringmsg=getResources().getString(R.string.IDS_ACCESSPERMISSIONDENY);
                    break;
                }
                case permission_write_external:
                {
                    stringmsg=getResources().getString(R.string.IDS_EXTWRITEPERMISSIONDENY);
                    break;
                }
            }
            Toast.makeText(this,stringmsg,Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }
}
