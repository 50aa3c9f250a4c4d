package net.solmelio.hydroapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the picture file named by the "photofile" extra on the whole screen.
 */
public class pictureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        String photofile = getIntent().getStringExtra("photofile");
        ImageView image = (ImageView) findViewById(R.id.picture);
        if (photofile != null && image != null)
            image.setImageBitmap(loadpicture(photofile.trim()));
    }

    /**
     * Decodes the file scaled down to about the screen size, as pictureFragment does, so a
     * full-size photo does not fill the memory. Returns null when the file cannot be read.
     */
    private Bitmap loadpicture(String filename) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int scaleFactor = 1;
        if (size.x > 0 && size.y > 0) {
            while (options.outWidth / (scaleFactor * 2) >= size.x || options.outHeight / (scaleFactor * 2) >= size.y)
                scaleFactor *= 2;
        }
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = scaleFactor;
        return BitmapFactory.decodeFile(filename, options2);
    }
}
