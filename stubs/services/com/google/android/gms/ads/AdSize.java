// Stand-in for Google Mobile Ads (not served here): only the members the app calls. A banner
// is a plain empty view that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
