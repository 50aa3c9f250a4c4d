/*
 * Opens the local hydrodata SQLite database at schema version 3 and builds or upgrades its tables.
 * onCreate and onUpgrade both route to updateDatabase. An oldVersion of 0 means a fresh file: it
 * creates iot_clientips, seasons, ingredient, protses and media with their version-3 columns and
 * seeds a season, an ingredient and a protses row. Any other oldVersion runs the cumulative ALTER
 * steps instead. Each failure is caught and its message shown on the UI thread as a toast and an
 * error dialog, so the context passed in must be a MainActivity, and work goes on after a failed
 * step.
 */
package net.solmelio.hydroapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class SQLcreate extends SQLiteOpenHelper {

    private Context context; //pointer to context

    /**
     * Version 3 makes SQLiteOpenHelper call onCreate for a new file and onUpgrade when the stored
     * version is lower; raising this number needs a matching step in updateDatabase.
     */
    SQLcreate(Context context) {
        super(context, "hydrodata", null, 3);
        this.context = context;

    } //constructor
    /**
     * A fresh database is treated as an upgrade from 0 to 3, so the full current schema is defined
     * in one place.
     */
    public void onCreate(SQLiteDatabase db) {
        updateDatabase(db, 0, 3);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDatabase(db, oldVersion, newVersion);
    }
    public void onOpen(SQLiteDatabase db) {
	 	super.onOpen(db);
    }
    /**
     * newVersion is never read; the steps are chosen by oldVersion alone. For example, a database
     * at version 1 runs both the below-2 and below-3 blocks, while one at version 2 runs only the
     * below-3 block.
     */
    private void updateDatabase(SQLiteDatabase db, int oldVersion,int newVersion) { //Update database
        // Tables are created before the tables whose foreign keys point at them: iot_clientips
        // before seasons, seasons and ingredient before protses, and protses before media.
        if (oldVersion == 0)
        { //New database
	        try {
	            //Create TABLE iot_clientips (client addresses of the IOT devices)
	            String sql  = "CREATE TABLE iot_clientips (" +
                    "clientid TEXT NOT NULL, " +
                    "ipaddress TEXT NOT NULL DEFAULT '', " +
                    "localipaddress TEXT NOT NULL DEFAULT '', " +
                    "port INTEGER NOT NULL DEFAULT 0, " +
                    "iot_class INTEGER NOT NULL DEFAULT 1, " +
                    "iot_name TEXT NOT NULL DEFAULT '', " +
                    "foto TEXT DEFAULT '', " +  //Contains filename
                    "sortnum INTEGER NOT NULL DEFAULT 0, " +      //sort number
                    "showinpage INTEGER NOT NULL DEFAULT 1, " +
	       			" UNIQUE (clientid))";
	        	
	        	// Each CREATE sits in its own try, so one failure does not stop the later tables.
	        	// The error text is copied into a final local so the Runnable can use it.
	        	db.execSQL(sql);
	        }
	        catch (Exception e){
                final String text = e.toString();
                ((MainActivity) context).runOnUiThread(new Runnable() {
                	public void run()
                	{
 	                   Toast.makeText(context, "Error creating TABLE iot_clientips",Toast.LENGTH_SHORT).show();
 	                   showexceptiondlg(text);
                	}
                });
	       	}
            try {
                //Create TABLE seasons
                String sql = "CREATE TABLE seasons (" +
                        "_id INTEGER PRIMARY KEY NOT NULL UNIQUE , " +
                        "serverseasons_id INTEGER NOT NULL  DEFAULT 0, " +
                        "clientid TEXT NOT NULL DEFAULT '', " +
                        "startdate INTEGER DEFAULT 0, " +
                        "enddate INTEGER DEFAULT 0, " +
                        "name TEXT NOT NULL DEFAULT ''" + " collate nocase, " +
                        "type INTEGER NOT NULL DEFAULT 0, " +
                        "width INTEGER NOT NULL DEFAULT 300, " +
                        "length INTEGER NOT NULL DEFAULT 400, " +
                        "diameter INTEGER NOT NULL DEFAULT 400, " +
                        "volume REAL NOT NULL DEFAULT 0, " +
                        "ph TEXT NOT NULL DEFAULT '', " +
                        "ec TEXT NOT NULL DEFAULT '', " +
                        "blabla TEXT NOT NULL DEFAULT '', " +
                        "units INTEGER NOT NULL DEFAULT 0, " +
                        "expired INTEGER NOT NULL DEFAULT 1, " +
                        " FOREIGN KEY(clientid) REFERENCES iot_clientips(clientid))";

                db.execSQL(sql);

            } catch (Exception e) {
                final String text = e.toString();
                ((MainActivity) context).runOnUiThread(new Runnable() {
        	        public void run() 
        	        {
 					   Toast.makeText(context, "Error creating TABLE seasons",Toast.LENGTH_SHORT).show();
 	          		   showexceptiondlg(text);
        	        }
        	    });
            }
	    	// Seeds one active season with default values. seasonrecput has no _id, so SQLite
	    	// assigns it, and on the empty table that key is 1, the value protses.seasons_id
	    	// defaults to.
	    	SEASREC seasrec = new SEASREC(context);
	    	seasrec.setExpired((byte) 0);
            // insertOrThrow raises SQLiteException instead of returning -1, which is what lets the
            // catch below report a failed insert.
            try {
	    		db.insertOrThrow("seasons", null, seasrec.seasonrecput());
	    	 }
	    	 catch (SQLiteException e) {
                final String text = e.toString();
                ((MainActivity) context).runOnUiThread(new Runnable() {
    	        public void run() 
    	        {
 				   Toast.makeText(context, "Error inserting seasonrec",Toast.LENGTH_SHORT).show();
				   showexceptiondlg(text);
    	        }
    	    });
    	    }
	    	
	    	//Create TABLE ingredient
        	try {
		        String sql = "CREATE TABLE ingredient (" +
		                "_id INTEGER PRIMARY KEY NOT NULL UNIQUE , " +
		                "name TEXT NOT NULL DEFAULT ''" + " collate nocase, " +
		                "blabla TEXT NOT NULL DEFAULT '', " +
		                "website TEXT NOT NULL DEFAULT '', " +
		                "foto TEXT NOT NULL DEFAULT '', " +
		                "units INTEGER NOT NULL DEFAULT 0, " +
		                "contunits INTEGER NOT NULL DEFAULT 0, " +
		                "showinpage INTEGER NOT NULL DEFAULT 1)";
        		db.execSQL(sql);
	        }
	        catch (Exception e) {
                final String text = e.toString();
                ((MainActivity) context).runOnUiThread(new Runnable() {
                	public void run()
                	{
 	                   Toast.makeText(context, "Error creating TABLE ingredient",Toast.LENGTH_SHORT).show();
 	                   showexceptiondlg(text);
                	}
                });
	       	}
	    	// The ingredient seed row, with showinpage 0, is handed to SQLsps's ingredient_insert
	    	// with only the context, rather than being inserted through db here.
	    	INGREDREC ingredrec = new INGREDREC();
	    	ingredrec.setShowinpage((byte)0);
	    	 SQLsps sqlingredupd = new SQLsps(context);  //insert ingredient record
             sqlingredupd.new ingredient_insert().execute(ingredrec);

	    	//Create TABLE protses

        	try {
        		// UNIQUE (seasons_id, weeksfromstart) allows one protses row per week offset
        		// within a season. Each of the eight ingredient slots pairs an ingredientN_id with
        		// a dosiN amount.
        		String sql = "CREATE TABLE protses (" +
		                "_id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL  UNIQUE , " +
        				"seasons_id INTEGER DEFAULT 1, " +
		                "weeksfromstart INTEGER NOT NULL  DEFAULT 0, " +
		                "weeks INTEGER NOT NULL  DEFAULT 0, " +
		                "lamponminutes INTEGER NOT NULL  DEFAULT 0, " +
		                "ingredient1_id INTEGER NOT NULL DEFAULT 1, " +
		                "ingredient2_id INTEGER NOT NULL DEFAULT 1, " +
		                "ingredient3_id INTEGER NOT NULL DEFAULT 1, " +
		                "ingredient4_id INTEGER NOT NULL DEFAULT 1, " +
		                "ingredient5_id INTEGER NOT NULL DEFAULT 1, " +
		                "ingredient6_id INTEGER NOT NULL DEFAULT 1, " +
		                "ingredient7_id INTEGER NOT NULL DEFAULT 1, " +
		                "ingredient8_id INTEGER NOT NULL DEFAULT 1, " +
		                "dosi1 REAL DEFAULT 0, " +
		                "dosi2 REAL DEFAULT 0, " +
		                "dosi3 REAL DEFAULT 0, " +
		                "dosi4 REAL DEFAULT 0, " +
		                "dosi5 REAL DEFAULT 0, " +
		                "dosi6 REAL DEFAULT 0, " +
		                "dosi7 REAL DEFAULT 0, " +
		                "dosi8 REAL DEFAULT 0, " +
		                "blabla TEXT NOT NULL DEFAULT '', " +
		                "foto TEXT NOT NULL DEFAULT '', " +
		                "alarm INTEGER NOT NULL DEFAULT 0, " +
		                "repeat INTEGER NOT NULL DEFAULT 0, " +
                        "ph REAL DEFAULT 0, " +
                        "ec REAL DEFAULT 0, " +
		                " FOREIGN KEY(ingredient1_id) REFERENCES ingredient(_id), " +
		                " FOREIGN KEY(ingredient2_id) REFERENCES ingredient(_id), " +
		                " FOREIGN KEY(ingredient3_id) REFERENCES ingredient(_id), " +
		                " FOREIGN KEY(ingredient4_id) REFERENCES ingredient(_id), " +
		                " FOREIGN KEY(ingredient5_id) REFERENCES ingredient(_id), " +
		                " FOREIGN KEY(ingredient6_id) REFERENCES ingredient(_id), " +
		                " FOREIGN KEY(ingredient7_id) REFERENCES ingredient(_id), " +
		                " FOREIGN KEY(ingredient8_id) REFERENCES ingredient(_id), " +
		                " UNIQUE (seasons_id,weeksfromstart), " +
		                " FOREIGN KEY(seasons_id) REFERENCES seasons(_id))";
		        db.execSQL(sql);
        	}
	        catch (Exception e) {
                final String text = e.toString();
                ((MainActivity) context).runOnUiThread(new Runnable() {
                	public void run()
                	{
 	                   Toast.makeText(context, "Error creating TABLE protses",Toast.LENGTH_SHORT).show();
 	                  showexceptiondlg(text);
                	}
                });
	       }
        	// Seeds a protses row from PROTSREC's defaults. A second row with the same seasons_id
        	// and weeksfromstart would break the UNIQUE rule and land in the catch.
        	PROTSREC protsrec = new PROTSREC();
           try {
                db.insertOrThrow("protses", null, protsrec.protsesrecput());
            }
            catch (SQLiteException e) {
                final String text = e.toString();
                ((MainActivity) context).runOnUiThread(new Runnable() {
        	        public void run() 
        	        {
 					   Toast.makeText(context, "Error inserting protsrec",Toast.LENGTH_SHORT).show();
 	          		   showexceptiondlg(text);
        	        }
        	    });
        	    }
            
        	 //Create TABLE media
          	try {
        		// Each media row points at a protses row through protses_id, which defaults to 1
        		// when none is given.
        		String sql = "CREATE TABLE media (" +
		                "_id INTEGER PRIMARY KEY NOT NULL UNIQUE , " +
        				"protses_id INTEGER NOT NULL DEFAULT 1, " +
		                "mediafile TEXT NOT NULL  DEFAULT '', " +
		                "mediatype TEXT NOT NULL  DEFAULT '', " +
                        "fototext TEXT NOT NULL DEFAULT '', " +
						" FOREIGN KEY(protses_id) REFERENCES protses(_id))";
		        db.execSQL(sql);
        	}
	        catch (Exception e) {
                final String text = e.toString();
                ((MainActivity) context).runOnUiThread(new Runnable() {
                	public void run()
                	{
 	                   Toast.makeText(context, "Error creating TABLE media",Toast.LENGTH_SHORT).show();
 	                  showexceptiondlg(text);
                	}
                });
	       }
        }
        else
        { //Existing database
        // This whole block shares one try, so if one ALTER fails (for example because the column
        // already exists), the statements after it are skipped while the earlier ones stay
        // applied.
        if (oldVersion < 2)
        { //Update
	        try {
                db.execSQL("ALTER TABLE protses ADD COLUMN ph REAL DEFAULT 0");
                db.execSQL("ALTER TABLE protses ADD COLUMN ec REAL DEFAULT 0");
                db.execSQL("ALTER TABLE media ADD COLUMN fototext TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE iot_clientips ADD COLUMN foto TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE iot_clientips ADD COLUMN sortnum INTEGER NOT NULL DEFAULT 0");
                // The UPDATEs set the new columns explicitly on every row that existed before the
                // ALTERs.
                db.execSQL("UPDATE protses SET ph=0");
                db.execSQL("UPDATE protses SET ec=0");
                db.execSQL("UPDATE media SET fototext=''");
                db.execSQL("UPDATE iot_clientips SET foto=''");
                db.execSQL("UPDATE iot_clientips SET sortnum=0");
	       	}
	        catch (Exception e){
                final String text = e.toString();
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Toast.makeText(context, "Error updating columns on TABLE protses,media",Toast.LENGTH_SHORT).show();
                        showexceptiondlg(text);
                    }
                });
	        }
        }
        if (oldVersion < 3)
        { //Update
            try {
                // SQLite requires a non-null default when adding a NOT NULL column, and DEFAULT 1
                // supplies it; the UPDATE then sets showinpage to 1 on every existing row.
                db.execSQL("ALTER TABLE iot_clientips ADD COLUMN showinpage INTEGER NOT NULL DEFAULT 1");
                db.execSQL("UPDATE iot_clientips SET showinpage=1");
            }
            catch (Exception e){
                final String text = e.toString();
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Toast.makeText(context, "Error updating columns on TABLE iot_clientips",Toast.LENGTH_SHORT).show();
                        showexceptiondlg(text);
                    }
                });
            }
        }
        }
    }    //Update database


    /**
     * Builds a one-button dialog titled from ERR_CANNOTCREATESQL and showing the raw exception
     * text, and OK just dismisses it. It is only called from inside runOnUiThread runnables, since
     * it touches the UI.
     */
    private void showexceptiondlg(String exceptiontext) {  //show dialog with exception
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(context.getResources().getString(R.string.ERR_CANNOTCREATESQL));
        alertDialog.setMessage(exceptiontext);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.IDS_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface thisDialog, int which) {
                        thisDialog.dismiss();
                    }
                });
        alertDialog.show();

    }
} //class
