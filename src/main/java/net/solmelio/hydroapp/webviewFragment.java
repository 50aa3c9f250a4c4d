/*
 * Hosts a JavaScript-enabled WebView that the containing activity points at a start URL and a host
 * name before the fragment starts. onCreateView restores the page history from saved state, and
 * onStart loads the start URL only when nothing is shown yet. MyAppWebViewClient keeps links to
 * the same site inside the view, tagged with app=0, and hands other links to another app. A
 * finished page whose URL contains "success" closes the activity; any other page's title becomes
 * the activity title.
 */
package net.solmelio.hydroapp;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class webviewFragment extends Fragment {

    private WebView mWebView;
    /**
     * Host of the start URL, set by the activity through sethostname; the client compares the host
     * of each link with it.
     */
    private String hostname;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        if (savedInstanceState != null) {
            // Restoring into the freshly inflated WebView brings back its back and forward history
            // before the field is assigned below.
            WebView mWebView = (WebView) view.findViewById(R.id.webview_content);
            mWebView.restoreState(savedInstanceState);
        }
        mWebView = (WebView) view.findViewById(R.id.webview_content);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view != null) {
            // The start page loads only while the view shows none, so a return from another app
            // or a restored history keeps the page that was shown.
            if (mWebView.getUrl() == null) mWebView.loadUrl(surl);
            mWebView.setWebViewClient(new MyAppWebViewClient());
        }
        }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View view = getView();
        if (view != null) {
            WebView mWebView = (WebView) view.findViewById(R.id.webview_content);
            // Writes the WebView's history into the fragment state so onCreateView can restore it
            // after recreation.
            mWebView.saveState(outState);
        }
    }
    public class MyAppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                String suri = "";
                // The URL is taken from getUrl() on SDK 21 and later; older SDKs fall back to
                // request.toString().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)suri = request.getUrl().toString();
                else suri = request.toString();
                Uri uri = Uri.parse(suri);
                String domain = uri.getHost();
                // The host itself or one of its subdomains; a host that only ends with the same
                // letters is another site. A link without a host (mail, phone) goes to another
                // app too.
                if (domain != null && (domain.equals(hostname) || domain.endsWith("." + hostname))) {
                    // Same-site links are reloaded with app=0 appended; returning true stops the
                    // WebView's own load, so only the tagged URL is loaded.
                    String newurl = uri.buildUpon().appendQueryParameter("app", "0").build().toString();
                    mWebView.loadUrl(newurl);
                } else {
                    Intent intent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    else intent = new Intent(Intent.ACTION_VIEW, Uri.parse(suri));
                    // startActivity throws when no app can handle the link; the catch logs it and
                    // the click is still consumed.
                    view.getContext().startActivity(intent);
                }
            }catch (Exception E){
                E.printStackTrace();
            }
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                ProgressBar progrBar = (ProgressBar) getView().findViewById(R.id.progressBar1);
                if (progrBar != null) {
                    progrBar.setVisibility(View.GONE);
                }
            }catch (Exception E){
                E.printStackTrace();
            }
            // Any URL that contains "success", such as a path ending in /success or a query with
            // status=success, ends the activity.
            if (url.contains("success")){
                // The cast requires the host activity to be a webviewActivity.
                webviewActivity wva = (webviewActivity) getActivity();
                wva.finishme();
            }
            else {
                getActivity().setTitle(view.getTitle());
            }
        }
    }
    private String surl;
    private String subtitle;
    /**
     * Needs an AppCompatActivity host and a subtitle already set through settitle; an empty
     * subtitle clears the action bar subtitle.
     */
    private void actionbartitle() {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                if (!subtitle.isEmpty()) {
                    ab.setSubtitle(subtitle);
                } else {
                    ab.setSubtitle("");
                }
            }
    }
    /**
     * Checks for null so the activity can ask before onCreateView has assigned the WebView.
     */
    public boolean canGoBack() {
        return mWebView!= null && mWebView.canGoBack();
    }
    public void goBack() {
        if (mWebView!= null) mWebView.goBack();
    }
    /**
     * Must be called before onStart, which loads this URL. On recreation the activity skips it,
     * and the restored page is shown instead.
     */
    public void seturl(String surl1)
    {
        surl = surl1;
    }
    public void sethostname(String cname)
    {
        hostname = cname;
    }
    public void settitle(String title)
    {
        subtitle = title;
    }
}
