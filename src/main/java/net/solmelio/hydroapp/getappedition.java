/*
 * Holds the app's edition and storage mode, and shows banner ads only for edition 1. The
 * constructor maps the stored "iabfailed" preference to an edition: a value of 1 gives edition 2,
 * and anything else, including a missing key, gives edition 1. setappEdition can either reread
 * that preference or write a new edition back. displayad inserts and loads a banner sized to the
 * screen width, and constractpubkey joins five string resources, in order, into one string.
 */
package net.solmelio.hydroapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class getappedition
{
    private int edition;
    private Context mcontext;
    /**
     * The constructor sets this to 1, and getSqluse returns it.
     */
    private int sqluse;//for sql lite usage
    private boolean isemulator=false;

    public getappedition(Context c)
    {
        mcontext=c;
        SharedPreferences prefs = c.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
        int iabfailed=0;
        if (prefs.contains("iabfailed"))
            iabfailed=prefs.getInt("iabfailed", 0);
        else
            iabfailed=0;
        setedition(iabfailed);
        sqluse=1;// we can use sqlilte or not
    }
    /**
     * With read true, ed is ignored and edition is recomputed from the preferences. With read
     * false, only edition 2 is stored as 1. After ed=3, for example, this object reports 3, but a
     * new instance reads 0 and reports edition 1.
     */
    public void setappEdition(int ed, boolean read)
    {
        Context cs=mcontext;
        SharedPreferences prefs = cs.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
        int iabfailed;
        if(read)
        {
            if (prefs.contains("iabfailed"))
                iabfailed = prefs.getInt("iabfailed", 0);
            else
                iabfailed = 0;
            setedition(iabfailed);
        }
        else
        {
            iabfailed=ed==2?1:0;// edition 2 is stored as 1, any other edition as 0
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("iabfailed", iabfailed);
            editor.apply();
            edition=ed;
        }
    }
    private void setedition(int ed)
    {
        if (ed!=1)
            edition=1;
        else
            edition=2;
    }
    public int getEdition()
    {
        return edition;
    }
    public int getSqluse()
    {
        return sqluse;
    }//if 0 native if 1 use sqlite

    /**
     * Uses an AdView that is already in the layout. For any edition other than 1 the view is left
     * as it is.
     */
    public void displayad(View view)
    {
        AdView mAdview=view.findViewById(R.id.adView);
        if(mAdview!=null)
        {
            if(edition==1)
            {
                mAdview.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdview.loadAd(adRequest);
            }
        }
        else
            return;
    }
    /**
     * Here the adView element is treated as a container. It is shown for every edition and cast to
     * LinearLayout, and it gets a new AdView only for edition 1. The unit id and the size are set
     * before loadAd, which the ads library requires.
     */
    public void displayad(View view,String bannerid)
    {
        View vl=view.findViewById(R.id.adView);
        if(vl!=null)
        {
            vl.setVisibility(View.VISIBLE);
        }
        else
            return;
        // Create an ad.
        AdView mAdview = new AdView(mcontext);
        if(edition==1)
        {
            mAdview.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad in the background.
            String resbanner=bannerid;
            mAdview.setAdUnitId(resbanner);
            ((LinearLayout)vl).addView(mAdview);
            mAdview.setAdSize(getAdSize());
            mAdview.loadAd(adRequest);
        }
    }
    /**
     * Converts the screen width to dp; for example, 1080 px at density 2.625 gives 411. mcontext
     * must be an Activity, or the cast throws ClassCastException.
     */
    private AdSize getAdSize()
    {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = ((Activity) mcontext).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adwidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mcontext, adwidth);
    }
    public String constractpubkey()
    {
        return mcontext.getResources().getString(R.string.app_pubkey1)+mcontext.getResources().getString(R.string.app_pubkey2)+
               mcontext.getResources().getString(R.string.app_pubkey3)+mcontext.getResources().getString(R.string.app_pubkey4)+
               mcontext.getResources().getString(R.string.app_pubkey5);
    }
}
