// Stand-in for Google Mobile Ads (not served here): only the members the app calls. A banner
// is a plain empty view that loads nothing.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
