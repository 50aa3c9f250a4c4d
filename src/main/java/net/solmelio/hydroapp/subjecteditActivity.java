/*
 * Shows a form for creating or editing a subject record and sends it to a web service. onCreate
 * takes the subject id from the saved state or the launching intent: a positive id starts
 * getsubjectWSCall, which fills the SUBJREC and the screen, while zero or less starts from an
 * empty record. Text watchers check the email and nickname for duplicates through
 * nicknameexistsWSCall and show or hide the OK button, and savesubjrec validates the fields before
 * subjectupdateWSCall posts them. The shared Globals flag iamreadingserver is true while a task
 * runs and stops a second load or save from starting.
 */
package net.solmelio.hydroapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import java.util.Calendar;

public class subjecteditActivity extends AppCompatActivity {

    /**
     * Zero or less means a new subject. After the first successful save it takes the id returned
     * by the server, which closedialog then passes back.
     */
    private long subject_id;
    // Empty until an existing subject is loaded, so a rotation or a save before the load ends
    // reads the screen into a record.
    private SUBJREC subjrec = new SUBJREC();
    /**
     * Holds the cancel button first and then the OK button, so after onCreate every show or hide
     * of btn acts on the OK button, or on nothing if R.id.id_ok is not in the layout.
     */
    private Button btn;
    /**
     * Tracks whether the nickname field has focus, so that only typing by the user starts a
     * duplicate check and text set by setscreenfields does not.
     */
    private boolean isfocused ;
    private EditText bdate;
    private Gson gson = new Gson();
    private ProgressBar pg;
    /**
     * Loads the record for subject_id: the id is encrypted and sent to "loadsubjrec", and the
     * decrypted JSON reply is parsed into subjrec on the UI thread.
     */
    private class getsubjectWSCall extends AsyncTask< String , Void , Void > {
        private String responseJSON ;

        @Override
        protected void onPreExecute() {
            pg.setVisibility(View.VISIBLE) ;
            pg.bringToFront() ;

            // Stays true until onPostExecute, so onCreate, savesubjrec and the nickname watcher do
            // not start another call while this one runs.
            Globals.getInstance().iamreadingserver = true;
        }

