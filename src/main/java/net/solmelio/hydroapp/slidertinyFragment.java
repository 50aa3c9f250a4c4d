/*
 * Shows a small self-flipping preview inside a fragment and opens the full slideshow for one
 * season when it is tapped. The season id comes from the fragment arguments on first creation and
 * from the saved state after a recreation. It is then passed on in the same "seasons_id" extra
 * that the slideshow activity reads. The flipper advances every two seconds, and a listener on its
 * in-animation stops it after a few flips.
 */
package net.solmelio.hydroapp;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

public class slidertinyFragment extends Fragment {
    long seasons_id;//the item id

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the fragment must have been given an arguments bundle; after a
        // recreation the id is restored from the state saved below.
        if (savedInstanceState == null) {
            //read the id from the arguments
            this.seasons_id = getArguments().getLong("seasons_id");
        } else {
            seasons_id = savedInstanceState.getLong("seasons_id");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("seasons_id", seasons_id);
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
        final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_slidertiny, container, false);
        final ViewFlipper viewFlipper = viewGroup.findViewById(R.id.flipperbutton);
        if (viewFlipper != null) {
            // The layout must give the flipper an in-animation; its end marks one completed flip.
            viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                int counter = 0;
                //stop the viewFlipper after a few flips
                @Override
                public void onAnimationEnd(Animation animation) {
                    ++counter;
                    // counter is 1 after the first flip, so the flipper stops when the fourth flip
                    // ends.
                    if (counter > 3)
                        viewFlipper.stopFlipping();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            //register onclick
            viewFlipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping also halts the preview before the full slideshow starts.
                    viewFlipper.stopFlipping();
                    //start activity
                    Intent intent = new Intent(getActivity(), sliderflipperActivity.class);
                    intent.putExtra("seasons_id", seasons_id); // do not read tag, since the tag changes, only the id is permanent
                    startActivity(intent);
                }
            });
            //start flipper
            viewFlipper.setFlipInterval(2000);//2000 or 2 seconds
            viewFlipper.startFlipping();
        }//end of flipper !=null
        return viewGroup;
    }
}//end of class
