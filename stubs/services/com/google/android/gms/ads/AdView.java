// Stand-in for Google Mobile Ads (not served here): only the members the app calls. A banner
// is a plain empty view that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) { super(context); }

    public void setAdUnitId(String adUnitId) { }
    public void setAdSize(AdSize adSize) { }
    public void loadAd(AdRequest request) { }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
    }
}
