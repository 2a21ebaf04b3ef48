/*
 * Activity that shows one web page, given as a string extra, in a WebView with close, share and
 * refresh buttons. A ViewFlipper switches among three children: 0 while loading with an animated
 * image, 1 once the page has finished, and 2 after an error on the page itself. If a URL was
 * given, onCreate sets cookies, the user agent and the clients and starts the first load;
 * otherwise it finishes. After that, the WebViewClient callbacks move the flipper, and onResume
 * reloads whenever child 1 is not showing.
 */
package pt.sapo.android.sapo24.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import pt.sapo.android.sapo24.R;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.HttpClientConfigurationV2;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;

public class ExternalWebview extends Activity {

    private static final String TAG = ExternalWebview.class.getSimpleName();
    public static final String INTENT_EXTRA_URL_TO_LOAD = "URL_TO_LOAD";
    private WebView myWebView;
    private ViewFlipper viewFlipper;
    private ImageView loadingImageView;
    private TextView pageTitle;
    /**
     * The URL from the intent. Refresh, reload on resume and share all use this value, not the
     * page the WebView has since navigated to.
     */
    private String urlToLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_webview);
        myWebView = (WebView) findViewById(R.id.external_webview);
        // DOM storage is enabled before any load, so a page using localStorage works on the first
        // load too.
        myWebView.getSettings().setDomStorageEnabled(true);

        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(400);

        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setDuration(400);

        // Child order in the layout matters: index 0 is loading, 1 the page and 2 the error
        // screen, as used by doLoadURL, onPageFinished and displayConnectivityError.
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        viewFlipper.setInAnimation(fadeInAnimation);
        viewFlipper.setOutAnimation(fadeOutAnimation);
        loadingImageView = (ImageView) findViewById(R.id.loading_image_view);
        pageTitle = (TextView) findViewById(R.id.page_title);

        setClickListeners();
        urlToLoad = getIntent().getStringExtra(INTENT_EXTRA_URL_TO_LOAD);
        // A null or empty extra ends the activity before any WebView setup.
        if (!TextUtils.isEmpty(urlToLoad)) {
            configWebview();
        } else {
            //no url to load? Finish
            finish();
        }

        findViewById(R.id.do_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads directly rather than through doLoadURL, so the flipper is not switched
                // back to the loading child; an error screen stays until onPageFinished switches
                // to the page.
                myWebView.loadUrl(urlToLoad);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean hasConnection = NetworkUtilities.checkNetworkConnection(this);
        if (hasConnection && viewFlipper!=null && myWebView!=null) {
            // Reloads whenever the page child is not showing. On first start the flipper is not
            // yet on child 1, so the URL is loaded a second time right after the load in
            // configWebview.
            if (viewFlipper.getDisplayedChild() != 1) {
                doLoadURL();
            }
        }
    }

    private void doLoadURL() {
        myWebView.loadUrl(urlToLoad);
        // The animation restarts only when actually switching to child 0. The cast requires the
        // image's background to be an AnimationDrawable.
        if (viewFlipper!=null && viewFlipper.getDisplayedChild() != 0) {
            viewFlipper.setDisplayedChild(0);
            ((AnimationDrawable) loadingImageView.getBackground()).start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back walks the WebView history first. Only with no history left does it fall to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView != null && myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void setClickListeners() {
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the current title text as subject and the originally requested URL as
                // body.
                shareNews(pageTitle.getText().toString(), urlToLoad);
            }
        });
    }

    private void shareNews(String title, String content) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        // The subject is left out when the title is empty, for example before the page has
        // reported one.
        if (!TextUtils.isEmpty(title)) {
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        }

        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(sharingIntent,
                getString(R.string.share_chooser_title)));
    }

    private void setCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Both cookies are set for urlToLoad before the first load, so they are sent with that
        // request.
        cookieManager.setCookie(urlToLoad, "_s24_app_android=1");
        cookieManager.setCookie(urlToLoad, "_ckiemsg=1");
        // flush exists only from Lollipop on and writes the cookies to persistent storage. Older
        // versions skip it here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebview() {

        setCookies();

        // Uses the user agent from the shared HTTP client configuration, so page loads identify
        // themselves the same way as the app's other HTTP requests.
        String userAgent = HttpClientConfigurationV2.getInstance(this.getApplicationContext()).getUserAgent();
        Log.d(TAG, "configWebview() - Setting WebView UserAgent to: " + userAgent);

        // Pinch zoom is kept while the on-screen zoom buttons are hidden.
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDisplayZoomControls(false);
        myWebView.getSettings().setUserAgentString(userAgent);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new MyExternalWebViewClient());

        myWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                if (!TextUtils.isEmpty(title)) {
                    pageTitle.setText(title);
                }
            }
        });

        doLoadURL();
    }


    private class MyExternalWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            return false;  // let the WebView load the url itself
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageTitle.setText(view.getTitle());
            boolean hasConnection = NetworkUtilities.checkNetworkConnection(getApplicationContext());
            // With no connection the flipper stays where it is, so the loading or error screen is
            // not replaced by a page that did not load.
            if (hasConnection && viewFlipper.getDisplayedChild() != 1) {
                viewFlipper.setDisplayedChild(1);
                ((AnimationDrawable) loadingImageView.getBackground()).stop();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // This callback (API 23+) also fires for subresources; only a failed page switches to
            // the error screen, a failed image or script leaves the page shown.
            if (request.isForMainFrame()) {
                displayConnectivityError();
            }
        }

        private void displayConnectivityError() {
            if (viewFlipper.getDisplayedChild() != 2) {
                viewFlipper.setDisplayedChild(2);
                ((AnimationDrawable) loadingImageView.getBackground()).stop();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Called for HTTP error statuses of any resource; only the page's own leads to the
            // error screen.
            if (request.isForMainFrame()) {
                displayConnectivityError();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Legacy callback, reported only for the page itself. On newer versions, the default
            // handling of the request-based variant can also route here, so
            // displayConnectivityError may run twice; its != 2 check makes the repeat a no-op.
            displayConnectivityError();
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // The default handling cancels the load on any certificate error.
            super.onReceivedSslError(view, handler, error);
        }
    }

}