        @Override
        protected Void doInBackground(String...params) {

            // This resource string is only passed as the second argument to Encryptandroid and
            // Decryptandroid; all three tasks read it the same way.
            String cencoding = getResources().getString(R.string.ERR_OUTOFMEMORY) ;
            String ssubject_id = "" ;
            try {
                // If encryption throws, ssubject_id stays "" and the request is still sent.
                ssubject_id = bizobject.Encryptandroid(String.valueOf(subject_id), cencoding) ;
            } catch (Exception e) {
                e.printStackTrace();
            }
            String[] names = {"ssubject_id" } ;
            String[] values = { ssubject_id } ;
            library ws = new library(subjecteditActivity.this) ;
            responseJSON = ws.invokeJSONWS(names, values, "loadsubjrec");
            if (responseJSON != null) {
                try {
                    // If decryption throws, responseJSON keeps the raw reply and is parsed as
                    // received below.
                    responseJSON = bizobject.Decryptandroid(responseJSON, cencoding);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null ;

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            Globals.getInstance().iamreadingserver = false;

            // With no reply the OK button is hidden, so no save can start from a screen that never
            // loaded.
            if (responseJSON == null) {
                pg.setVisibility(View.GONE) ;
                btn.setVisibility(View.GONE) ;
                Toast.makeText(subjecteditActivity.this,getResources().getString(R.string.IDS_SERVICEERROR), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                subjrec = gson.fromJson(responseJSON, SUBJREC.class);
                // Cleared because getscreenfields replaces sintima only when passtext is
                // non-empty, so a save without a new entry in passtext sends an empty value.
                subjrec.setSintima("") ;
                setscreenfields();
                btn.setVisibility(View.VISIBLE) ;
            } catch (Exception e) {
                pg.setVisibility(View.GONE) ;
                btn.setVisibility(View.GONE) ;
                // Resets to an empty record so later reads of subjrec do not meet a partly parsed
                // or null one.
                subjrec = new SUBJREC() ;
                Toast.makeText(subjecteditActivity.this,getResources().getString(R.string.ERR_GETTINGSERVERDATA), Toast.LENGTH_SHORT).show();
            }

            pg.setVisibility(View.GONE) ;

        }


    }
    /**
     * Posts the record given to execute to "subjectupdate" and turns the integer reply into the
     * activity result through closedialog.
     */
    private class subjectupdateWSCall extends AsyncTask<Object, Void, Void> {

        private String responseJSON ;

        @Override
        protected void onPreExecute() {
            pg.setVisibility(View.VISIBLE) ;
            pg.bringToFront() ;
            Globals.getInstance().iamreadingserver = true;
        }

        @Override
        protected Void doInBackground(Object...params) {

            // This local shadows the field. savesubjrec passes the field, so both refer to the
            // same record.
            SUBJREC subjrec = (SUBJREC) params[0];
            // Names pair with Values by index. Only filo goes as a plain number; the other six
            // values are encrypted.
            String[] names = {"ssubject_id", "nickname", "sfilo" , "sbdate" , "emailaddress" , "ssintima" , "avatar"};
            String cencoding = getResources().getString(R.string.ERR_OUTOFMEMORY) ;
            String[] Values = new String[7];
            try {
                Values[0] = bizobject.Encryptandroid(String.valueOf(subject_id), cencoding);
                Values[1] = bizobject.Encryptandroid(subjrec.getNickname(), cencoding);
                Values[2] = String.valueOf(subjrec.getFilo());
                Values[3] = bizobject.Encryptandroid(String.valueOf(subjrec.getBdate()), cencoding);
                Values[4] = bizobject.Encryptandroid(subjrec.getEmailaddress(), cencoding);
                Values[5] = bizobject.Encryptandroid(subjrec.getSintima(), cencoding);
                Values[6] = bizobject.Encryptandroid(subjrec.getAvatar(), cencoding);
            } catch (Exception e) {
                e.printStackTrace();
            }
            library ws = new library(subjecteditActivity.this) ;

            responseJSON = ws.invokeJSONWS(names,Values ,"subjectupdate");

            return null ;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            Globals.getInstance().iamreadingserver = false;
            Integer id ;
            boolean haserror = true ;

            if (responseJSON == null) {
                pg.setVisibility(View.GONE) ;
                Toast.makeText(subjecteditActivity.this,getResources().getString(R.string.IDS_SERVICEERROR), Toast.LENGTH_LONG).show();
                return;
            }

            // Hides any duplicate-email tip left from an earlier check before the reply is
            // examined.
            final TextView txt = findViewById(R.id.emailtip) ;
            if (txt != null) txt.setVisibility(View.INVISIBLE);

            try {

                // Example: with subject_id 0 and reply 42, the id is saved as "subjid" in appPrefs
                // and subject_id becomes 42. With subject_id 7 and reply 42, only the else branch
                // runs and 7 is kept.
                id = gson.fromJson(responseJSON, Integer.class);
                if (id>0 && subject_id<=0) {
                    haserror = false ;
                    SharedPreferences settings = getSharedPreferences("appPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("subjid", id);
                    editor.apply();
                    subject_id = id ;
                } else if (id == -5) {
                    // A reply of -5 keeps haserror true, so closedialog gives RESULT_CANCELED with
                    // haserror set.
                    haserror = true ;
                } else {
                    haserror = false ;
                }

            } catch (Exception e) {
                pg.setVisibility(View.GONE) ;
                Toast.makeText(subjecteditActivity.this,getResources().getString(R.string.ERR_GETTINGSERVERDATA), Toast.LENGTH_LONG).show();
            }
            // Any other reply closes with RESULT_OK. A reply that fails to parse keeps haserror
            // true and closes as an error after the toast.
            pg.setVisibility(View.GONE) ;
            closedialog(!haserror , haserror);

        }


    }
    /**
     * Asks "nicknameexists" whether the typed email (tsekemail true) or nickname (false) is
     * already taken, then shows the matching tip and hides or shows the OK button.
     */
    private class nicknameexistsWSCall extends AsyncTask<String, Void,Void>{
        Boolean tsekemail ;
        private String responseJSON ;
        String nickname ;
        String email ;

        public nicknameexistsWSCall(boolean v){
            tsekemail = v ;
        }

        @Override
        protected void onPreExecute() {
            pg.setVisibility(View.VISIBLE) ;
            // The field values are read here on the UI thread, because doInBackground runs on a
            // worker thread and does not touch views.
            nickname = ((EditText) findViewById(R.id.nickname)).getText().toString() ;
            email = ((EditText) findViewById(R.id.email)).getText().toString() ;
            Globals.getInstance().iamreadingserver = true ;
        }

        @Override
        protected Void doInBackground(String... params) {

            String name ;
            String stsekemail;
            // The name itself is sent unencrypted, and stsekmail tells the service which kind of
            // value it is: "1" for email, "0" for nickname.
            if (tsekemail) {
                name = email;
                stsekemail = "1" ;
            } else {
                name = nickname ;
                stsekemail = "0" ;
            }

            String cencoding = getResources().getString(R.string.ERR_OUTOFMEMORY) ;
            String ssubject_id = "" ;
            try {
                ssubject_id = bizobject.Encryptandroid(String.valueOf(subject_id), cencoding) ;
            } catch (Exception e) {
                e.printStackTrace();
            }
            String[] names = {"name", "ssubject_id", "stsekmail" } ;
            String[] values = { name, ssubject_id, stsekemail } ;
            library ws = new library(subjecteditActivity.this) ;
            responseJSON = ws.invokeJSONWS(names, values, "nicknameexists");

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            Globals.getInstance().iamreadingserver = false;

            Short exists ;
            try {
                // A null or unreadable reply throws inside this try, so only a stack trace is
                // printed and the tip and button stay as they were.
                exists = gson.fromJson(responseJSON, short.class);
                final TextView txt;
                if (tsekemail) {
                    txt = findViewById(R.id.emailtip);
                } else {
                    txt = findViewById(R.id.nicknametip);
                }
                if (txt != null) {
                    // Only the value 1 counts as a duplicate; any other number clears the tip and
                    // shows the OK button again.
                    if (exists == 1) {
                        txt.setText(getString(R.string.IDS_ALREADYEXISTS));
                        txt.setVisibility(View.VISIBLE);
                        btn.setVisibility(View.GONE);
                    } else {
                        btn.setVisibility(View.VISIBLE);
                        txt.setVisibility(View.INVISIBLE) ;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            pg.setVisibility(View.GONE) ;


        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_subjectedit);
      // After a recreation the id comes from the bundle written by onSaveInstanceState; otherwise
      // it comes from the intent extra. Either way a missing value gives 0, a new subject.
      if (savedInstanceState != null) {
          subject_id = savedInstanceState.getLong("subject_id", 0) ;
      } else {
          subject_id = this.getIntent().getLongExtra("subject_id", 0) ;
       }

       Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);  //Enable up button
        }

        // Reset here so that a flag left true by a task of an earlier instance does not block the
        // load started at the end of onCreate.
        Globals.getInstance().iamreadingserver = false;

       pg = (ProgressBar) findViewById(R.id.progressBar1);

       EditText email = findViewById(R.id.email);
       if (email != null) {
           // This watcher also fires when setscreenfields fills the email, so loading a subject
           // starts an email check. Unlike the nickname watcher, it does not test
           // iamreadingserver.
           email.addTextChangedListener(new TextWatcher() {
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

               }

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {

               }

               @Override
               public void afterTextChanged(Editable s) {

                   final TextView txt = findViewById(R.id.emailtip) ;
                   if (txt != null) txt.setVisibility(View.INVISIBLE);

                   library lib = new library(subjecteditActivity.this) ;
                   if (s != null && lib.isValidEmail(s.toString())) {
                       nicknameexistsWSCall ws = new nicknameexistsWSCall(true) ;
                       ws.execute() ;
                   } else {
                       if (btn != null) btn.setVisibility(View.INVISIBLE);
                   }
               }
           });
       }

       EditText nickname = findViewById(R.id.nickname);
       if (nickname != null) {
           nickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
               @Override
               public void onFocusChange(View v, boolean hasFocus) {
                   isfocused = hasFocus ;
               }
           });
           nickname.addTextChangedListener(new TextWatcher() {
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

               }

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {

               }

               @Override
               public void afterTextChanged(Editable s) {

                   // Without the focus test, every setText from setscreenfields would also query
                   // the server.
                   if (isfocused  && s != null) {
                       Globals gl = Globals.getInstance() ;
                       // Example: "abcd" (4 characters) shows the OK button and starts a check,
                       // which may hide the button again; "abc" only hides it.
                       if(s.length() > 3 && !gl.iamreadingserver) {
                           if (btn != null) btn.setVisibility(View.VISIBLE) ;
                           nicknameexistsWSCall ws = new nicknameexistsWSCall(false);
                           ws.execute();
                       } else {
                           if (btn != null) btn.setVisibility(View.INVISIBLE) ;
                       }
                   }

               }
           });
       }

       EditText passconfirmtext = findViewById(R.id.passconfirmtext);
       if (passconfirmtext != null) {
           passconfirmtext.addTextChangedListener(new TextWatcher() {
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

               }

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {

               }

               @Override
               public void afterTextChanged(Editable s) {
                   final EditText passtext = findViewById(R.id.passtext) ;
                   String password = passtext.getText().toString() ;
                   // At 0 or 1 characters the button keeps its current state; from 2 characters on
                   // it is shown only when both password fields match.
                   if (s != null && s.length() > 1) {
                       if (s.toString().equals(password)) {
                           if (btn != null) btn.setVisibility(View.VISIBLE);
                       } else {
                           if (btn != null) btn.setVisibility(View.INVISIBLE);
                       }
                   }
               }
           });
       }

