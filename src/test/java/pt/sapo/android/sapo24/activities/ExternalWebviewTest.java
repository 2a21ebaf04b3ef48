/*
 * Robolectric tests of the outside-page activity. It loads the URL from its intent extra and moves
 * a three-child flipper between loading, page and error as its WebView client callbacks fire. It
 * also shares the page through a chooser and closes on its OK button or when it is given no URL.
 * The tests call the clients that the activity installed on the shadow WebView directly, so no
 * real network load takes place.
 */
package pt.sapo.android.sapo24.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import pt.sapo.android.sapo24.R;
import pt.sapo.mobile.android.sapokit.http.HttpClientConfigurationV2;

@RunWith(RobolectricTestRunner.class)
public class ExternalWebviewTest {

    private static final String URL = "https://example.com/page";

    /**
     * A null url leaves the extra out entirely, which is a different case from an empty string;
     * closesWithoutUrl checks both.
     */
    private static ExternalWebview start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalWebview.class);
        if (url != null) {
            intent.putExtra(ExternalWebview.INTENT_EXTRA_URL_TO_LOAD, url);
        }
        return Robolectric.buildActivity(ExternalWebview.class, intent).setup().get();
    }

    /**
     * Clicks share and then unwraps the chooser. The share intent is the chooser's EXTRA_INTENT,
     * so subject and text are read from that inner intent.
     */
    private static Intent shared(ExternalWebview activity) {
        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void showsSharesAndClosesAnOutsidePage() {
        ExternalWebview activity = start(URL);
        WebView webView = activity.findViewById(R.id.external_webview);
        ShadowWebView shadow = shadowOf(webView);
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals(HttpClientConfigurationV2.getInstance(activity).getUserAgent(),
                webView.getSettings().getUserAgentString());
        assertTrue(CookieManager.getInstance().getCookie(URL).contains("_s24_app_android=1"));
        assertEquals(0, flipper.getDisplayedChild());

        // Without a title the share has no subject.
        Intent share = shared(activity);
        assertFalse(share.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals(URL, share.getStringExtra(Intent.EXTRA_TEXT));

        // Finishing the page moves the flipper to child 1. The received title then fills the title
        // view and also becomes the share subject.
        shadow.getWebViewClient().onPageFinished(webView, URL);
        shadow.getWebChromeClient().onReceivedTitle(webView, "A page");
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("A page", ((TextView) activity.findViewById(R.id.page_title)).getText().toString());
        assertEquals("A page", shared(activity).getStringExtra(Intent.EXTRA_SUBJECT));
        // A failing image or tracker of the page leaves the page shown.
        shadow.getWebViewClient().onReceivedError(webView, HomeTest.request(URL + ".png", false), HomeTest.ERROR);
        shadow.getWebViewClient().onReceivedHttpError(webView, HomeTest.request(URL + ".js", false), null);
        assertEquals(1, flipper.getDisplayedChild());

        // The older error callback, given the page's own URL, switches to the error child and must
        // stop the loading animation.
        shadow.getWebViewClient().onReceivedError(webView, -2, "down", URL);
        assertEquals(2, flipper.getDisplayedChild());
        assertFalse(((AnimationDrawable) activity.findViewById(R.id.loading_image_view).getBackground()).isRunning());
        // Blanking the WebView first means the following check proves that refresh reloads the
        // original URL, not just the last one loaded.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.do_refresh).performClick();
        assertEquals(URL, shadow.getLastLoadedUrl());

        // The OK button on the error child closes the activity.
        activity.findViewById(R.id.button_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesWithoutUrl() {
        assertTrue(start(null).isFinishing());
        assertTrue(start("").isFinishing());
    }
}
