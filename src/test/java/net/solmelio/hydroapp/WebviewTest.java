/*
 * Robolectric tests for webviewActivity. They open the activity from the main screen's drawer and
 * from the help item of several screens' toolbars, then read the last URL that the shadowed
 * WebView loaded. Hand-built link requests go straight into the activity's WebViewClient, and the
 * tests check which links stay in the view and which start another app. The screens helper drives
 * every step, so each activity under test is one that the previous screen actually started.
 */
package net.solmelio.hydroapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
    /**
     * Looks up the activity's WebView by id, so that its Robolectric shadow can report loads,
     * history and the installed client.
     */
    private static WebView webview(webviewActivity web) {
        return web.findViewById(R.id.webview_content);
    }

    private static String loaded(webviewActivity web) {
        // Gives null when the WebView has loaded nothing yet, which
        // withoutConnectionNothingIsLoaded relies on.
        return shadowOf(webview(web)).getLastLoadedUrl();
    }

    /**
     * Builds the smallest request the newer shouldOverrideUrlLoading overload accepts: main frame,
     * user gesture, GET, no headers and no redirect. Only the URL differs from one call to the
     * next.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void helpPagesOpenInTheWebView() {
        MainActivity main = screens.startmain();
        screens.drawer(main, 3);
        // Drawer entry 3 opens the general help page, with app=0 added as its query.
        assertEquals("http://www.vendor.example/en/hydroapp.aspx?app=0", loaded(screens.next(main, webviewActivity.class)));
        // a second time, after coming back to the device list
        screens.drawer(main, 3);
        assertEquals("http://www.vendor.example/en/hydroapp.aspx?app=0", loaded(screens.next(main, webviewActivity.class)));
        screens.menu(main, R.id.action_help);
        assertEquals("http://www.vendor.example/en/hydro_devlist.aspx?app=0", loaded(screens.next(main, webviewActivity.class)));

        // Adds a virtual device named Basil and opens its screen, whose help item points to a
        // device-options page on another host.
        deviceActivity device = screens.virtualdevice(main, "Basil");
        screens.menu(device, R.id.action_help);
        assertEquals("http://www.apphelp.example/en/hydro_devoptions.aspx?app=0",
                loaded(screens.next(device, webviewActivity.class)));
        // The current-crop field opens cropsActivity, and the ingredients field below opens the
        // nutrient list; each has its own help page.
        device.findViewById(R.id.currentcrop).performClick();
        cropsActivity crops = screens.next(device, cropsActivity.class);
        screens.menu(crops, R.id.action_help);
        assertEquals("http://www.hydroapp.example/en/hydro_crops.aspx?app=0", loaded(screens.next(crops, webviewActivity.class)));
        device.findViewById(R.id.ingredients).performClick();
        ingredListActivity nutrients = screens.next(device, ingredListActivity.class);
        screens.menu(nutrients, R.id.action_help);
        assertEquals("http://www.nutrientguide.example/en/hydro_nutrients.aspx?app=0",
                loaded(screens.next(nutrients, webviewActivity.class)));
    }

    @Test
    public void linksOfTheSiteStayHistoryGoesBackAndSuccessCloses() {
        MainActivity main = screens.startmain();
        screens.drawer(main, 3);
        // The controller is kept so that comesback can later send this screen through pause, stop,
        // restart and resume.
        ActivityController<webviewActivity> control = screens.nextcontrolled(main, webviewActivity.class);
        webviewActivity web = control.get();
        WebView view = webview(web);
        // This is the client the activity installed. Calling its callbacks directly stands in for
        // taps and page loads.
        WebViewClient client = shadowOf(view).getWebViewClient();
        // a link with its own query and anchor keeps both
        assertTrue(client.shouldOverrideUrlLoading(view, link("http://www.vendor.example/en/page3.aspx?lang=en#top")));
        // The existing query lang=en gets &app=0 appended, and the #top anchor stays after it:
        // page3.aspx?lang=en&app=0#top.
        assertEquals("http://www.vendor.example/en/page3.aspx?lang=en&app=0#top", loaded(web));
        // a link on the help site loads in the view, marked as from the app
        assertTrue(client.shouldOverrideUrlLoading(view, link("http://www.vendor.example/en/page2.aspx")));
        assertEquals("http://www.vendor.example/en/page2.aspx?app=0", loaded(web));
        // any other link goes to another app
        assertTrue(client.shouldOverrideUrlLoading(view, link("http://elsewhere.example/")));
        // A true return means the WebView does not load the link itself. The ACTION_VIEW intent
        // that was started is recorded on the activity's shadow.
        Intent other = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("http://elsewhere.example/", other.getDataString());
        // so does a host that only ends with the site's name
        assertTrue(client.shouldOverrideUrlLoading(view, link("http://otherwww.vendor.example/")));
        assertEquals("http://otherwww.vendor.example/", shadowOf(web).getNextStartedActivity().getDataString());
        // back from the other app, the page shown stays
        screens.comesback(control);
        // Resuming must not reload the start page; the last page loaded is still page2.
        assertEquals("http://www.vendor.example/en/page2.aspx?app=0", loaded(web));
        // the two pages were shown: the spinner goes, and Up steps back through them first
        shadowOf(view).pushEntryToHistory("http://www.vendor.example/en/hydroapp.aspx?app=0");
        shadowOf(view).pushEntryToHistory(loaded(web));
        client.onPageFinished(view, loaded(web));
        // onPageFinished hides the progress spinner.
        assertEquals(View.GONE, web.findViewById(R.id.progressBar1).getVisibility());
        screens.up(web);
        assertFalse(web.isFinishing());
        screens.up(web);
        assertTrue(web.isFinishing());
        // a page whose address says "success" closes the view
        screens.drawer(main, 3);
        web = screens.next(main, webviewActivity.class);
        shadowOf(webview(web)).getWebViewClient().onPageFinished(webview(web), "http://www.vendor.example/en/success.aspx");
        assertTrue(web.isFinishing());
    }

    @Test
    public void withoutConnectionNothingIsLoaded() {
        MainActivity main = screens.startmain();
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection, so the activity must not call loadUrl at
        // all.
        shadowOf(network).setActiveNetworkInfo(null);
        screens.drawer(main, 3);
        webviewActivity web = screens.next(main, webviewActivity.class);
        assertNull(loaded(web));
    }
}
