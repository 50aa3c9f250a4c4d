package net.solmelio.hydroapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Feeds the photo flipper: one page per FOTOPROPS record, showing its caption and the image
 * decoded from its file path.
 */
public class sliderAdapter extends BaseAdapter {
    private final LayoutInflater inflter;
    Context context;
    ArrayList<FOTOPROPS> photorecs;

    //constructor
    public sliderAdapter(Context applicationContext, ArrayList<FOTOPROPS> photos) {
        this.context = applicationContext;
        //un pack the arraylist
        photorecs = photos;
        inflter = LayoutInflater.from(applicationContext);
    }//end of constructor

    @Override
    public int getCount() {
        return photorecs.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;
        // A recycled view is reused and only inflated when none is passed in.
        if (v == null) {
            v = this.inflter.inflate(R.layout.slider_item, null);
        }
        //set the text for the picture
        TextView fototext = v.findViewById(R.id.fototext);
        // Alpha 150 of 255 keeps the caption background translucent over the photo.
        fototext.getBackground().setAlpha(150);
        //set the image onto the imageview
        ImageView foto = v.findViewById(R.id.foto);
        fototext.setText((photorecs.get(i)).getFototext());
        //fade in the image
        AlphaAnimation animation1 = new AlphaAnimation(0.2f, 1.0f);
        animation1.setStartOffset(100);
        animation1.setInterpolator(new AccelerateInterpolator(2.f));
        animation1.setDuration(500);
        foto.startAnimation(animation1);
        //get the image
        Bitmap theim = getimage((photorecs.get(i)).getFoto());
        // A missing or undecodable file clears the ImageView, so a reused view does not keep its
        // earlier picture.
        if (theim != null) {
            foto.setImageBitmap(theim);
        } else {
            foto.setImageDrawable(null);
        }
        return v;
    }//end of getview

    //decode the image file if it exists
    private Bitmap getimage(String imagefile) {
        Bitmap converetdImage = null;
        //file exists on disk?
        File file = new File(imagefile);
        // Returns null when the file does not exist.
        if (file.exists()) {
            try {
                converetdImage = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (OutOfMemoryError ex) {
                Toast.makeText(context, context.getResources().getString(R.string.ERR_OUTOFMEMORY),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //return bitmap or null
        return converetdImage;
    }//end of getimage
}//end of data adapter
