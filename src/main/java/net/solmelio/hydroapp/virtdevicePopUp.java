/*
 * Shows a small non-modal popup that edits one device's name and picture. Negative subject_id
 * values turn it into a prompt instead: -1 asks for a password and -2 for a crop photo text.
 * onCreate reads subject_id, clientid, iot_name and foto from the saved state or the launching
 * Intent, then shapes the layout by subject_id. OK saves the device through an SQLsps.updatedevice
 * task when getSqluse() returns 1, and through the tsekcredentialsWSCall server task otherwise.
 * Delete and the similar-name warning go through DialogActivity and come back in onActivityResult,
 * which starts the same tasks; closedialog sets the result and finishes.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.UUID;

/**
 * Implements the pictureFragment callback so that foto follows the picture picked in the embedded
 * fragment.
 */
public class virtdevicePopUp extends Activity implements pictureFragment.onselectpictureListener {
    @Override
    public void getpicturefile(String pictfilename, String thumbfilename) {
        // Only the full picture name is kept and the thumbnail name is dropped; foto is what the
        // saved record and onSaveInstanceState carry.
        foto = pictfilename;
    }
    /**
     * Empty for a device not yet saved; it decides new versus edit in the OK handler and the
     * server task, and it hides the delete button.
     */
    private String clientid;
    private String iot_name;
    private String foto;
    /**
     * Negative values pick the password (-1) or crop text (-2) mode; it stays 0 when neither the
     * Intent nor the saved state has it.
     */
    private long subject_id = 0;
    private Gson gson = new Gson();
    tsekcredentialsWSCall task_tsekcredentialsWSCall;
    SQLsps.updatedevice task_updatedevice;
    /**
     * Holds the record built by OK while the similar-name warning is open; request 131 saves it if
     * confirmed, and it survives recreation through the saved state.
     */
    private DEVICEREC newrec;
    private Button btnok;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtdevicepop_up);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach the windows behind it, and
        // clearing FLAG_DIM_BEHIND leaves the screen behind undimmed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
       if(savedInstanceState != null) { //Activity restarted after an interruption
            subject_id = savedInstanceState.getLong("subject_id", 0);
            clientid = savedInstanceState.getString("clientid");
            iot_name = savedInstanceState.getString("iot_name");
            // A missing foto becomes an empty string on this path, whereas the Intent path below
            // keeps whatever the extra holds.
            foto = savedInstanceState.getString("foto","");
            // Restores a record that was still waiting for the similar-name answer when the
            // activity was recreated.
            newrec = savedInstanceState.getParcelable("newrec");
        }else {
            Intent intent = getIntent();
            subject_id = intent.getLongExtra("subject_id",0);
            clientid = intent.getStringExtra("clientid");
            iot_name = intent.getStringExtra("iot_name");
            foto = intent.getStringExtra("foto");
            ((Globals) getApplication()).addscreenclick("DevicePopUp");

        }
        btnok = (Button) findViewById(R.id.id_ok);
        if(btnok != null) {
            btnok.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                     // Password and crop-text modes store nothing; OK just returns the typed text
                     // with RESULT_OK through closedialog.
                     if(subject_id < 0) closedialog(true);
                     else {
                         EditText et = (EditText) findViewById((R.id.iotname));
                         if (et != null) {
                             // With an empty name nothing happens and the popup stays open.
                             if (!et.getText().toString().isEmpty()) {
                                 int app_edition = (new getappedition(virtdevicePopUp.this)).getSqluse();
                                 if(app_edition == 1) {
                                     String newuuid;
                                     int newrecord;
                                     // An empty clientid means a new device, which gets a random
                                     // UUID and mode 1; otherwise the existing id is reused with
                                     // mode 0.
                                     if (clientid.isEmpty()) {
                                         newuuid = UUID.randomUUID().toString();
                                         newrecord = 1;
                                     } else {
                                         newuuid = clientid;
                                         newrecord = 0;
                                     }
                                     DEVICEREC rec = new DEVICEREC();
                                     rec.setClientid(newuuid);
                                     rec.setIot_name(et.getText().toString());
                                     rec.setIot_class(2);
                                     rec.setFoto(foto);

                                     SQLsps sqLsps = new SQLsps(virtdevicePopUp.this);
                                     if(newrecord == 1) {
                                         boolean similardevicevalid = true;
                                         // Any non-empty result from getsimilardevice for the
                                         // typed name counts as a clash. Only new records are
                                         // checked, so renaming a saved device never shows the
                                         // warning.
                                         String list = sqLsps.getsimilardevice(rec.getIot_name());
                                         if (!list.isEmpty()) similardevicevalid = false;
                                         if (!similardevicevalid) {
                                             Intent dlgbox = new Intent(virtdevicePopUp.this, DialogActivity.class);
                                             dlgbox.putExtra("dlgtitle", R.string.IDS_WARNING);
                                             dlgbox.putExtra("dlgtext", R.string.IDS_CONFIRMSIMILAR);
                                             dlgbox.putExtra("dlgtype", 0);
                                             dlgbox.putExtra("icon", android.R.drawable.ic_dialog_alert);
                                             // Saving waits for the user's answer: the record is
                                             // parked in newrec, and request code 131 picks it up
                                             // in onActivityResult.
                                             startActivityForResult(dlgbox, 131);
                                             newrec = rec;
                                             return;
                                         }
                                     }
                                     // updatedevice is an inner class of SQLsps, so it is created
                                     // from this instance; it is kept in a field so onStop can
                                     // cancel it.
                                     task_updatedevice = sqLsps.new updatedevice();
                                     task_updatedevice.execute(rec, newrecord);
                                 }else{
                                          // false marks a save, not a delete; the task reads the
                                          // name and clientid itself, so nothing built above is
                                          // used on this path.
                                          task_tsekcredentialsWSCall = new tsekcredentialsWSCall(false);
                                          task_tsekcredentialsWSCall.execute();
                                 }
                             }

                         }
                     }
                 }
            });
        }
        Button btn = (Button) findViewById(R.id.id_cancel);
        if(btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The password (-1) and crop text (-2) always cancel. Otherwise edition 1
                    // returns RESULT_OK and other editions RESULT_CANCELED.
                    getappedition ed = new getappedition(virtdevicePopUp.this);
                    if(subject_id < 0)closedialog(false);
                    else {
                        int app_edition = ed.getSqluse();
                        if (app_edition == 1) {
                            closedialog(true);
                        } else closedialog(false);
                    }
                }
            });
        }
        btn = (Button) findViewById(R.id.id_delete);
        if(btn != null) { //Device gets deleted
            // A device without a clientid has nothing to delete, so the button is hidden and gets
            // no listener.
            if(clientid.isEmpty())btn.setVisibility(View.GONE);
            else btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent dlgbox = new Intent(virtdevicePopUp.this, DialogActivity.class);
                            dlgbox.putExtra("dlgtitle", R.string.IDS_DELETETITLE);
                            SharedPreferences sharedPreferences = getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
                            boolean nodelifcrops = true;
                            // When the key is missing the value stays true, which selects
                            // IDS_CONFIRMDEVICEDELETE; only a stored false selects the other
                            // confirmation text.
                            if (sharedPreferences.contains("nodelifcrops")) nodelifcrops = sharedPreferences.getBoolean("nodelifcrops", true);
                            if (nodelifcrops) {
                                dlgbox.putExtra("dlgtext", R.string.IDS_CONFIRMDEVICEDELETE);
                            }else{
                                dlgbox.putExtra("dlgtext", R.string.IDS_CONFIRMDEVICEANDCROPDELETE);
                            }
                            dlgbox.putExtra("dlgtype", 1);
                            dlgbox.putExtra("icon", android.R.drawable.ic_delete);
                            // Request code 101 routes the answer to the delete branch of
                            // onActivityResult.
                            startActivityForResult(dlgbox, 101);
                        }
                     });
                  }
        // btn still refers to the delete button found above, and both special modes hide it.
        if(subject_id == -1) { //My Wifi Device
            btn.setVisibility(View.GONE);
            TextView tv = (TextView) findViewById(R.id.id_iotname);
            if (tv != null) {
                tv.setText(R.string.IDS_WIFIPASS);
            }
            tv = (TextView) findViewById(R.id.id_blabla);
            if (tv != null) {
                tv.setVisibility(View.VISIBLE);
            }
            tv = (TextView) findViewById(R.id.iotnamehint);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
             EditText et = (EditText) findViewById((R.id.iotname));
            if (et != null) {
                // The field is prefilled with the passed iot_name, and closedialog returns
                // whatever is in it as the password.
                et.setText(iot_name);
            }
        } else if(subject_id == -2) { //My IOT Crop. Adding foto text
            btn.setVisibility(View.GONE);
            TextView tv = (TextView) findViewById(R.id.id_blabla);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
            tv = (TextView) findViewById(R.id.iotnamehint);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
             tv = (TextView) findViewById(R.id.id_iotname);
            if (tv != null) {
                tv.setText(R.string.IDS_CROPNAME);
            }
            EditText et = (EditText) findViewById((R.id.iotname));
            if (et != null) {
                // When the passed name equals the default photo text, the field is left empty and
                // shows that text as a hint, so the default is not returned as if the user had
                // typed it.
                if(getResources().getString(R.string.IDS_FOTOTEXT).equals(iot_name)) {
                    iot_name = "";
                    et.setHint(getResources().getString(R.string.IDS_FOTOTEXT));
                }
                et.setText(iot_name);
            }
        }
        else if(!clientid.isEmpty() || (clientid.isEmpty() && subject_id == 1)) {  //New foto or Edit of other device
            EditText et = (EditText) findViewById((R.id.iotname));
            if (et != null) {
                et.setText(iot_name);
            }
            // Only on first creation: after recreation the FragmentManager restores the fragment
            // itself, together with its state.
            if(savedInstanceState == null) {
                Fragment fragment2 = new pictureFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putString("photofile", foto);
                bundle2.putString("photofiletext", "");
                bundle2.putInt("returncast", 109);
                fragment2.setArguments(bundle2);
                FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
                transaction2.replace(R.id.content_camera, fragment2, "pictures");
                transaction2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction2.commit();
            }
        }



    }
    /**
     * Lets other classes close the popup with the same result handling as the buttons.
     */
    public void finishme(boolean status) {
        closedialog(status);
    }
    public void closedialog(boolean status) {
        Intent resultintent = new Intent();
        // Only the special modes put text in the result: the password for -1, and fototext plus
        // clientid for -2. Device modes return an empty Intent.
        if(subject_id == -1 || subject_id == -2) {
            EditText et = (EditText) findViewById((R.id.iotname));
            String blabla = "";
            if (et != null) {
                blabla = et.getText().toString();
            }
            if (subject_id == -1)resultintent.putExtra("password", blabla);
            else if (subject_id == -2) { //My IOT
                resultintent.putExtra("fototext", blabla);
                resultintent.putExtra("clientid", clientid);
            }
        }
        if(status)setResult(RESULT_OK, resultintent);
        else setResult(RESULT_CANCELED, resultintent);
        finish();

    }
    @Override
    public void onBackPressed() {
        closedialog(false);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores every value that onCreate restores, so recreation keeps the mode, the chosen
        // picture and any pending similar-name record.
        savedInstanceState.putLong("subject_id", subject_id);
        savedInstanceState.putString("clientid", clientid);
        savedInstanceState.putString("foto", foto);
        savedInstanceState.putString("iot_name", iot_name);
        savedInstanceState.putParcelable("newrec", newrec);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Only RUNNING tasks are cancelled. A cancelled AsyncTask skips onPostExecute, so it
        // neither touches the views nor closes the popup after the stop; the server flag it set is
        // cleared here instead.
        if (task_tsekcredentialsWSCall != null && task_tsekcredentialsWSCall.getStatus() == AsyncTask.Status.RUNNING) {
            task_tsekcredentialsWSCall.cancel(true);
            task_tsekcredentialsWSCall = null;
            Globals.getInstance().iamreadingserver = false;
        }
        if (task_updatedevice != null && task_updatedevice.getStatus() == AsyncTask.Status.RUNNING) {
            task_updatedevice.cancel(true);
            task_updatedevice = null;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both requests read retvalue from DialogActivity as an integer string. Only 1 acts; any
        // other value or a missing extra leaves the popup open.
        switch (requestCode) {
            case 101:
                String stringvalue = data.getStringExtra("retvalue");
                if (stringvalue != null) {
                    int retval = Integer.parseInt(stringvalue);
                    if (retval == 1) {
                        int app_edition = (new getappedition(virtdevicePopUp.this)).getSqluse();
                        // Delete: when getSqluse() is 1, a record holding only the clientid goes
                        // to updatedevice with mode 2; otherwise the server task runs with
                        // isdelete set to true.
                        if(app_edition == 1){
                            DEVICEREC rec = new DEVICEREC();
                            rec.setClientid(clientid);
                            SQLsps sqLsps = new SQLsps(this);
                            task_updatedevice = sqLsps.new updatedevice();
                            task_updatedevice.execute(rec, 2);
                        }else{
                            task_tsekcredentialsWSCall = new tsekcredentialsWSCall(true);
                            task_tsekcredentialsWSCall.execute();
                        }
                    }
                }
                break;
            case 131:
                stringvalue = data.getStringExtra("retvalue");
                if (stringvalue != null) {
                    int retval = Integer.parseInt(stringvalue);
                    if (retval == 1) {
                        int app_edition = (new getappedition(virtdevicePopUp.this)).getSqluse();
                        // The confirmed record is saved as new with mode 1. Other editions never
                        // reach the warning, because their OK path skips the similar-name check.
                        if(app_edition == 1){
                            SQLsps sqLsps = new SQLsps(virtdevicePopUp.this);
                            task_updatedevice = sqLsps.new updatedevice();
                            task_updatedevice.execute(newrec, 1);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Sends a create, edit or delete for the current device to the updatedevice web service and
     * closes the popup on a positive reply.
     */
    private class tsekcredentialsWSCall extends AsyncTask<String, Void, Void> {
        private library lib = new library(virtdevicePopUp.this);
        private String responseJSON;
        /**
         * These views are looked up when the task is constructed, on the UI thread, after onCreate
         * has set the layout.
         */
        private ProgressBar pg = (ProgressBar) findViewById(R.id.progressBar1);
        private EditText et = (EditText) findViewById(R.id.iotname);
        private boolean isdelete;
        String name;
        public tsekcredentialsWSCall(boolean isdelete1){
            isdelete = isdelete1;
        }
        @Override
        protected void onPreExecute() {
            pg.setVisibility(View.VISIBLE);
            pg.bringToFront();
            btnok.setEnabled(false);
            // The shared iamreadingserver flag stays true until onPostExecute clears it, or onStop
            // does when it cancels the task.
            Globals.getInstance().iamreadingserver = true;
            // The name is read here on the UI thread, so doInBackground never touches the
            // EditText.
            name = et.getText().toString();
        }
        @Override
        protected Void doInBackground(String... params) {
            String[] variableNames = {"sadd", "iotname", "ssubject_id", "clientid"};
            String[] encryptedparam = new String[4];
            String toasttext = virtdevicePopUp.this.getResources().getString(R.string.ERR_OUTOFMEMORY);
            try {
                String devid, mode;
                // The mode matches the local path: 1 is new with a fresh UUID, 0 is an edit and 2
                // is a delete. For example, a saved device with isdelete true sends mode 2 and its
                // own clientid.
                if(clientid.isEmpty()){
                    mode = "1";
                    devid = UUID.randomUUID().toString();
                }else{
                    mode = "0";
                    if(isdelete)mode = "2";
                    devid = clientid;
                }
                // The four values are encrypted in the order of variableNames. If encryption
                // throws, the remaining slots stay null and the call below is still made.
                encryptedparam[0] = bizobject.Encryptandroid(mode, toasttext);
                encryptedparam[1] = bizobject.Encryptandroid(name, toasttext);
                encryptedparam[2] = bizobject.Encryptandroid(String.valueOf(subject_id), toasttext);
                encryptedparam[3] = bizobject.Encryptandroid(devid, toasttext);
            } catch (Exception E) {
                E.printStackTrace();
            }
            // A null response is handled in onPostExecute as a service error.
            responseJSON = lib.invokeJSONWS(variableNames, encryptedparam, "updatedevice");
            return null;
        }
        protected void onProgressUpdate(Void... progress) {
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            Globals.getInstance().iamreadingserver = false;
            pg.setVisibility(View.INVISIBLE);
            btnok.setEnabled(true);
            // Each failure hides OK, so the request cannot be sent again from this popup, and
            // shows an alert.
            if(responseJSON == null) {
                btnok.setVisibility(View.GONE);
                lib.alert(getResources().getString(R.string.IDS_SERVICEERROR));
                return;
            }
            try {
                // The reply is a bare JSON integer: for example, 5 closes the popup with
                // RESULT_OK, while 0 or -1 show the server-data error.
                int returncode = gson.fromJson(responseJSON, int.class);
                if(returncode <= 0){
                    btnok.setVisibility(View.GONE);
                    lib.alert(getResources().getString(R.string.ERR_GETTINGSERVERDATA));
                }
                else{
                    closedialog(true); //Success
                }
            } catch (Exception e) {
                btnok.setVisibility(View.GONE);
                lib.alert(getResources().getString(R.string.ERR_GETTINGSERVERDATA));
            } catch (OutOfMemoryError e) {
                btnok.setVisibility(View.GONE);
                lib.alert(getResources().getString(R.string.ERR_OUTOFMEMORY));
            }
        }
    }
}
