package net.solmelio.hydroapp;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the URL from the "surl" extra in webviewFragment. Back and Up step through the web history
 * before closing.
 */
public class webviewActivity extends AppCompatActivity {

    private webviewFragment wf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        library lib = new library(this);
        final boolean activeinternetconnection = lib.isconnected(true);
        // Without a connection this alerts and returns early, so the fragment never gets a URL or
        // a host.
        if (!activeinternetconnection) {
            lib.alert(getResources().getString(R.string.IDS_NEEDACTIVECONNECTION));
            return;
        }
        // Get extra data included in the Intent
        Bundle extras = getIntent().getExtras();
        String url = (String) extras.get("surl");
        wf = (webviewFragment) getFragmentManager().findFragmentById(R.id.webview_frag);
        // The URL is set only on first creation; after recreation the WebView restores its own
        // state.
        if(savedInstanceState == null)wf.seturl(url);
        // The host is passed on so the fragment keeps links on that host inside the WebView.
        String cname = Uri.parse(url).getHost();
        wf.sethostname(cname);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
        (new getappedition(this)).displayad(getWindow().findViewById(android.R.id.content), getResources().getString(R.string.banner_ad_webview));

    }
    public void finishme() {
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wf != null && wf.canGoBack()) {
            wf.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like Back while there is history.
                if (wf != null && wf.canGoBack()) {
                    wf.goBack();
                }
                else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
