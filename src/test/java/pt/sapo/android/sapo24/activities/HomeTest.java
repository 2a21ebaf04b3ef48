/*
 * Robolectric tests of the main site activity. They cover which URL it loads from intent data or a
 * notification extra, and how connectivity and WebView errors move a three-child flipper between
 * loading, page and error. They also cover how links are sent to settings, a share chooser or the
 * outside-page activity, or kept in place, and how often the auto-promotion launches. Each test
 * builds Home through setup and then calls the WebView client that the activity installed, so the
 * callbacks run synchronously without a network.
 */
package pt.sapo.android.sapo24.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import pt.sapo.android.sapo24.R;
import pt.sapo.mobile.android.sapokit.http.HttpClientConfigurationV2;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The site root that Home loads when it is given no usable URL.
     */
    private static final String BASE = "https://24.sapo.pt/";

    private static ActivityController<Home> home(Intent intent) {
        return Robolectric.buildActivity(Home.class, intent).setup();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), Home.class);
    }

    private static WebView webView(Home home) {
        return home.findViewById(R.id.webview);
    }

    private static ViewFlipper flipper(Home home) {
        return home.findViewById(R.id.view_flipper);
    }

    /**
     * The tests read the loading animation together with the flipper child: it runs while child 0
     * is loading and has stopped once the page or error child is shown.
     */
    private static boolean animating(Home home) {
        return ((AnimationDrawable) home.findViewById(R.id.loading_image_view).getBackground()).isRunning();
    }

    private static WebViewClient client(Home home) {
        return shadowOf(webView(home)).getWebViewClient();
    }

    /**
     * Holds the network that was active before going offline, so that setOnline(true) can restore
     * it. This field is static and only a call with false fills it, so calling setOnline(true)
     * first would install a null network.
     */
    private static NetworkInfo connected;

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            connected = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? connected : null);
    }

    /**
     * A fixed host-lookup failure that ExternalWebviewTest also uses.
     */
    static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "down"; }
    };

    /**
     * A minimal request in which only the URL and the main-frame flag vary, the two values these
     * tests change.
     */
    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void showsTheSiteUntilThePageFinishes() {
        Home home = home(intent()).get();
        WebView webView = webView(home);
        assertEquals(BASE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(HttpClientConfigurationV2.getInstance(home).getUserAgent(), webView.getSettings().getUserAgentString());
        String cookies = CookieManager.getInstance().getCookie(BASE);
        assertTrue(cookies.contains("_s24_app_android=1") && cookies.contains("_ckiemsg=1"));
        assertEquals(0, flipper(home).getDisplayedChild());
        assertTrue(animating(home));

        // Finishing the page is what leaves the loading child: the flipper moves to child 1 and
        // the animation stops.
        client(home).onPageFinished(webView, BASE);
        assertEquals(1, flipper(home).getDisplayedChild());
        assertFalse(animating(home));
    }

    @Test
    public void opensGivenLinksOfTheSiteOnly() {
        String article = "https://24.sapo.pt/atualidade/artigos/um";
        assertEquals(article, shadowOf(webView(home(intent().setData(Uri.parse(article))).get())).getLastLoadedUrl());
        // The host match ignores case, so a site link with an upper-case host is still loaded
        // exactly as given.
        Intent pushed = intent().putExtra(Home.INTENT_URL_FROM_NOTIFICATION, "https://24.SAPO.pt/dois");
        assertEquals("https://24.SAPO.pt/dois", shadowOf(webView(home(pushed).get())).getLastLoadedUrl());
        // Intent data wins over the notification extra.
        Intent both = intent().setData(Uri.parse(article)).putExtra(Home.INTENT_URL_FROM_NOTIFICATION, BASE + "x");
        assertEquals(article, shadowOf(webView(home(both).get())).getLastLoadedUrl());

        // The site's host appearing only in the path does not count, because the host itself must
        // match, so this falls back to the root. An empty notification extra falls back the same
        // way.
        Intent foreign = intent().setData(Uri.parse("https://example.com/24.sapo.pt"));
        assertEquals(BASE, shadowOf(webView(home(foreign).get())).getLastLoadedUrl());
        Intent empty = intent().putExtra(Home.INTENT_URL_FROM_NOTIFICATION, "");
        assertEquals(BASE, shadowOf(webView(home(empty).get())).getLastLoadedUrl());
    }

    @Test
    public void offlineAndLoadErrorsShowTheErrorChild() {
        // When offline before setup, Home shows the error child right away and the animation is
        // not running.
        setOnline(false);
        ActivityController<Home> controller = home(intent());
        Home home = controller.get();
        assertEquals(2, flipper(home).getDisplayedChild());
        assertFalse(animating(home));

        setOnline(true);
        // Blanking first proves that the refresh click loads the root again and puts the flipper
        // back on the loading child.
        webView(home).loadUrl("about:blank");
        home.findViewById(R.id.do_refresh).performClick();
        assertEquals(BASE, shadowOf(webView(home)).getLastLoadedUrl());
        assertEquals(0, flipper(home).getDisplayedChild());

        // Errors of other hosts leave the page; errors of the site's host show the error child.
        client(home).onReceivedError(webView(home), request("https://ads.example.com/x.js", false), ERROR);
        client(home).onReceivedError(webView(home), request("data:image/png;base64,AAAA", false), ERROR);
        assertEquals(0, flipper(home).getDisplayedChild());
        client(home).onReceivedHttpError(webView(home), request(BASE + "x", true), null);
        assertEquals(2, flipper(home).getDisplayedChild());

        // After an error, a pause followed by resume reloads the root and returns to the loading
        // child.
        webView(home).loadUrl("about:blank");
        controller.pause().resume();
        assertEquals(BASE, shadowOf(webView(home)).getLastLoadedUrl());
        assertEquals(0, flipper(home).getDisplayedChild());

        // With history available, back goes one step back in the WebView and the key is consumed,
        // so the activity does not finish.
        shadowOf(webView(home)).setCanGoBack(true);
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(home)).getGoBackInvocations());
        assertFalse(home.isFinishing());
    }

    @Test
    public void linksGoToSettingsShareOutsideOrStay() {
        Home home = home(intent()).get();
        WebView webView = webView(home);
        // The scheme is written in upper case here, so the settings link must be matched
        // regardless of case.
        assertTrue(client(home).shouldOverrideUrlLoading(webView, "SAPO24://settings"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The share link's title and url query values are URL-decoded into the subject and text:
        // %20 becomes a space and the encoded address is restored.
        assertTrue(client(home).shouldOverrideUrlLoading(webView,
                "sapo24share://share?title=Um%20titulo&url=https%3A%2F%2F24.sapo.pt%2Fa"));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Um titulo", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://24.sapo.pt/a", share.getStringExtra(Intent.EXTRA_TEXT));

        // A link to another host is taken over and opened in the outside-page activity, with the
        // link passed as its extra.
        assertTrue(client(home).shouldOverrideUrlLoading(webView, "https://example.com/b"));
        Intent outside = shadowOf(home).getNextStartedActivity();
        assertEquals(ExternalWebview.class.getName(), outside.getComponent().getClassName());
        assertEquals("https://example.com/b", outside.getStringExtra(ExternalWebview.INTENT_EXTRA_URL_TO_LOAD));

        // A link with no host, such as mailto:, is not the site's either.
        assertTrue(client(home).shouldOverrideUrlLoading(webView, "mailto:redacao@24.sapo.pt"));
        assertEquals("mailto:redacao@24.sapo.pt", shadowOf(home).getNextStartedActivity()
                .getStringExtra(ExternalWebview.INTENT_EXTRA_URL_TO_LOAD));

        // A link within the site returns false so the WebView loads it itself, and no activity is
        // started.
        assertFalse(client(home).shouldOverrideUrlLoading(webView, BASE + "c"));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /**
     * Counts only the launch lines under the auto-promotion tag, skipping any other lines logged
     * under that tag.
     */
    private static int promotions() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AutoPromotion")) {
            count += item.msg.startsWith("launchAutoPromotionActivity") ? 1 : 0;
        }
        return count;
    }

    /**
     * Saved state whose stored time is millis before now, as if the last launch happened that long
     * ago.
     */
    private static Bundle launchedAgo(long millis) {
        Bundle state = new Bundle();
        state.putLong(Home.INTENT_KEY_IS_TIME, System.currentTimeMillis() - millis);
        return state;
    }

    @Test
    public void autoPromotionAtMostOnceInFiveMinutes() {
        ShadowLog.clear();
        // The first setup launches the promotion once. recreate passes the saved state along, so
        // the recreated Home does not launch it again.
        ActivityController<Home> controller = home(intent());
        assertEquals(1, promotions());
        controller.recreate();
        assertEquals(1, promotions());

        // 290,000 ms is inside the five-minute window of 300,000 ms, so nothing launches. 301,000
        // ms is past it, so the count rises to 2.
        Robolectric.buildActivity(Home.class, intent()).setup(launchedAgo(290_000));
        assertEquals(1, promotions());
        Robolectric.buildActivity(Home.class, intent()).setup(launchedAgo(301_000));
        assertEquals(2, promotions());
    }
}
