/*
 * Drives two buttons: backup writes the live database file out after flushing its log, and restore
 * first asks DialogActivity for a yes or no, then on "1" overwrites the database file with the
 * saved copy. Both paths report in one status text through showbackupinfo, which appends either
 * where the backup lies and when it was written or that none exists. Each step asks backupfile()
 * for the location again.
 */
package net.solmelio.hydroapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

import net.solmelio.hydroapp.alarms.AlarmReceiver;

/**
 * Copies the "hydrodata" database to hydrodata.bak in the app's external files folder, and copies
 * it back on restore (after a confirmation, request 101). A restore returns RESULT_OK.
 */
public class backupActivity extends AppCompatActivity {
    private static final String BACKUPNAME = "hydrodata.bak";
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        if (savedInstanceState == null)
            ((Globals) getApplication()).addscreenclick("Backup");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        status = (TextView) findViewById(R.id.backupstatus);
        // With an empty message the status starts with only the backup location and time, or the
        // no-backup text.
        showbackupinfo("");

        Button button = (Button) findViewById(R.id.backup);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backup();
            }
        });
        button = (Button) findViewById(R.id.restore);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a backup file the confirmation is skipped and the status is refreshed,
                // which then shows the no-backup text.
                if (!backupfile().exists()) {
                    showbackupinfo("");
                    return;
                }
                Intent intent = new Intent(backupActivity.this, DialogActivity.class);
                intent.putExtra("dlgtitle", R.string.IDS_WARNING);
                intent.putExtra("dlgtext", R.string.IDS_CONFIRMRESTORE);
                // DialogActivity passes these extras on to MessageBoxFrag.newInstance; the answer
                // comes back to onActivityResult under request 101.
                intent.putExtra("dlgtype", 1);
                intent.putExtra("icon", android.R.drawable.ic_dialog_alert);
                startActivityForResult(intent, 101);
            }
        });
    }

    private File backupfile() {
        // getExternalFilesDir(null) is the app's own folder on external storage, which needs no
        // storage permission and is removed with the app, so an uninstall also deletes the backup.
        return new File(getExternalFilesDir(null), BACKUPNAME);
    }

    /**
     * Shows message, then where the backup is and when it was made, or that there is none.
     */
    private void showbackupinfo(String message) {
        File f = backupfile();
        // A non-empty message is set off from the file details by one blank line.
        String text = message.isEmpty() ? "" : message + "\n\n";
        if (f.exists())
            text += getResources().getString(R.string.IDS_BACKUPFILE) + "\n" + f.getAbsolutePath() + "\n"
                    + DateFormat.getDateTimeInstance().format(new Date(f.lastModified()));
        else
            text += getResources().getString(R.string.IDS_NOBACKUP);
        status.setText(text);
    }

    private void backup() {
        // The checkpoint moves any write-ahead log into the main file, and closing the helper
        // leaves the file complete before it is copied.
        SQLcreate helper = new SQLcreate(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        // rawQuery only prepares the statement; stepping the cursor makes SQLite run the
        // checkpoint before the cursor is closed.
        cursor.moveToFirst();
        cursor.close();
        helper.close();
        try {
            copyfile(getDatabasePath("hydrodata"), backupfile());
            showbackupinfo(getResources().getString(R.string.IDS_BACKUPDONE));
        } catch (IOException e) {
            e.printStackTrace();
            showbackupinfo(getResources().getString(R.string.IDS_CREATEFILEERROR) + backupfile().getAbsolutePath());
        }
    }

    private void restore() {
        File dbfile = getDatabasePath("hydrodata");
        // Log and journal files belong to the replaced database, so they go first.
        new File(dbfile.getPath() + "-wal").delete();
        new File(dbfile.getPath() + "-shm").delete();
        new File(dbfile.getPath() + "-journal").delete();
        try {
            copyfile(backupfile(), dbfile);
            // RESULT_OK tells the caller the data changed, and it is set only once the copy has
            // finished.
            setResult(RESULT_OK, new Intent());
            // Reminders follow the restored weeks.
            AlarmReceiver.setAlarmForNotification(-1L);
            showbackupinfo(getResources().getString(R.string.IDS_RESTOREDONE));
        } catch (IOException e) {
            e.printStackTrace();
            showbackupinfo(getResources().getString(R.string.ERR_UPDATEDATAFAILED));
        }
    }

    /**
     * Reads up to 8192 bytes at a time and writes exactly the count read, until read returns -1 at
     * end of file; the finally block closes both streams whether or not an exception leaves the
     * loop.
     */
    private void copyfile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        int len;
        try {
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restore confirmation: "1" replaces the data.
        if (requestCode == 101 && data != null && "1".equals(data.getStringExtra("retvalue")))
            restore();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the screen and hands back whatever result restore set.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
