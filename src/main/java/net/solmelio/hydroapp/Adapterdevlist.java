/*
 * Shows a list of DEVICEREC rows, each as a name and an image, and opens a screen for the tapped
 * device. onBindViewHolder fills a recycled holder from the record at the bound position and wires
 * the image tap. The row tap listener is set once in ViewHolder and reads the record at the
 * holder's current adapter position when clicked. A record with iot_class 0 opens
 * newdeviceActivity with request code 108; any other class opens deviceActivity with request code
 * 109 and the device's details as extras.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class Adapterdevlist extends RecyclerView.Adapter<Adapterdevlist.ViewHolder>
{
	/**
	 * Parent id, passed to newdeviceActivity as "subject_id" when the class-0 row is tapped.
	 */
	private long subject_id;
    /**
     * Held by reference, so the caller's list is what gets shown; getItemCount and every click
     * read it directly.
     */
    private ArrayList<DEVICEREC> mDataSet;
    /**
     * Used for resources and to start activities; the row click casts it to Activity, so it must
     * be one.
     */
    private Context mcontext;

    public Adapterdevlist(ArrayList<DEVICEREC> dl, long sid, Context context) 
    {
        mDataSet = dl;
        mcontext = context;
        subject_id = sid;
    }


    @Override
    public Adapterdevlist.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.devlist_item_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) 
    {
        DEVICEREC drec = mDataSet.get(position);

        if (holder == null) return;
        TextView iot_name = holder.getiot_nameView();

        if (iot_name != null) iot_name.setText(drec.getIot_name());

        ImageView iot_class = holder.getiot_classView();

        if (iot_class == null) return;

        // An empty foto string means no photo file, so a built-in drawable is chosen by iot_class,
        // with classes 0, 1 and 2 each mapped to their own drawable.
        if (drec.getFoto().isEmpty()) {
            switch (drec.getIot_class()) {
                case 0:
                    iot_class.setImageDrawable(mcontext.getResources().getDrawable(R.drawable.adddevice));
                    break;
                case 1:
                    iot_class.setImageDrawable(mcontext.getResources().getDrawable(R.drawable.iotclass1));
                    break;
                case 2:
                    iot_class.setImageDrawable(mcontext.getResources().getDrawable(R.drawable.iotclass2));
                    break;
            }
        } else {  //show foto picture
            // The stored path may carry newline characters, which are stripped before the file is
            // decoded.
            iot_class.setImageBitmap(BitmapFactory.decodeFile(drec.getFoto().replace("\n", "")));
        }

        // Setting a listener makes the image clickable, so taps on it reach the row listener only
        // when passed on below.
        iot_class.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With no photo a tap on the image counts as a tap on the row.
                if (drec.getFoto().isEmpty()) {
                    holder.itemView.performClick();
                    return;
                }

                // A tap on a photo opens picturecolazActivity with the path, an empty caption and
                // 129 as "returncast".
                Intent intent = new Intent(mcontext, picturecolazActivity.class);
                intent.putExtra("photofile", drec.getFoto());
                intent.putExtra("photofiletext", "");
                intent.putExtra("returncast", 129);
                mcontext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() 
    {
        return mDataSet.size();
    }

    //View holder
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView iot_name;
        private final ImageView iot_class;

        public ViewHolder(View v) 
        {
            super(v);
            // Define click listener for the ViewHolder's View

            v.setOnClickListener(new View.OnClickListener()
            {
            	@Override
            	public void onClick(View view)
            	{
                    //moving information to deviceActivity
                    Intent intent = null;

                    // The position is read at click time because the row may have moved since
                    // binding; NO_POSITION means the holder is no longer tied to an item, so the
                    // click is dropped.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    DEVICEREC drec = mDataSet.get(position);

                    // Class 0 is the add-device entry: it opens newdeviceActivity with an empty
                    // client id and request code 108.
                    if (drec.getIot_class() == 0) {
                        //start new activity so the user can define the new device
                        intent = new Intent(mcontext, newdeviceActivity.class);
                        intent.putExtra("subject_id", subject_id);
                        intent.putExtra("clientid", "");
                        ((Activity) mcontext).startActivityForResult(intent, 108);
                    } else {
                        // Class 2 opens without the connection check; any other class goes on only
                        // when library.isconnected(true) returns true, otherwise the tap does
                        // nothing.
                        if ((drec.getIot_class() != 2) && !new library(mcontext).isconnected(true)) {
                            return;
                        }

                        // Every connection detail the device screen reads is sent as an extra, and
                        // the result comes back under request code 109.
                        intent = new Intent(mcontext, deviceActivity.class);
                        intent.putExtra("iot_name", drec.getIot_name());
                        intent.putExtra("iot_class", drec.getIot_class());
                        intent.putExtra("extipaddress", drec.getIpaddress());
                        intent.putExtra("locipaddress", drec.getLocalipaddress());
                        intent.putExtra("port", drec.getPort());
                        intent.putExtra("clientid", drec.getClientid());
                        intent.putExtra("foto", drec.getFoto());

                        ((Activity) mcontext).startActivityForResult(intent, 109);
                    }
            	}
            });

            // Views are looked up once per holder and reused on every bind; either may be null if
            // the layout lacks that id, which onBindViewHolder checks before using them.
            iot_name = (TextView) v.findViewById(R.id.iot_name);
            iot_class = (ImageView)v.findViewById(R.id.iot_class);
        }

        public TextView getiot_nameView() 
        {
            return iot_name;
        }

        public ImageView getiot_classView() 
        {
            return iot_class;
        }
    }
}
