/*
 * Shows the app's site in a WebView, using a ViewFlipper to switch between a loading animation
 * (child 0), the page (child 1) and an error screen (child 2). onCreate picks the start URL from
 * the intent's data URI or notification extra, falling back to the base URL for other hosts.
 * configWebview then sets cookies, the user agent, JavaScript and the client, and starts the load.
 * MyWebViewClient keeps app-host navigation in the WebView and sends the settings URI,
 * share-scheme URIs and foreign hosts to other activities. It flips to the page on finish, or to
 * the error screen when an app-host request fails, while a saved timestamp throttles AutoPromotion
 * launches.
 */
package pt.sapo.android.sapo24.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import pt.sapo.android.sapo24.R;
import pt.sapo.mobile.android.sapokit.ads.promotions.AutoPromotion;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.HttpClientConfigurationV2;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;

public class Home extends Activity {

    /**
     * Extra carrying a URL to open; a data URI on the same intent takes precedence over it.
     */
    public static final String INTENT_URL_FROM_NOTIFICATION = "INTENT_URL_FROM_NOTIFICATION";
    /**
     * Bundle key under which timestampAutoPromotion survives activity recreation.
     */
    public static final String INTENT_KEY_IS_TIME = "INTENT_KEY_IS_TIME";
    private static final String TAG = Home.class.getSimpleName();

    private WebView myWebView;
    private ViewFlipper viewFlipper;
    private ImageView loadingImageView;
    private String shareScheme;
    private String baseURL;
    private String urlToLoad;
    private String host;
    private boolean fromPushNotification;
    /**
     * Millisecond time of the last AutoPromotion launch; 0 means none recorded yet.
     */
    private long timestampAutoPromotion;

    // AutoPromotion anti "buggy" mechanism check
    private static final long AUTO_PROMOTIONS_APP_ANTI_FUCKUP_CAPPING = 300000; // (5min in ms)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        baseURL = getString(R.string.url_base);
        shareScheme = getString(R.string.share_scheme);
        host = getString(R.string.url_base_host);

        Intent intent = getIntent();
        Uri uri =  intent.getData();
        // The data URI, when present, overwrites whatever the notification extra supplied.
        urlToLoad = intent.getStringExtra(INTENT_URL_FROM_NOTIFICATION);
        if (uri != null) {
            urlToLoad = uri.toString();
        }

        // For example, a link to another site is replaced by baseURL, so the WebView always starts
        // on the app host.
        if (TextUtils.isEmpty(urlToLoad) || !isAppHost(urlToLoad)) {
            urlToLoad = baseURL;
        }

        Log.d(TAG, "onCreate() - urlToLoad="+urlToLoad);

        // Animations (fade-in, fade-out)
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(400);

        AlphaAnimation fadeOut = new AlphaAnimation( 1.0f , 0.0f );
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(400);

        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        viewFlipper.setInAnimation(fadeIn);
        viewFlipper.setOutAnimation(fadeOut);

        loadingImageView = (ImageView)findViewById(R.id.loading_image_view);
        // A fresh flipper shows child 0, so the loading animation starts here; the image's
        // background must be an AnimationDrawable or the cast fails.
        if(viewFlipper.getDisplayedChild() == 0){
            ((AnimationDrawable) loadingImageView.getBackground()).start();
        }

        myWebView = (WebView) findViewById(R.id.webview);

        // Also starts loading urlToLoad, so the page load begins before the connectivity check
        // below.
        configWebview();

        // Restored before the check below, so recreating the activity inside the capping window
        // does not relaunch the promotion.
        if (savedInstanceState != null) {
            this.timestampAutoPromotion = savedInstanceState.getLong(INTENT_KEY_IS_TIME);
        }

        if (isTimeToLaunchAutoPromotion()) {
            AutoPromotion.launchAutoPromotionActivity(this);
        }