       bdate = findViewById(R.id.bdate) ;

       if (bdate != null) {

           // Rejects a four-digit year that is not between 1900 and last year
           TextWatcher textWatcher = new TextWatcher() {
               Calendar cal = Calendar.getInstance();
               int currentyear = cal.get(Calendar.YEAR);
               // Starts true, and onTextChanged sets it again on every edit before
               // afterTextChanged reads it.
               boolean outoflimit = true ;
               private String oldtext = "" ;
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               // Captures the text before each edit so that afterTextChanged can restore it.
               if (s != null) oldtext = s.toString() ;
               }

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {

                   if (s != null) {
                       if (!s.toString().isEmpty() && s.length() == 4) {
                           int year = Integer.parseInt(s.toString()) ;
                           // The range is 1900 inclusive up to the current year exclusive;
                           // savesubjrec checks the same range.
                           if (year < currentyear && year >= 1900) {
                            outoflimit = false ;
                           } else {
                               outoflimit = true ;
                           }
                       } else {
                           outoflimit = true ;
                       }

                   }
               }

               @Override
               public void afterTextChanged(Editable s) {
                   if (s != null) {
                       if (s.length() > 0) {
                           // Reverting calls setText, which re-enters this watcher and overwrites
                           // oldtext, so the text to restore is kept first. Example: "189" plus "9"
                           // gives "1899", below 1900, so the text returns to "189" with the cursor
                           // at index 2; that 3-character text cannot trigger another revert.
                           if (outoflimit && s.length() >= 4) {
                               String revert = oldtext ;
                               bdate.setText(revert) ;
                               bdate.setSelection(Math.max(revert.length()-1, 0));
                           } else if (s.length() == 0) {
                               bdate.setText("") ;
                           }
                       }
                   }
               }
           };
           bdate.addTextChangedListener(textWatcher);
       }



