package net.solmelio.hydroapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

/**
 * Full-screen slideshow of every photo stored for one season, flipping every 3 seconds over a
 * blurred background.
 */
public class sliderflipperActivity extends AppCompatActivity {
    AdapterViewFlipper flipperAdapter;
    long seasons_id;
    boolean iamloading;
    ArrayList<FOTOPROPS> recs;
    private final Handler timerhandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sliderflipper);

        if (savedInstanceState == null) {
            seasons_id = getIntent().getLongExtra("seasons_id", 0); // do not read tag, since the tag changes, only the id is permanent
        } else {
            seasons_id = savedInstanceState.getLong("seasons_id");
        }

        //load all images from the seasons and create recs(FOTOPROPS)
        iamloading = true;
        // The runnable re-posts itself every 10 ms only while iamloading is true. Since post
        // queues it on the main thread, its first run comes after onCreate returns, when
        // loadimages has already cleared the flag.
        runTimer();
        loadimages(seasons_id);

        //if we have got some photos create the flipper
        if (recs != null) {
            setContentView(R.layout.activity_sliderflipper);
            flipperAdapter = findViewById(R.id.flipperAdapter);
            sliderAdapter sAdapter = new sliderAdapter(getApplicationContext(), recs);
            flipperAdapter.setAdapter(sAdapter);
            flipperAdapter.setFlipInterval(3000);//3000 or 3 seconds
            // Auto start begins flipping as soon as the flipper is attached to the window, with no
            // button press.
            flipperAdapter.setAutoStart(true);
        } else {
            //close the activity there are no pictures
            finish();
        }

        //blurred background
        ImageView imageView = findViewById(R.id.imageview);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
        // Both the decoded splash and the view are checked, since decodeResource returns null when
        // the resource cannot be decoded.
        if (bitmap != null && imageView != null) {
            Blurry.with(this).from(bitmap).into(imageView);
        }
        // A new ColorMatrix is the identity, so this filter leaves the colours unchanged.
        ColorMatrix matrix = new ColorMatrix();
        imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }//end of oncreate

    //keep the season for a recreated activity
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("seasons_id", seasons_id);
    }

    //load all images from one seasons and place them into recs, an array of FOTOPROPS
    private void loadimages(long seasons_id) {
        // The flag brackets the query so the runTimer loop knows when loading has finished.
        iamloading = true;
        SQLsps db = new SQLsps(this, null);
        recs = db.protses_getallimages(seasons_id);
        iamloading = false;
    }//end of loadimages

    //interval handler to wait for the loading of pictures
    private void runTimer() {
        // Creates a new Runnable
        final Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!iamloading) {
                    // Transfers the runnable timer exits
                    timerhandler.removeCallbacks(this);
                } else {
                    // 10 millisecond timer
                    timerhandler.postDelayed(this, 10);
                }
            }
        };
        timerhandler.post(timerRunnable);//needs to be post
    }//end of runtimer

    //user click start or stop
    public void stopOnClick(android.view.View zv) {
        // This finds the button only when zv is the button or contains it; otherwise button is
        // null and the label is left as is.
        Button button = zv.findViewById(R.id.stop);
        // Is the toggle on?
        if (flipperAdapter.isFlipping()) {
            flipperAdapter.stopFlipping();
            if (button != null) {
                button.setText(this.getResources().getString(R.string.IDS_START));

            }//end button not null
        } else {
            flipperAdapter.startFlipping();
            if (button != null) {
                button.setText(this.getResources().getString(R.string.IDS_STOP));
            }//end button not null
        }
    }//end of stop click
}//end of class