        findViewById(R.id.do_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLoadURL();
            }
        });

        if (!NetworkUtilities.checkNetworkConnection(this)) {
            displayConnectivityError();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads whenever online and the page is not showing, e.g. coming back from the error
        // screen after connectivity returns.
        if (NetworkUtilities.checkNetworkConnection(this)) { // Si estoy online
            if (viewFlipper != null && myWebView != null) {

                // Si no estoy con la webview
                if (viewFlipper.getDisplayedChild() != 1) {
                    doLoadURL();
                }

            }
        }
    }

    /**
     * Exact, case-insensitive host match, so a subdomain does not count; a string with no host
     * gives null and returns false.
     */
    private boolean isAppHost(String url) {
        String urlHost = Uri.parse(url).getHost();
        return urlHost != null && urlHost.equalsIgnoreCase(host);
    }

    /**
     * urlToLoad is only set in onCreate, so refreshing reloads the start URL, not the page
     * currently being viewed.
     */
    private void doLoadURL() {
        myWebView.loadUrl(urlToLoad);

        // Reset loading back to 0
        if (viewFlipper != null && viewFlipper.getDisplayedChild() != 0) {
            // Returns to the loading screen and restarts its animation; onPageFinished or an error
            // callback moves it on.
            viewFlipper.setDisplayedChild(0);
            ((AnimationDrawable) loadingImageView.getBackground()).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong(INTENT_KEY_IS_TIME, timestampAutoPromotion);
    }

    /**
     * Worked case: on the first call (timestamp 0) it records now and returns true. With the last
     * launch at 1,000,000 and now at 1,200,000, the gap of 200,000 does not exceed 300,000, so it
     * returns false and keeps the timestamp. At 1,400,000 it returns true and stores the new time.
     */
    public boolean isTimeToLaunchAutoPromotion() {
        // Apenas lancar AutoPromotion se "tiver passado algum tempo"
        long timestampNow = System.currentTimeMillis();
        boolean isTime = true; // lancar se for a primeira vez

        if (timestampAutoPromotion == 0) {
            timestampAutoPromotion = timestampNow;
        } else if (timestampNow - timestampAutoPromotion > AUTO_PROMOTIONS_APP_ANTI_FUCKUP_CAPPING) {
            isTime = true;
        } else {
            isTime = false;
        }

        if (isTime) {
            timestampAutoPromotion = timestampNow;
        }

        Log.d(TAG, "isTimeToLaunch() - isTime="+ isTime);
        return isTime;

    }

    /**
     * Back first walks the WebView's history and only falls through to the activity when none is
     * left.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView != null && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebview() {

        // Set cookies
        setCookies();

        String ua = HttpClientConfigurationV2.getInstance(getApplicationContext()).getUserAgent();
        Log.d(TAG, "configWebview() - Setting WebView UserAgent to: " + ua);
        myWebView.getSettings().setUserAgentString(ua);

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        // The client is installed before doLoadURL, so the first load already goes through its
        // routing and error handling.
        myWebView.setWebViewClient(new MyWebViewClient());

        doLoadURL();
    }

    /**
     * Cookies are set for baseURL before the first load so the initial request carries them; on
     * Lollipop and later flush writes them to persistent storage.
     */
    private void setCookies() {
        CookieManager c = CookieManager.getInstance();
        c.setAcceptCookie(true);
        c.setCookie(baseURL, "_s24_app_android=1");
        c.setCookie(baseURL, "_ckiemsg=1");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            c.flush();
        }
    }

    /**
     * Either argument may be null when the share URI lacks that query parameter.
     */
    private void shareNews(String title, String urlToLoad) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, urlToLoad);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true stops the WebView from loading the settings URI itself.
            if (url.equalsIgnoreCase(getString(R.string.settings_uri))) {
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                return true;

            } else if (Uri.parse(url).getScheme().equalsIgnoreCase(shareScheme)) {
                Uri uri = Uri.parse(url);
                final String title = uri.getQueryParameter(getString(R.string.share_scheme_title));
                final String share_url = uri.getQueryParameter(getString(R.string.share_scheme_url));
                shareNews(title, share_url);
                return true;

            } else if (!isAppHost(url)) {
                Intent intent = new Intent(getApplicationContext(), ExternalWebview.class);
                intent.putExtra(ExternalWebview.INTENT_EXTRA_URL_TO_LOAD, url);
                startActivity(intent);
                return true;
            }

            // False lets the WebView load app-host URLs itself.
            return false;

        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Proceeds with the same credential pair for every host and realm.
            handler.proceed("<HTTP_AUTH_USER>", "<HTTP_AUTH_PASSWORD>");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Offline, the flipper is left as is, so an error screen already shown stays visible.
            boolean onLine = NetworkUtilities.checkNetworkConnection(getApplicationContext());
            if(onLine && viewFlipper.getDisplayedChild() != 1) {
                viewFlipper.setDisplayedChild(1);
                ((AnimationDrawable) loadingImageView.getBackground()).stop();

            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only failures from URLs whose host contains the app host show the error screen.
                // Failing third-party or hostless (data:) resources leave the page visible.
                if (request.getUrl().getHost() != null && request.getUrl().getHost().contains(host)) {
                    displayConnectivityError();
                }
            }

        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Substring match, so any host containing the app host also triggers the error
                // screen.
                if (request.getUrl().getHost().contains(host)) {
                    displayConnectivityError();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Matches the app host anywhere in the failing URL string, not just in its host part.
            if (failingUrl.contains(host)) {
                displayConnectivityError();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default implementation cancels the load, so pages with certificate errors are
            // not shown.
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Guarded so repeated errors do not re-trigger the flip animation; the loading animation is
     * stopped as the screen leaves it.
     */
    private void displayConnectivityError() {
        if (viewFlipper.getDisplayedChild() != 2) {
            viewFlipper.setDisplayedChild(2);
            ((AnimationDrawable) loadingImageView.getBackground()).stop();
        }
    }
}
