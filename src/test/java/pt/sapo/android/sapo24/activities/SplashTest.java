/*
 * Robolectric tests of the splash screen. On creation it marks the launch for auto-promotion, and
 * after two seconds of main-looper time it starts Home and finishes. When stopped it sends its
 * queued open-app analytics event. The second test checks that a splash which is backed out of,
 * plus one that is recreated, still lead to exactly one Home start.
 */
package pt.sapo.android.sapo24.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashRecordsOpenThenHandsOverToHome() {
        ShadowLog.clear();
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        assertEquals("markAutoPromotionApplicationLaunch pt.sapo.android.sapo24",
                ShadowLog.getLogsForTag("AutoPromotion").get(0).msg);

        // 1900 ms is short of the delay, so nothing has started yet. The next 100 ms brings the
        // total to 2000 ms, and Home starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        assertTrue(ShadowLog.getLogsForTag("SapoAnalytics").isEmpty());
        // Stopping sends the queued event. Everything from the first " (" onward is dropped from
        // the log line before comparing.
        controller.pause().stop();
        assertEquals("dispatch 24.sapo.pt Actions Open app",
                ShadowLog.getLogsForTag("SapoAnalytics").get(0).msg.replaceAll(" \\(.*", ""));
        // The queue was emptied: a second stop sends nothing again.
        controller.start().stop();
        assertEquals(1, ShadowLog.getLogsForTag("SapoAnalytics").size());
    }

    @Test
    public void leftOrRecreatedSplashOpensHomeOnce() {
        ActivityController<Splash> left = Robolectric.buildActivity(Splash.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // The first splash was backed out of and destroyed before its delay ran, and the second
        // was recreated before idling. Together they must start Home only once, which the null
        // check on the next start confirms.
        ActivityController<Splash> recreated = Robolectric.buildActivity(Splash.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        recreated.pause().stop();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
