/*
 * Runs the app's SQLite reads and writes on the seasons, ingredient, protses, media and
 * iot_clientips tables through SQLcreate, opening a fresh helper and database for each call and
 * closing it before returning. The plain methods answer synchronously and turn failures into null,
 * empty or default results. The inner AsyncTask classes write on a worker thread and then, on the
 * UI thread, show an error dialog or toast or call back into the hosting screen by casting context
 * to a specific activity type. Failures are not thrown: every catch stores the exception in the
 * shared exceptionToBeThrown field, which showexceptiondlg and the onPostExecute handlers read to
 * pick their path, and nothing here sets it back to null. Media file names and captions travel as
 * newline-separated strings that getmediafiles builds and media_update splits apart.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.solmelio.hydroapp.alarms.AlarmReceiver;

public class SQLsps {

    /**
     * Optional output view: the insert and correct paths make it visible and write the new or
     * corrected record id into it, or -2 after a failed insert. It stays null with the
     * one-argument constructor, and those steps are then skipped.
     */
    private TextView tv = null;
    /**
     * Used to open SQLcreate, read string resources and build dialogs and toasts. Several
     * callbacks also cast it to cropsActivity, ingredientsActivity, virtdevicePopUp,
     * reorderActivity or Activity, so it must be the screen that the chosen method or task
     * expects, or the cast throws ClassCastException.
     */
    public Context context;
    /**
     * Last SQLite failure caught by any method or task of this instance. showexceptiondlg prints
     * it when given no message, and each onPostExecute tests it for null to choose between the
     * error branch and the success path, so one failure also steers later handlers on the same
     * instance.
     */
    private Exception exceptionToBeThrown = null;

    /**
     * Leaves tv null, so no result id is displayed.
     */
    public SQLsps(Context context) {
        this.context = context;
    }
    public SQLsps(Context context,TextView tv) {
        this.context = context;
        this.tv = tv;
    }

    /**
     * Shows a one-button error dialog titled with the update-failed string. An empty message makes
     * the text come from exceptionToBeThrown, so callers may pass an empty string only once that
     * field is set, and message itself must not be null.
     */
    private void showexceptiondlg(String message) {
        // Create the dialog
        final AlertDialog exception_dlg = new AlertDialog.Builder(context).create();
        // Setup
        exception_dlg.setTitle(context.getResources().getString(R.string.ERR_UPDATEDATAFAILED));
        if (message.isEmpty()) exception_dlg.setMessage(exceptionToBeThrown.toString());
        else exception_dlg.setMessage(message);
        exception_dlg.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.IDS_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }});

        // Do it!
        try {
            // show() can throw when the context's window is already gone, for example after the
            // activity finished while a task ran. The failure is only printed, so the caller
            // carries on.
            exception_dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**************************************************************************/
    public String getsimilardevice(String name) {

        String s = "";
        SQLcreate newdb = new SQLcreate(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql = "SELECT * FROM iot_clientips WHERE iot_name = ? AND showinpage=0";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(name)});

            // Exactly one match is required; two hidden devices with the same name give the empty
            // string, not the first of them.
            if (cursor.getCount()==1) {
                // if record found - closecursor & return it
                cursor.moveToFirst();
                // Column 5 is taken by position in SELECT *, so it depends on the table's column
                // order in the schema.
                s = cursor.getString(5);
            }
            cursor.close();
            db.close();
            return(s);
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(null);
        }
    }

    /**
     * Loads one seasons row by _id into a SEASREC. A missing row and a SQLite failure both give
     * null, and only exceptionToBeThrown tells them apart.
     */
    public SEASREC season_getrecord(long recid) {
        SEASREC r = null;
        SQLcreate newdb = new SQLcreate(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql = "SELECT * FROM seasons WHERE _id = '" + String.valueOf(recid) + "'";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount()==1) {
                // if record found - closecursor & return it
                cursor.moveToFirst();
                r = new SEASREC(cursor);
            }
            cursor.close();
            db.close();
            return(r);
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(null);
        }
    }

    /**
     * Never returns null: with no matching season, or after a failure, the caller gets the blank
     * SEASREC built from context. getonlyone limits the search to seasons with expired=0;
     * otherwise any season of the client counts.
     */
    public SEASREC season_getactive(String clientid,boolean getonlyone) {

        SQLcreate newdb = new SQLcreate(context);
        SEASREC r = new SEASREC(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql;
            if (getonlyone) sql = "SELECT * FROM seasons WHERE clientid = ? AND expired=0";
            else sql = "SELECT * FROM seasons WHERE clientid = ?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(clientid)});

            // More than one match is accepted and the first row is used. The query has no ORDER
            // BY, so which row comes first is left to SQLite.
            if (cursor.getCount()>=1) {
                // if record found - closecursor & return it
                cursor.moveToFirst();
                r = new SEASREC(cursor);
            }
            cursor.close();
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
        }
        return(r);
    }

    /**
     * Tells whether the client has a non-expired season other than the one with this id.
     */
    public boolean season_isanotheractive(long id,String clientID) {
        // Starts as true, and a query failure leaves it so, which makes a failure read as another
        // active season existing.
        boolean foundonother = true;
        SQLcreate newdb = new SQLcreate(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql;
            sql = "SELECT _id FROM seasons WHERE _id !=" + String.valueOf(id) + " AND expired=0 AND clientid=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(clientID)});

            if (cursor.getCount()>=1) foundonother = true;
            else foundonother = false;
            cursor.close();
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
        }
        return(foundonother);
    }

    /**
     * True when at least one seasons row carries this serverseasons_id; false when none does and
     * also after a failure.
     */
    public boolean season_serveridexists(long serveridtofind) {
        boolean serveridexists = false;
        SQLcreate newdb = new SQLcreate(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql = "SELECT * FROM seasons WHERE serverseasons_id = " + serveridtofind;
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.getCount()>=1) {
                serveridexists = true;
            }
            cursor.close();
            db.close();
            return(serveridexists);
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(serveridexists);
        }
    }

    /**
     * Lists the expired seasons (expired=1) of a client as SEASPROPS built from _id, startdate,
     * enddate and name. It returns null both for no rows and for a failure and never an empty
     * list, so callers must check for null.
     */
    public ArrayList<SEASPROPS> season_getoldrecs(String clientid) {
        ArrayList<SEASPROPS> recs = new ArrayList<SEASPROPS>();
        boolean norecords = false;
        SQLcreate newdb = new SQLcreate(context);
        try {
            String sql = "SELECT _id,startdate,enddate,name FROM seasons WHERE clientid = ? AND expired=1";
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(clientid)});
            // A null cursor and a zero count both set norecords, which becomes a null return after
            // the cursor is closed.
            if (cursor==null) norecords = true;
            else if (cursor.getCount()<=0) norecords = true;

            if (!norecords) {
                // moveToFirst already positions on row 0, so the do-while reads that row before
                // moveToNext advances. The loop ends when moveToNext returns false after the last
                // row.
                cursor.moveToFirst();
                do {
                    recs.add(new SEASPROPS(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(null);
        }
        if (norecords) return(null);
        return(recs);
    }

    /**
     * Finds the season that a protses row belongs to through protses.seasons_id, but only while
     * that season has expired=0. An expired season, no row or a failure all give null.
     */
    public SEASREC season_getrecord_fromprotsesid(long protsesid) {
        SEASREC r = null;
        SQLcreate newdb = new SQLcreate(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql = "SELECT s.* FROM seasons AS s INNER JOIN protses AS p ON p.seasons_id=s._id" +
                    " WHERE p._id="+String.valueOf(protsesid) +" AND s.expired=0";
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.getCount()==1) {
                // if record found - closecursor & return it
                cursor.moveToFirst();
                r = new SEASREC(cursor);
            }
            cursor.close();
            db.close();
            return(r);
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(null);
        }
    }

    /**
     * Loads one ingredient row by _id, with null for a missing row and for a failure.
     */
    public INGREDREC ingredient_getrecord(long recid) {
        INGREDREC r = null;
        SQLcreate newdb = new SQLcreate(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql = "SELECT * FROM ingredient WHERE _id = '" + String.valueOf(recid)+"'";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount()==1) {
                // if record found - closecursor & return it
                cursor.moveToFirst();
                r = new INGREDREC(cursor);
            }
            cursor.close();
            db.close();
            return(r);
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(null);
        }
    }

    /**
     * Returns three strings for one ingredient in one protses of one season: [0] the ingredient
     * name, [1] its unit label and [2] the dose text scaled by the season volume. All three start
     * empty and stay so when the join does not give exactly one row or the query fails.
     */
    public String[] ingredient_getnameunits(long _idprotses,long _idingred,long _idseason,float giveamount) {
        String[] s =  new String[3];
        s[0] = "";
        s[1] = "";
        s[2] = "";
        SQLcreate newdb = new SQLcreate(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql = "SELECT i.name,i.units,i.contunits,s.volume,s.units FROM ingredient AS i INNER JOIN seasons AS s ON s._id=p.seasons_id INNER JOIN protses AS p" +
                    " WHERE i._id ="+String.valueOf(_idingred) +
                    " AND s._id="+String.valueOf(_idseason) +
                    " AND p._id="+String.valueOf(_idprotses);
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount()==1) {
                // if record found - closecursor & return it
                cursor.moveToFirst();
                // Column indexes follow the SELECT list: 0 name, 1 units, 2 contunits, 3 season
                // volume.
                s[0] = cursor.getString(0);//name
                int iunits = cursor.getInt(1);
                int ifactor = cursor.getInt(2);
                // units and contunits are stored as indexes into these two string-array resources.
                String[] unitsarray = context.getResources().getStringArray(R.array.units);
                String[] factorarray = context.getResources().getStringArray(R.array.contunits);
                // Label rules: both indexes 0 give no label; units alone give unitsarray[iunits];
                // any nonzero contunits gives unitsarray[iunits] + "/" + factorarray[ifactor], so
                // iunits 1 with ifactor 2 gives units[1]/contunits[2].
                if (iunits == 0 && ifactor == 0)
                    s[1] = "";
                else if (iunits > 0 && ifactor == 0)
                    s[1] = unitsarray[iunits];
                else {
                    s[1] = unitsarray[iunits]+"/";
                    s[1] = String.format("%s%s", s[1], factorarray[ifactor]);
                }

                float fvolume = cursor.getFloat(3);
                // A dose is computed only when volume, units and contunits are all nonzero;
                // otherwise s[2] is empty.
                if (fvolume != 0 && iunits != 0 && ifactor != 0) {

                    int divideby;
                    // contunits index 2 divides the product by 10, and any other index divides it
                    // by 1.
                    if (ifactor==2) divideby = 10;
                    else divideby = 1;

                    // Example: volume 20 and giveamount 1.5 with ifactor 2 give 20 * 1.5 / 10 =
                    // 3.0; with ifactor 1 they give 30.0.
                    float amounttogive = (fvolume * giveamount) / divideby;

                    // For units index 2 a result below 1 is multiplied by 100. For example, volume
                    // 4, giveamount 0.2 and ifactor 2 give 0.08, shown as 8.0, and the label
                    // appended after it is still unitsarray[iunits].
                    if (iunits==2 && amounttogive < 1.0f) amounttogive*=100.0f;
                    // String.valueOf on a float always prints a decimal part, so 3 becomes "3.0"
                    // before the unit label.
                    s[2] = String.valueOf(amounttogive) + unitsarray[iunits];
                }
                else s[2] = "";
            }
            cursor.close();
            db.close();
            return(s);
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(s);
        }
    }

    /**
     * Lists ingredients. _id 1 is left out in both modes, and allrecords=false further keeps only
     * rows with showinpage=1. Null stands for both no rows and a failure.
     */
    public ArrayList<INGREDLISTPROPS> ingredient_getrecs(boolean allrecords) {
        ArrayList<INGREDLISTPROPS> recs = new ArrayList<INGREDLISTPROPS>();
        boolean norecords = false;
        SQLcreate newdb = new SQLcreate(context);
        try {
            String sql;
            if (allrecords)
                sql = "SELECT _id,name,blabla,units,contunits FROM ingredient WHERE _id!=1";
            else
                sql = "SELECT _id,name,blabla,units,contunits FROM ingredient WHERE showinpage=1 AND _id!=1";
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor==null) norecords = true;
            else if (cursor.getCount()<=0) norecords = true;

            if (!norecords) {
                cursor.moveToFirst();
                do {
                    recs.add(new INGREDLISTPROPS(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(null);
        }
        if (norecords) return(null);
        return(recs);
    }

    /**
     * Same pattern as ingredient_getrecs, except that _id 1 is not excluded, the blabla column is
     * not selected and each INGREDPROPS is built with the context.
     */
    public ArrayList<INGREDPROPS> ingredient_getspinrecs(boolean allrecords) {

        ArrayList<INGREDPROPS> recs = new ArrayList<INGREDPROPS>();
        boolean norecords = false;
        SQLcreate newdb = new SQLcreate(context);
        try {
            String sql;
            if (allrecords)
                sql = "SELECT _id,name,units,contunits FROM ingredient";
            else
                sql = "SELECT _id,name,units,contunits FROM ingredient WHERE showinpage=1";
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor==null) norecords = true;
            else if (cursor.getCount()<=0) norecords = true;

            if (!norecords) {
                cursor.moveToFirst();
                do {
                    recs.add(new INGREDPROPS(context,cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(null);
        }
        if (norecords) return(null);
        return(recs);
    }

    /**
     * Synchronous insert of one ingredient row. retVal starts at -2 and changes only when
     * insertOrThrow returns, so after a caught failure both the exception dialog and the failure
     * toast appear and tv shows -2. The inner AsyncTask class of the same name does the same
     * insert on a worker thread.
     */
    public void ingredient_insert(INGREDREC r) {
        long retVal = -2;
        SQLcreate newdb = new SQLcreate(context);
        //returns the row id of the inserted row (should be > 0)
        try {
            SQLiteDatabase db = newdb.getWritableDatabase();
            // create row's data
            ContentValues cv = r.ingredientrecput();
            // insert row
            retVal = db.insertOrThrow("ingredient", null, cv);
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            showexceptiondlg("");
        }
        // Reached only after a failure, since a successful insertOrThrow returns the new row id.
        if (retVal == -2) Toast.makeText(context, context.getResources().getString(R.string.ERR_UPDATEDATAFAILED), Toast.LENGTH_SHORT).show();
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(String.valueOf(retVal));
        }
    }

    /**
     * Writes an edited ingredient back by _id. The database is opened outside the try, so an open
     * failure is not caught here. A constraint violation is recorded and returns at once, with no
     * dialog, no tv update and no finishme call. Any other SQLite failure shows the dialog and
     * still runs the rest.
     */
    public void ingredient_correct(INGREDREC r,boolean finishactivity) {
        long Id = r.get_id();
        SQLcreate newdb = new SQLcreate(context);
        SQLiteDatabase db = newdb.getWritableDatabase();
        try {
            ContentValues cv = r.ingredientrecput();
            String where = "_id=" + r.get_id();
            // do the update
            db.update("ingredient", cv, where, null);
        } catch (SQLiteConstraintException se) {
            // SQLiteConstraintException is a subclass of SQLiteException, so its catch must stay
            // before the general one.
            exceptionToBeThrown = se;
            db.close();
            return;
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            showexceptiondlg("");
        }
        db.close();
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(String.valueOf(Id));
        }

        // finishactivity requires context to be an ingredientsActivity. The flag passed says
        // whether any failure has been recorded on this instance so far, not only in this call.
        if (finishactivity) ((ingredientsActivity)context).finishme(exceptionToBeThrown == null);
    }

    /**
     * Loads one protses row and rebuilds its Foto and Fototext from the media table. With no
     * matching row an empty PROTSREC comes back; null comes back only after a failure.
     */
    public PROTSREC protses_getrecord(long recId) {
        PROTSREC r = new PROTSREC() ;
        SQLcreate newdb = new SQLcreate(context);
        try {

            String sql = "SELECT * FROM protses WHERE _id ="+String.valueOf(recId);
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount()==1) {
                cursor.moveToFirst();
                r = new PROTSREC(cursor);

                // The open db is passed in, so getmediafiles reads on the same connection and
                // leaves closing it to this method.
                ArrayList<FOTOPROPS> mrs = getmediafiles(recId,db);
                String fotofilesnames = "";
                String fototexts = "";
                // Each entry already ends in a newline, so concatenation gives lists such as
                // "a.jpg\nb.jpg\n" and " \nleaf\n". media_update can split these back into file
                // and caption pairs by position.
                for (int i=0; i<mrs.size(); i++) {
                    fotofilesnames += mrs.get(i).getFoto();
                    fototexts += mrs.get(i).getFototext();
                }
                r.setFoto(fotofilesnames);
                r.setFototext(fototexts);
            }
            cursor.close();
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(null);
        }
        return(r);
    }

    /**
     * Returns the next week number for a season: the highest weeksfromstart plus one, so 3 gives
     * 4. With no rows, or after a failure, week stays -1 and the result is 0.
     */
    public int protses_getlastweek(long seasonsid) {
        int week = -1;
        SQLcreate newdb = new SQLcreate(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql = "SELECT weeksfromstart FROM protses WHERE seasons_id ="+String.valueOf(seasonsid) +" ORDER BY weeksfromstart DESC  LIMIT 1";
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.getCount()==1) {
                // if record found - closecursor & return it
                cursor.moveToFirst();
                week = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
        }
        return(week + 1);
    }

    /**
     * Collects the media file and caption of every protses in a season, ordered by week and then
     * by media _id.
     */
    public ArrayList<FOTOPROPS> protses_getallimages(long seasonid) {

        ArrayList<FOTOPROPS> listvalues = new ArrayList<FOTOPROPS>();
        boolean norecords = false;
        SQLcreate newdb = new SQLcreate(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            String sql = "SELECT m.mediafile,m.fototext,m._id FROM protses AS p INNER JOIN media AS m ON p._id=m.protses_id" +
                    " WHERE p.seasons_id="+seasonid+" ORDER BY p.weeksfromstart,m._id";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor==null) norecords = true;
            else if (cursor.getCount()>0) {
                cursor.moveToFirst();
                do {
                    FOTOPROPS fp = new FOTOPROPS();
                    fp.setFoto(cursor.getString(0));//filename
                    fp.setFototext(cursor.getString(1));//text for image
                    // An empty file name drops the entry, so a season whose media rows all have
                    // empty names also ends up as null below.
                    if (fp.getFoto().length()>0) listvalues.add(fp);
                } while (cursor.moveToNext());
            } else norecords = true;
            cursor.close();
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
        }
        // no image found (or failure before any was read) gives null
        if (norecords || listvalues.isEmpty()) return(null);
        return(listvalues);
    }

    /**
     * Copies the lamp minutes and the eight ingredient ids and doses from the season's latest-week
     * protses into pal. pal is changed in place and returned, and with no earlier row or after a
     * failure it comes back unchanged.
     */
    public PROTSREC protses_setlastnutrients(PROTSREC pal) {
        SQLcreate newdb = new SQLcreate(context);
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql = "SELECT * FROM protses WHERE seasons_id ="+String.valueOf(pal.getSeasons_id()) +" ORDER BY weeksfromstart DESC  LIMIT 1";
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.getCount()==1) {
                // if record found - closecursor & return it
                cursor.moveToFirst();
                PROTSREC r = new PROTSREC(cursor);
                //set the stuff from last record
                pal.setLamponminutes(r.getLamponminutes());
                pal.setIngredient1_id(r.getIngredient1_id());
                pal.setIngredient2_id(r.getIngredient2_id());
                pal.setIngredient3_id(r.getIngredient3_id());
                pal.setIngredient4_id(r.getIngredient4_id());
                pal.setIngredient5_id(r.getIngredient5_id());
                pal.setIngredient6_id(r.getIngredient6_id());
                pal.setIngredient7_id(r.getIngredient7_id());
                pal.setIngredient8_id(r.getIngredient8_id());
                pal.setDosi1(r.getDosi1());
                pal.setDosi2(r.getDosi2());
                pal.setDosi3(r.getDosi3());
                pal.setDosi4(r.getDosi4());
                pal.setDosi5(r.getDosi5());
                pal.setDosi6(r.getDosi6());
                pal.setDosi7(r.getDosi7());
                pal.setDosi8(r.getDosi8());
            }
            cursor.close();
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
        }
        return(pal);
    }

    /**
     * Finds the next upcoming alarm and returns {protses id, trigger time in ms, clientid} as
     * strings, or {"-1","0",""} when none qualifies or the query fails. With remove_id above 0
     * that row is left out of the search and its alarm flag is then cleared, which is why a
     * writable database is opened.
     */
    public String[] protses_getfirstalarm(long remove_id) {
        String[] s = {"-1","0",""};
        SQLcreate newdb = new SQLcreate(context);
        try {

            SQLiteDatabase db = newdb.getWritableDatabase();
            // The trigger time is the season startdate plus weeksfromstart whole weeks of
            // 604800000 ms (7 × 24 × 3600 × 1000), so week 2 adds 1209600000. Only alarm=1 rows in
            // seasons with expired=0 take part.
            String sql = "SELECT p._id,SUM(s.startdate+(604800000*p.weeksfromstart)) AS total, s.clientid" +
                    " FROM protses AS p" +
                    " INNER JOIN seasons AS s on s._id=p.seasons_id" +
                    " WHERE p.alarm=1 AND s.expired=0";
            // A remove_id of 0 or below leaves every alarm in the search and skips the flag
            // update.
            if (remove_id>0) sql += " AND p._id!="+String.valueOf(remove_id);
            // GROUP BY p._id gives one row per protses, so SUM is just that row's time. HAVING
            // compares UTC calendar dates, so an alarm earlier today still qualifies, and the
            // ascending order with LIMIT 1 picks the earliest.
            sql +=" GROUP BY p._id"+
                    " HAVING date(total/ 1000, 'unixepoch')>= date('now') ORDER BY total ASC LIMIT 1";

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount()==1) {
                // if record found - closecursor & return it
                cursor.moveToFirst();
                s[0] = String.valueOf(cursor.getLong(0));//protses id of the alarm
                s[1] = String.valueOf(cursor.getLong(1));//alarm trigger time
                s[2] = cursor.getString(2);//alarm for device id
            }
            cursor.close();

            // The flag is cleared after the search, but the WHERE clause already excluded
            // remove_id, so this order does not change the result.
            if (remove_id >0) {
                try {
                    String table = "protses";
                    String where = "_id=" + remove_id;
                    ContentValues cv = new ContentValues();
                    cv.put("alarm", (byte) 0);
                    // A failed flag update is only recorded; the alarm already found is still
                    // returned.
                    db.update(table, cv, where, null);
                } catch (SQLiteException se) {
                    exceptionToBeThrown = se;
                    //continue.... even though you probably wont be able to fix
                }
            }

            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
        }
        return(s);
    }

    /**
     * True when the season has at least one protses row; false when it has none and after a
     * failure.
     */
    public boolean protses_hasrec(long seasonid) {
        SQLcreate newdb = new SQLcreate(context);
        boolean hasrecs = false;
        try {
            SQLiteDatabase db = newdb.getReadableDatabase();
            // execute the query and get a Cursor
            String sql = "SELECT seasons_id FROM protses WHERE seasons_id ="+String.valueOf(seasonid) +" LIMIT 1";
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.getCount()==1) {
                hasrecs = true;
            }
            cursor.close();
            db.close();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
        }
        return(hasrecs);
    }

    /**
     * Replaces all media rows of one protses. It deletes them, then inserts one row per
     * newline-separated entry of foto, paired by position with the entry at the same index in
     * fototext, so fototext must split into at least as many entries or the lookup throws
     * ArrayIndexOutOfBoundsException. It returns false on a SQLite failure; callers run it inside
     * their transaction and return before marking it successful, so the protses change is rolled
     * back too.
     */
    private boolean media_update(SQLiteDatabase db, long newps_id,String foto,String fototext) {
        //delete all media relative to del record/records!
        SQLiteStatement sqldel;
        try {
            sqldel = db.compileStatement("DELETE FROM media WHERE protses_id="+newps_id);
            sqldel.executeUpdateDelete();
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(false);
        }
        //now add all media files
        try {
            // An empty foto only deletes, which is how all media of a protses are removed.
            if (!foto.isEmpty()) {
                // Splitting on "\n" gives one entry per file; a trailing newline adds no empty
                // entry because split drops trailing empty strings.
                String[] media = foto.split("\n");
                String[] texts = fototext.split("\n");
                for (int k = 0; k < media.length; k++) {
                    MEDIAREC mr = new MEDIAREC();
                    mr.setProtses_id(newps_id);
                    mr.setMediafile(media[k]);
                    mr.setFototext(texts[k]);
                    // The MIME type comes from the extension of the file name, through
                    // MimeTypeMap.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(media[k]);
                    String mediatype = "";
                    if (extension != null)
                        mediatype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    mr.setMediatype(mediatype);
                    ContentValues cv = mr.mediarecput();
                    // insert mediarec row
                    db.insertOrThrow("media", null, cv);
                }
            }
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(false);
        }
        return(true);
    }

    /**
     * Reads the media rows of one protses as FOTOPROPS, with a newline appended to both file name
     * and caption. A null db makes it open its own database; a passed-in one is left to the
     * caller. Null is returned after a failure.
     */
    public ArrayList<FOTOPROPS> getmediafiles(long protses_id,SQLiteDatabase db) {
        ArrayList<FOTOPROPS> mediafiles = new ArrayList<FOTOPROPS>();
        String sql;

        SQLcreate newdb = null;
        if (db == null) newdb = new SQLcreate(context);
        if (db == null) db = newdb.getReadableDatabase();
        try {
            sql = "SELECT mediafile,fototext FROM media WHERE protses_id="+protses_id;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor!=null && cursor.getCount()>0) {
                cursor.moveToFirst();
                do {
                    FOTOPROPS fp = new FOTOPROPS(cursor);
                    fp.setFoto(fp.getFoto() + "\n");
                    //need to do this so that we always have something in the string, when we split it using \n string separator
                    if (fp.getFototext().length() == 0) fp.setFototext(" ");
                    fp.setFototext(fp.getFototext() + "\n");
                    mediafiles.add(fp);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // close only a database opened here
            if (newdb != null) {
                db.close();
            }
        } catch (SQLiteException se ) {
            exceptionToBeThrown = se;
            return(null);
        }
        return(mediafiles);
    }

    /**
     * Inserts a protses row and its media on a worker thread. execute takes the PROTSREC and a
     * Boolean that decides whether alarms are reset after success. The result is the new row id,
     * -1 for a constraint violation (shown as a duplicate week), or -2 for any other failure,
     * including a media failure.
     */
    public class protses_insert extends AsyncTask<Object, Void, Long> {
        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */

        boolean updatealarms;

        public protses_insert() {} //empty constructor

        @Override
        protected void onPreExecute() {}

        @Override
        protected Long doInBackground(Object... values) {
            long fetchedRecord = -1;
            // values[0] must be a PROTSREC and values[1] a Boolean, or the casts throw
            // ClassCastException.
            PROTSREC rec = (PROTSREC)values[0];
            updatealarms = (Boolean)values[1];

            SQLcreate newdb = new SQLcreate(context);
            SQLiteDatabase db = newdb.getWritableDatabase();

            String foto = rec.getFoto();//media
            String fototext = rec.getFototext();//fototext
            //must update the protses table in order to leave the first image file, if exists
            String[] rowmedia = foto.split("\n");
            // Splitting an empty string gives one empty element, so the row then stores an empty
            // file name.
            if (rowmedia.length>0) rec.setFoto(rowmedia[0]);
            else rec.setFoto("");
            try {
                db.beginTransaction();
                fetchedRecord = db.insertOrThrow("protses", null, rec.protsesrecput());
                if (fetchedRecord != -1) { //all else was ok now insert media files
                    // A media failure rolls the entry back too.
                    if (!media_update(db, fetchedRecord,foto,fototext)) return(-2L);
                }
                // Reached only when the row and all media went in. Returning earlier leaves the
                // transaction unmarked, so endTransaction rolls it back.
                db.setTransactionSuccessful();
            } catch (SQLiteConstraintException e)  {
                exceptionToBeThrown = e;
                return(-1L);
            } catch (SQLiteException se) {
                exceptionToBeThrown = se;
                return(-2L);
            } finally {
                // The finally block runs on every return, including the early ones. It commits or
                // rolls back, gives the caller's record back its full newline list of files, and
                // closes the database.
                db.endTransaction();
                rec.setFoto(foto);
                db.close();
            }

            return fetchedRecord;
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Any recorded failure, including one left from an earlier call on this instance,
            // takes the dialog branch. A result of -1 swaps the generic text for the
            // duplicate-week message; other results show the exception text.
            if (exceptionToBeThrown != null) {
                String dlgtext = "";
                if (result == -1)
                    dlgtext = context.getResources().getString(R.string.ERR_DUPLICATEWEEK);
                showexceptiondlg(dlgtext);
            }

            else if (result == -2)
                Toast.makeText(context, context.getResources().getString(R.string.ERR_UPDATEDATAFAILED), Toast.LENGTH_SHORT).show();
            else { //all ok
                ((cropsActivity) context).protsrecinserted(result);

                ((cropsActivity) context).updateprotseslist();
                // Reached only on success: the activity gets the new id and refreshes its list,
                // and alarms are reset only when the caller asked for it.
                if (updatealarms) AlarmReceiver.setAlarmForNotification(-1L);
            }
        }
    }

    /**
     * Updates an existing protses and replaces its media on a worker thread, inside one
     * transaction. execute takes the PROTSREC and the updatealarms Boolean. The result is the
     * record id both on success and on a general failure, and -1 on a constraint violation, so
     * onPostExecute tells success from failure by exceptionToBeThrown, not by the result.
     */
    public class protses_correct extends AsyncTask<Object, Void, Long> {
        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */

        boolean updatealarms;

        public protses_correct() {} //empty constructor

        @Override
        protected void onPreExecute() {}

        @Override
        protected Long doInBackground(Object... values) {
            PROTSREC rec = (PROTSREC)values[0];
            updatealarms = (Boolean)values[1];
            SQLiteDatabase db;
            long retval = rec.get_id();
            SQLcreate newdb = new SQLcreate(context);
            db = newdb.getWritableDatabase();
            String foto = rec.getFoto();//media
            try {
                db.beginTransaction();
                //do all updates here
                String fototext = rec.getFototext();//fototext
                //must update the protses table in order to leave the first image file, if exists
                String[] rowmedia = foto.split("\n");
                if (rowmedia.length>0) rec.setFoto(rowmedia[0]);
                else rec.setFoto("");
                // A media failure rolls the whole correction back.
                if (!media_update(db, rec.get_id(),foto,fototext)) return(retval);
                // Reached only when media_update succeeded; the row stores just the first file
                // name set above.
                String table = "protses";
                String where = "_id=" + rec.get_id();
                db.update(table, rec.protsesrecput(), where, null);
                db.setTransactionSuccessful();
            } catch (SQLiteConstraintException e) {
                exceptionToBeThrown = e;
                return(-1L);
            } catch (SQLiteException se) {
                exceptionToBeThrown = se;
                return(retval);
            } finally {
                db.endTransaction();
                // The caller's record gets its full newline list back, whatever the outcome.
                rec.setFoto(foto);
                db.close();
            }
            return(retval);
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // A result of -1 gives the duplicate-week message, and a general failure shows the
            // exception text. A failure skips both the list refresh and the alarm reset.
            if (exceptionToBeThrown != null) {
                String dlgtext = "";
                if (result == -1)
                    dlgtext = context.getResources().getString(R.string.ERR_DUPLICATEWEEK);
                showexceptiondlg(dlgtext);
            } else {
                ((cropsActivity) context).updateprotseslist();
                if (updatealarms) AlarmReceiver.setAlarmForNotification(-1L);
            }
        }
    }

    /**
     * Changes one iot_clientips device on a worker thread. execute takes the DEVICEREC and an
     * Integer action. The result is the number of rows affected, the new row id for an insert, 1
     * for a refused delete, or -2 after a failure.
     */
    public class updatedevice extends AsyncTask<Object, Void, Long> {
        int action;

        public updatedevice() {
        } //empty constructor

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(Object... values) {
            long retval = 0;
            SQLiteOpenHelper newdb;
            SQLiteDatabase db;
            DEVICEREC rec = (DEVICEREC) values[0];
            action = (Integer) values[1];
            Cursor cursor;

            newdb = new SQLcreate(context);
            try {
                db = newdb.getWritableDatabase();
                String[] clientargs = new String[]{String.valueOf(rec.getClientid())};
                // action selects the work: 0 updates name and photo, 1 inserts, and 2 deletes. Any
                // other value changes nothing and returns 0.
                switch (action) {
                    case 0 : {
                        //correcting name/photoAddress
                        cursor = db.rawQuery("SELECT * FROM iot_clientips WHERE clientid=?", clientargs);
                        DEVICEREC r = new DEVICEREC(); //dummy for safety
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            r = new DEVICEREC(cursor);
                        }
                        if (cursor != null) cursor.close();
                        //now update
                        r.setIot_name(rec.getIot_name());
                        r.setFoto(rec.getFoto());
                        String table = "iot_clientips";
                        String where = "clientid=?";
                        // When no stored row exists the blank record is used, but the update then
                        // matches no row and returns 0.
                        retval = db.update(table, r.devicerecput(), where, clientargs);
                        break;
                    }
                    case 1: {
                        //add new
                        retval = db.insertOrThrow("iot_clientips", null, rec.devicerecput());
                        break;
                    }
                    case 2: {
                        boolean nodelifcrops = true;
                        //find out if there are children and return
                        SharedPreferences preferences = context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
                        if (preferences.contains("nodelifcrops"))
                            nodelifcrops = preferences.getBoolean("nodelifcrops",true);
                        //check to see if protses exists for the specific clientid
                        //get all seasons ids
                        boolean hasseason = false;
                        cursor = db.rawQuery("SELECT _id FROM seasons WHERE clientid=?", clientargs);
                        if (cursor != null && cursor.getCount() > 0) {
                            hasseason = true;
                        }
                        if (cursor != null) cursor.close();

                        // A refused delete returns 1 and changes nothing.
                        if (nodelifcrops && hasseason) retval = 1L;
                        else {
                            //else //delete children and parent
                            if (hasseason) {
                                // Each season's protses rows are deleted before the seasons and
                                // then the device; the protses deletions are not counted in
                                // retval.
                                cursor = db.rawQuery("SELECT _id FROM seasons WHERE clientid=?", clientargs);
                                if (cursor != null && cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    do {
                                        //delete protses
                                        long key = cursor.getLong(0);
                                        SQLiteStatement sqldel = db.compileStatement("DELETE FROM protses WHERE seasons_id=" + key);
                                        sqldel.executeUpdateDelete();
                                    } while (cursor.moveToNext());
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                                //delete seasons
                                SQLiteStatement sqldel = db.compileStatement("DELETE FROM seasons WHERE clientid=?");
                                sqldel.bindString(1, clientargs[0]);
                                retval = sqldel.executeUpdateDelete();
                            }
                            //delete device
                            SQLiteStatement sqldel = db.compileStatement("DELETE FROM iot_clientips WHERE clientid=?");
                            sqldel.bindString(1, clientargs[0]);
                            // retval holds the seasons count and the device deletion is added to
                            // it, so two seasons and one device give 2 + 1 = 3; without seasons
                            // retval is only the device count.
                            retval += sqldel.executeUpdateDelete();
                        }
                        break;
                    }
                }
                db.close();
            } catch (SQLiteException se) {
                exceptionToBeThrown = se;
                return(-2L);
            }
            return(retval);//rows impacted
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // A recorded failure shows the exception dialog. The popup's finishme runs in every
            // case and gets true only when no failure has been recorded on this instance, so
            // context must be a virtdevicePopUp.
            if ( exceptionToBeThrown != null)
                showexceptiondlg("");
            else if (result == -2)
                Toast.makeText(context, context.getResources().getString(R.string.ERR_UPDATEDATAFAILED), Toast.LENGTH_SHORT).show();

            ((virtdevicePopUp)context).finishme(exceptionToBeThrown == null);
        }
    }

    /**
     * Saves a new display order and visibility for devices. execute takes the list of DEVICEPROP
     * in the wanted order; each device found by clientid gets the next sortnum from 0 and the list
     * item's showinpage. Returns 1, or -2 after a failure.
     */
    public class updatedeviceorder extends AsyncTask<Object, Void, Long> {
        int add;
        public updatedeviceorder() {
        } //empty constructor

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(Object... values) {
            SQLiteOpenHelper newdb;
            SQLiteDatabase db;

            @SuppressWarnings("unchecked")
            ArrayList<DEVICEPROP> selected = (ArrayList<DEVICEPROP>) values[0];
            int sortnum = 0;

            newdb = new SQLcreate(context);
            try {
                db = newdb.getWritableDatabase();

                // Each item is loaded from the table before updating, so columns that DEVICEPROP
                // does not carry keep their stored values.
                for (int i = 0; i < selected.size(); i++) {
                    String[] clientargs = new String[]{String.valueOf(selected.get(i).getClientid())};
                    Cursor cursor = db.rawQuery("SELECT * FROM iot_clientips WHERE clientid=?", clientargs);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        DEVICEREC r = new DEVICEREC(cursor);
                        // The counter advances only for devices found, so [A, missing B, C] gives
                        // A 0 and C 1.
                        r.setSortnum(sortnum++);
                        r.setShowinpage(selected.get(i).getShowinpage());
                        String table = "iot_clientips";
                        String where = "clientid=?";
                        db.update(table, r.devicerecput(), where, clientargs);
                    }
                    if (cursor!=null) cursor.close();
                }
                db.close();
            } catch (SQLiteException se) {
                exceptionToBeThrown = se;
                return(-2L);
            }
            return(1L);
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // reorderActivity.finishme runs whatever the outcome, so context must be that
            // activity.
            if (exceptionToBeThrown != null)
                showexceptiondlg("");
            else if (result == -2)
                Toast.makeText(context, context.getResources().getString(R.string.ERR_UPDATEDATAFAILED), Toast.LENGTH_SHORT).show();
            ((reorderActivity)context).finishme();
        }
    }

    /**
     * Inserts a season on a worker thread; the result is the new row id, or -2 after a failure.
     */
    public class season_insert extends AsyncTask<Object, Void, Long> {
        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */
        public season_insert() {} //empty constructor

        @Override
        protected void onPreExecute() {}

        @Override
        protected Long doInBackground(Object... values) {
            SEASREC rec = (SEASREC)values[0];
            long retVal;
            SQLiteOpenHelper newdb = new SQLcreate(context);
            SQLiteDatabase db;
            try {
                db = newdb.getWritableDatabase();
                ContentValues cv = rec.seasonrecput();
                retVal = db.insertOrThrow("seasons", null, cv);
                db.close();
            } catch (SQLiteException se ) {
                exceptionToBeThrown = se;
                retVal = -2;
            }
            return(retVal);//new row id
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            if ( exceptionToBeThrown != null)
                showexceptiondlg("");
            else if ( result == -2 )
                Toast.makeText(context, context.getResources().getString(R.string.ERR_UPDATEDATAFAILED), Toast.LENGTH_SHORT).show();
            // Only a positive id is handed to cropsActivity; tv shows the result in every case,
            // including -2.
            if (result  > 0)
                ((cropsActivity)context).setnew_id(result);
            if (tv != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(String.valueOf(result));
            }
        }
    }

    /**
     * Updates a season by _id on a worker thread. execute takes the SEASREC and a Boolean saying
     * whether to finish the cropsActivity afterwards. The result is always the record id, so a
     * failure is known only from exceptionToBeThrown.
     */
    public class season_correct extends AsyncTask<Object, Void, Long> {
        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */
        private boolean finishactivity;

        @Override
        protected void onPreExecute() {
            // Sets the Globals saving flag on the UI thread before the work starts, and
            // onPostExecute clears it, so the flag covers the whole write. context must be an
            // Activity whose Application is Globals.
            Globals ga = ((Globals) ((Activity) context).getApplication());
            ga.setIamsaving(true);
        }

        @Override
        protected Long doInBackground(Object... values) {
            SEASREC rec = (SEASREC)values[0];
            finishactivity = (Boolean)values[1];
            SQLiteDatabase db;
            long retVal = rec.get_id();
            SQLcreate newdb = new SQLcreate(context);
            db = newdb.getWritableDatabase();
            try {
                String table = "seasons";
                String where = "_id=" + rec.get_id();
                db.update(table, rec.seasonrecput(), where, null);
            } catch (SQLiteException se) {
                exceptionToBeThrown = se;
                return(retVal);
            } finally {
                // The database closes on both paths, including the early return after a failure.
                db.close();
            }
            return(retVal);//record id
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            Globals ga = ((Globals) ((Activity)context).getApplication());
            ga.setIamsaving(false);
            if ( exceptionToBeThrown != null)
                showexceptiondlg("");
            if (tv != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(String.valueOf(result));
            }
            // finishme runs even after a failure when the caller asked for it.
            if (finishactivity)
                ((cropsActivity)context).finishme();
        }
    }

    /**
     * Task version of ingredient_insert; the result is the new row id or -2. Unlike season_insert,
     * the failure toast appears only together with the dialog, and tv shows the result in every
     * case.
     */
    public class ingredient_insert extends AsyncTask<Object, Void, Long> {
        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */
        public ingredient_insert() {} //empty constructor

        @Override
        protected void onPreExecute() {}

        @Override
        protected Long doInBackground(Object... values) {
            long retVal;
            INGREDREC rec = (INGREDREC)values[0];
            SQLiteOpenHelper newdb = new SQLcreate(context);
            SQLiteDatabase db;
            try {
                db = newdb.getWritableDatabase();
                ContentValues cv = rec.ingredientrecput();
                retVal = db.insertOrThrow("ingredient", null, cv);
                db.close();
            } catch (SQLiteException se ) {
                exceptionToBeThrown = se;
                retVal = -2;
            }
            return(retVal);//new row id
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            if ( exceptionToBeThrown != null) {
                showexceptiondlg("");
                if (result == -2) Toast.makeText(context, context.getResources().getString(R.string.ERR_UPDATEDATAFAILED), Toast.LENGTH_SHORT).show();
            }
            if (tv != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(String.valueOf(result));
            }
        }
    }

    /**
     * Deletes one ingredient, given as a Long in execute, unless any protses uses it in one of its
     * eight ingredient slots. The result is the number of rows deleted, -1 when the ingredient is
     * in use, and 0 after a failure.
     */
    public class ingredient_delete extends AsyncTask<Object, Void, Integer> {
        int rowsafected = 0;

        public ingredient_delete() {}

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Object... values) {
            SQLiteDatabase db;
            long del_id = (Long) values[0];
            SQLcreate newdb = new SQLcreate(context);
            db = newdb.getWritableDatabase();

            try {
                //check to see if protses exists for this specific ingred
                Cursor cursor = db.rawQuery("SELECT _id FROM protses WHERE ingredient1_id=" + String.valueOf(del_id)
                        + " OR ingredient2_id=" + String.valueOf(del_id)
                        + " OR ingredient3_id=" + String.valueOf(del_id)
                        + " OR ingredient4_id=" + String.valueOf(del_id)
                        + " OR ingredient5_id=" + String.valueOf(del_id)
                        + " OR ingredient6_id=" + String.valueOf(del_id)
                        + " OR ingredient7_id=" + String.valueOf(del_id)
                        + " OR ingredient8_id=" + String.valueOf(del_id), null);

                if (cursor.getCount()>0) {
                    cursor.close();
                    db.close();
                    exceptionToBeThrown = new SQLiteException(); //just use anothers exception to customize exception messages
                    // The message-less exception marks the refusal so that onPostExecute opens the
                    // dialog, where -1 selects the cannot-delete text instead of the exception
                    // text.
                    return(-1); //records exist skip
                }
                cursor.close();
            } catch (SQLiteException se ) {
                exceptionToBeThrown = se;
                db.close();
                return(rowsafected);
            }

            try {
                db.beginTransaction();
                SQLiteStatement sqldel = db.compileStatement("DELETE FROM ingredient WHERE _id=" + String.valueOf(del_id));
                rowsafected += sqldel.executeUpdateDelete();
                db.setTransactionSuccessful();
            } catch (SQLiteConstraintException e) {
                exceptionToBeThrown = e;
                return(rowsafected);
            } catch (SQLiteException se ) {
                exceptionToBeThrown = se;
                return(rowsafected);
            } finally {
                // After the transaction ends and the database closes, a successful delete calls
                // ingredientsActivity.finishme(true) from this worker thread, before onPostExecute
                // runs. Failures return first and skip that call.
                db.endTransaction();
                db.close();
            }
            ((ingredientsActivity)context).finishme(true); //need to exit
            return(rowsafected);//rows impacted
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (exceptionToBeThrown != null) {
                String dlgtext = "";
                if (result == -1) dlgtext = context.getResources().getString(R.string.IDS_CANNOTINGREDDELETE);
                showexceptiondlg(dlgtext);
            }
            // The success toast shows only when a row was actually deleted; the in-use refusal
            // gives -1 and a failure gives 0.
            if (result>0)
                Toast.makeText(context, context.getResources().getString(R.string.IDS_DELETEDOK), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes one protses and its media rows in one transaction on a worker thread. execute takes
     * the Long id and the updatealarms Boolean. The result is the sum of both delete counts, so 1
     * protses and 3 media rows give 4.
     */
    public class protses_delete extends AsyncTask<Object, Void, Integer> {
        boolean updatealarms;
        int rowsafected = 0;

        public protses_delete()  {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Object... values) {
            SQLiteStatement sqldel;
            SQLiteOpenHelper newdb;
            SQLiteDatabase db;
            long del_id = (Long)values[0];
            updatealarms = (Boolean)values[1];

            newdb = new SQLcreate(context);
            db = newdb.getWritableDatabase();

            try {
                db.beginTransaction();
                sqldel = db.compileStatement("DELETE FROM protses WHERE _id=" + String.valueOf(del_id));
                rowsafected += sqldel.executeUpdateDelete();

                sqldel = db.compileStatement("DELETE FROM media WHERE protses_id=" + String.valueOf(del_id));
                rowsafected += sqldel.executeUpdateDelete();
                db.setTransactionSuccessful();
            } catch (SQLiteException se ) {
                exceptionToBeThrown = se;
                return(rowsafected);
            } finally {
                db.endTransaction();
                db.close();
            }

            return(rowsafected);//rows impacted
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Any recorded failure skips the list refresh, the alarm reset and the deleted toast.
            if ( exceptionToBeThrown != null)
                showexceptiondlg("");
            else {
                ((cropsActivity) context).updateprotseslist();
                if (updatealarms) AlarmReceiver.setAlarmForNotification(-1L);
                Toast.makeText(context, context.getResources().getString(R.string.IDS_DELETEDOK), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads iot_clientips devices on a worker thread and hands the list to the fragment tagged
     * visible_fragment. execute takes four values: ordertype (1 by iot_name, 2 by sortnum),
     * addnew, showall and returncast.
     */
    public class getdevicesfromsubj extends AsyncTask<Object, Void, ArrayList<DEVICEREC>> {

        int ordertype;
        boolean addnew,showall;
        int returncast;
        public getdevicesfromsubj() {} //empty constructor

        @Override
        protected void onPreExecute() {}
        @Override
        protected ArrayList<DEVICEREC> doInBackground(Object... values) {
            ordertype = (Integer)values[0];
            addnew = (Boolean)values[1];
            showall = (Boolean)values[2];
            returncast = (Integer)values[3];
            DEVICEREC dr;
            ArrayList<DEVICEREC> devices = new ArrayList<DEVICEREC>();
            SQLiteOpenHelper newdb = new SQLcreate(context);
            SQLiteDatabase db;
            try {
                db = newdb.getReadableDatabase();
                String swhere = "";
                // showall=false keeps only devices with showinpage=1.
                if (!showall)
                    swhere = "WHERE showinpage=1";
                String sorttype = "";
                String sql = "SELECT * FROM iot_clientips " + swhere;
                // Other ordertype values add no ORDER BY, leaving the row order to SQLite.
                switch (ordertype) {
                    case 1:
                        sorttype = "iot_name";
                        sql += " ORDER BY "+sorttype;
                        break;
                    case 2:
                        sorttype = "sortnum";
                        sql += " ORDER BY "+sorttype;
                        break;
                }
                Cursor cursor = db.rawQuery(sql, null);

                if ( cursor != null && cursor.getCount()>0) {
                    cursor.moveToFirst();
                    do {
                        devices.add(new DEVICEREC(cursor));
                    } while (cursor.moveToNext()) ;
                }
                if (cursor!=null) cursor.close();
                db.close();

                // With addnew, a blank DEVICEREC named with the new-device string is appended
                // after the stored devices.
                if (addnew) {
                    dr = new DEVICEREC();
                    dr.setIot_name(context.getResources().getString(R.string.IDS_NEWDEVICE));
                    devices.add(dr);
                }
            } catch (SQLiteException se ) {
                // A failure returns null without recording it, so updaterecs receives null.
                return(null);
            }

            return devices;
        }

        @Override
        protected void onPostExecute(ArrayList<DEVICEREC> result) {
            // With no fragment under that tag the result is dropped. returncast 1 casts the
            // fragment to reorderFragment, and any other value casts it to devicelistFragment.
            Fragment fg = ((Activity)context).getFragmentManager().findFragmentByTag("visible_fragment");
            if (fg!=null) {
                if (returncast != 1)
                    ((devicelistFragment) fg).updaterecs(result);
                else
                    ((reorderFragment) fg).updaterecs(result);
            }
            super.onPostExecute(result);
        }
    }

}
