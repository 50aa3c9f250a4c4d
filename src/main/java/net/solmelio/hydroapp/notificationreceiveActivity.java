package net.solmelio.hydroapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the reminder notification. It hands protses_id and clientid to cropsActivity, which
 * finds the crop of that week, and closes.
 */
public class notificationreceiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent crops = new Intent(this, cropsActivity.class);
        crops.putExtra("protses_id", intent.getLongExtra("protses_id", 0L));
        crops.putExtra("clientid", intent.getStringExtra("clientid"));
        startActivity(crops);
        finish();
    }
}
