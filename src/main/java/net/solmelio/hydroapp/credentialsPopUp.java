/*
 * Shows a non-modal popup where the user signs in with a username or email and a password, checks
 * them through a web service on a background task, and hands a subject id back to the calling
 * activity. Typing a username hides the new-subject button, and OK starts a tsekcredentialsWSCall.
 * Its onPostExecute either closes with RESULT_OK and a positive id, shows a wrong-credentials
 * message with Retry on 0, or hides OK and alerts on any other result. Retry resets the form.
 * Cancel, back and new-subject all finish through closedialog, which sets the activity result.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Random;

public class credentialsPopUp extends Activity {

    private EditText username,password;
    private Button btnok,btnnew,btnretry;
    private TextView minima;
    private int subject_id=0;
    private Gson gson=new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credentialspop_up);

        // FLAG_NOT_TOUCH_MODAL passes touches outside this window to the windows behind it, and
        // clearing DIM_BEHIND leaves the background undimmed, so the popup overlays without
        // blocking.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        password = (EditText) findViewById(R.id.password);
        btnok = (Button) findViewById(R.id.id_ok);
        btnnew = (Button) findViewById(R.id.id_newsubj);
        minima=(TextView)findViewById(R.id.id_message);
        username = (EditText) findViewById(R.id.username);
        if (username != null) {
            TextWatcher filterTextWatcher = new TextWatcher() {
                // The new-subject button is visible only while the username is empty: any typed
                // character hides it, and clearing the field shows it again.
                public void afterTextChanged(Editable s) {
                    if (btnnew != null) {
                        if (s != null && s.length() > 0) {
                            btnnew.setVisibility(View.INVISIBLE);
                        } else {
                            btnnew.setVisibility(View.VISIBLE);

                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

            };
            username.addTextChangedListener(filterTextWatcher);
        }

        if (btnok != null) {
            btnok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new tsekcredentialsWSCall().execute();
                }
            });
        }


        Button btncancel = (Button) findViewById(R.id.id_cancel);
        if (btncancel != null) {
            btncancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closedialog(false);
                }
            });
        }

        if (btnnew != null) {
            btnnew.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // subject_id is reset to 0, so the caller gets RESULT_OK with id 0, unlike a
                    // successful login, which closes with RESULT_OK only when the id is above 0.
                    subject_id=0;
                    closedialog(true);
                }
            });
        }

        btnretry=(Button) findViewById(R.id.id_retry);
        if(btnretry!=null){
            btnretry.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    // Clearing the username also fires the watcher, which shows the new-subject
                    // button again; OK returns and the error message is hidden.
                    username.setText("");
                    password.setText("");
                    btnok.setVisibility(View.VISIBLE);
                    btnretry.setVisibility(View.GONE);
                    minima.setText("");
                    minima.setVisibility(View.INVISIBLE);
                }
            });
        }

    }

    /**
     * Both outcomes carry subject_id as a long extra. On cancel it is 0 if no check ran, or
     * whatever the last check left, 0 or a non-positive server code.
     */
    public void closedialog(boolean okstatus){
        Intent popup = new Intent();
        popup.putExtra("subject_id", (long) subject_id);
        if(okstatus) {
            setResult(RESULT_OK, popup);
        }else {
            setResult(RESULT_CANCELED, popup);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel, so the caller always receives a result.
        closedialog(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private class tsekcredentialsWSCall extends AsyncTask<String, Void, Void> {


        /**
         * A new task object is created for each OK click, so lib, responseJSON and pg belong to
         * that one call.
         */
        private library lib=new library(credentialsPopUp.this);
        private String responseJSON;
        private ProgressBar pg = (ProgressBar) findViewById(R.id.progressBar1);

        // Before the tsekcredentialsWSCall to the server, this method will be called to display the progress bar on the screen
        @Override
        protected void onPreExecute() {
            pg.setVisibility(View.VISIBLE);
            pg.bringToFront();
            btnok.setEnabled(false);
            // The global flag stays true from here until onPostExecute, marking a server call in
            // flight.
            Globals.getInstance().iamreadingserver=true;
        }

        //make the tsekcredentialsWSCall to the server and keep the returned value
        @Override
        protected Void doInBackground(String... unused) {
            // The order must match the indices of values.
            String[] FIELDS = { "nickname", "email", "pass","sname" };
            String cryptgo = getResources().getString(R.string.ERR_OUTOFMEMORY);
            String[] values = new String[4];
                try {
                    // Input that passes the email check goes into the email slot with an empty
                    // nickname, otherwise the reverse, so exactly one of the two carries the typed
                    // text.
                    if(library.isValidEmail(username.getText().toString())){
                        values[0]=bizobject.Encryptandroid("",cryptgo);
                        values[1]=bizobject.Encryptandroid(username.getText().toString(),cryptgo);
                    }else{
                        values[0]=bizobject.Encryptandroid(username.getText().toString(),cryptgo);
                        values[1]=bizobject.Encryptandroid("",cryptgo);
                    }
                    values[2]= bizobject.Encryptandroid(password.getText().toString(), cryptgo);
                    // nextInt(75) gives 0..74, so choice is 5..79; it is sent, encrypted, as the
                    // sname field.
                    Random r = new Random();
                    int choice = r.nextInt(75) + 5;
                    values[3]= bizobject.Encryptandroid(String.valueOf(choice), cryptgo);
                } catch (Exception e) {
                    e.printStackTrace();
                }



            // A null responseJSON makes onPostExecute show the service-error alert and hide OK.
            responseJSON = lib.invokeJSONWS(FIELDS, values, "tsekcredentials");
            return (null);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        // After executing the tsekcredentialsWSCall, it will display a proper text to the screen
        @Override
        protected void onPostExecute(Void unused) {
            Globals.getInstance().iamreadingserver=false;
            pg.setVisibility(View.INVISIBLE);
            btnok.setEnabled(true);
            if (responseJSON == null) {
                btnok.setVisibility(View.GONE);
                lib.alert(getResources().getString(R.string.IDS_SERVICEERROR));
                return;
            }
            try
            {



                // The body is parsed as a bare JSON integer: "42" gives 42 and closes with
                // RESULT_OK, "0" shows Retry and the wrong-credentials text, and "-1" hides OK and
                // alerts.
                subject_id = gson.fromJson(responseJSON, int.class);
                // 0 means wrong credentials, >0 is the subject id, anything else is a server error
                if(subject_id>0){
                    closedialog(true);
                }else{
                    if(subject_id==0){
                        btnretry.setVisibility(View.VISIBLE);
                        minima.setVisibility(View.VISIBLE);
                        minima.setText(getResources().getString(R.string.IDS_WRONGCREDENTIALS));
                    }else {
                        Log.e("gamietai","tsekcredentialsWSCall() subject_id="+String.valueOf(subject_id));
                        btnok.setVisibility(View.GONE);
                        lib.alert(getResources().getString(R.string.ERR_GANNOTCONNECTTOSERVERSQL));
                    }
                }


            }
            catch (Exception e) {
                // A body that is not an integer makes Gson throw and ends here; OK is hidden, so
                // only Cancel or back remain to leave the popup.
                btnok.setVisibility(View.GONE);
                lib.alert(getResources().getString(R.string.ERR_GETTINGSERVERDATA));
            }
            catch (OutOfMemoryError e) {
                btnok.setVisibility(View.GONE);
                lib.alert(getResources().getString(R.string.ERR_OUTOFMEMORY));
            }




        }



    }

}