        // The cancel button just closes with RESULT_CANCELED and haserror false.
        btn = findViewById(R.id.id_cancel) ;
        if (btn != null) {
           btn.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   closedialog(false, false);
               }
           });
       }

        btn = findViewById(R.id.id_ok) ;
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savesubjrec();
                }
            });
        }

        // An existing subject is loaded from the server; a new one keeps an empty record for
        // getscreenfields to fill.
        if (subject_id > 0) {
            boolean readingserver = Globals.getInstance().iamreadingserver ;
            if (!readingserver) {
                getsubjectWSCall ws = new getsubjectWSCall();
                ws.execute() ;
            }
        } else {
            subjrec = new SUBJREC() ;
        }

    }

    /**
     * Copies the screen into subjrec, then checks email, gender, birth year and, for new subjects
     * only, the password. It stops at the first failure, marks that field red and shows one alert.
     */
    private void savesubjrec() {
        getscreenfields();
        library lib = new library(this);
        Calendar cal = Calendar.getInstance();
        int currentyear = cal.get(Calendar.YEAR);

        EditText email = findViewById(R.id.email);
        if (!library.isValidEmail(subjrec.getEmailaddress())) {
            email.setBackgroundResource(R.drawable.editboxred);
            lib.alert(getResources().getString(R.string.IDS_FILLALLFIELDS));
            return;
        } else email.setBackgroundResource(R.drawable.editbox);

        Spinner spinner = (Spinner) findViewById(R.id.gender);
        // Spinner position 0 counts as no choice, so any subject needs a later entry.
        if (subjrec.getFilo() < 1) {
            spinner.setBackgroundResource(R.drawable.editboxred);
            lib.alert(getResources().getString(R.string.IDS_FILLALLFIELDS));
            return;
        } else spinner.setBackgroundResource(0);

        EditText bdate = findViewById(R.id.bdate) ;
        // A birth-year field left empty keeps the earlier bdate, which is 0 for a new record and
        // so fails here.
        if (subjrec.getBdate() >= currentyear || subjrec.getBdate() < 1900) {
            bdate.setBackgroundResource(R.drawable.editboxred);
            lib.alert(getResources().getString(R.string.IDS_FILLALLFIELDS));
            return;
        } else {
            bdate.setBackgroundResource(R.drawable.editbox);
        }

        EditText passconfirmtext = findViewById(R.id.passconfirmtext);
        // Existing subjects skip this check. A new subject needs a non-empty sintima equal to the
        // confirmation text, so "abc" with confirmation "abd" is rejected.
        if (subject_id<1 && (subjrec.getSintima().isEmpty() ||(!subjrec.getSintima().isEmpty() &&
                !subjrec.getSintima().equals(passconfirmtext.getText().toString())))) {
            passconfirmtext.setBackgroundResource(R.drawable.editboxred);
            lib.alert(getResources().getString(R.string.IDS_FILLALLFIELDS));
            return;
        } else passconfirmtext.setBackgroundResource(R.drawable.editbox);

        boolean readingserver = Globals.getInstance().iamreadingserver ;
        // While another call is in flight, tapping OK does nothing and shows no message.
        if (!readingserver) {
            subjectupdateWSCall ws = new subjectupdateWSCall();
            ws.execute(subjrec);
        }

    }

    /**
     * Ends the activity with an intent carrying subject_id and haserror. OK chooses RESULT_OK,
     * otherwise RESULT_CANCELED.
     */
    private void closedialog(boolean OK, boolean haserror)
    {
        Intent intent = new Intent();
        intent.putExtra("haserror", haserror);
        intent.putExtra("subject_id", subject_id);
        if (OK)
            setResult(RESULT_OK, intent);
        else
            setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The screen is copied into subjrec first, so the parcel holds what was typed and not only
        // what was loaded.
        getscreenfields() ;
        outState.putLong("subject_id", subject_id);
        outState.putParcelable("subjrec", subjrec) ;
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes like cancel, with RESULT_CANCELED and haserror false.
        closedialog(false, false);
        return;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow also closes like cancel.
            case android.R.id.home:
                closedialog(false, false);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fields missing from the layout leave their values unchanged. The spinner has no null check.
     */
    private void getscreenfields(){
        EditText text = findViewById(R.id.nickname);
        if (text != null)
            subjrec.setNickname(text.getText().toString());
        text = findViewById(R.id.email);
        if (text != null)
            subjrec.setEmailaddress(text.getText().toString());
        Spinner spinner = (Spinner) findViewById(R.id.gender);
        // The position is stored as a byte, so setscreenfields can select the same position again.
        subjrec.setFilo((byte)spinner.getSelectedItemPosition()) ;
        EditText edit_text = findViewById(R.id.bdate);
        if (edit_text != null) {
            // An empty year field keeps the previous bdate. The watcher keeps four-character text
            // within 1900 up to the current year, so a full year that is out of range never
            // reaches this point.
            if (edit_text.getText().toString().length() > 0) {
                subjrec.setBdate(
                        Integer.parseInt(edit_text.getText().toString())
                );
            }
        }
        edit_text = findViewById(R.id.passtext);
        if (edit_text != null) {
            // An empty password field keeps the earlier sintima, which is "" right after a load.
            if (!edit_text.getText().toString().isEmpty())
                subjrec.setSintima(edit_text.getText().toString()) ;
        }
    }

    /**
     * Writes subjrec into the form without touching the password fields. Setting nickname and
     * email text runs their watchers, but only the email watcher queries the server here.
     */
    private void setscreenfields(){
        EditText text = (EditText) findViewById(R.id.nickname);
        if (text != null)
            text.setText(subjrec.getNickname()) ;
        text = (EditText) findViewById(R.id.email);
        if (text != null)
            text.setText(subjrec.getEmailaddress()) ;
        Spinner spinner = (Spinner) findViewById(R.id.gender);
        if (spinner != null)
            spinner.setSelection(subjrec.getFilo());
        text = (EditText) findViewById(R.id.bdate);
        if (text != null) {
            // A bdate of 0 leaves the year field as it was, so a record with no year does not show
            // "0".
            if (subjrec.getBdate() > 0)
                text.setText(String.valueOf(subjrec.getBdate()));
        }

    }

}
