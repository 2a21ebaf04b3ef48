/*
 * Runs the app's launch path under Robolectric and prints what happens instead of asserting it. It
 * starts the launcher activity from the package's launch intent and lets two seconds of
 * main-looper time pass so the launcher can hand over. It then starts whichever activity the
 * launcher asked for and prints that activity's WebView URL, its flipper child and its user agent.
 */
package pt.sapo.android.sapo24;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start, with Robolectric as its host (not part of the test run):
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The started intent only names a class. The class is therefore loaded by name and built
        // through Robolectric with the same intent, which keeps the intent's data and extras.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Activity launcher = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("Launcher: " + launcher.getClass().getSimpleName());
        // If the paused main looper is not advanced, a delayed hand-over from the launcher never
        // runs and getNextStartedActivity returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity next = start(shadowOf(launcher).getNextStartedActivity());
        System.out.println("Then: " + next.getClass().getSimpleName() + (launcher.isFinishing() ? ", launcher finished" : ""));
        WebView webView = next.findViewById(R.id.webview);
        ViewFlipper flipper = next.findViewById(R.id.view_flipper);
        System.out.println("Loading: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Showing child " + flipper.getDisplayedChild() + " (0 loading, 1 page, 2 error)");
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }
}
