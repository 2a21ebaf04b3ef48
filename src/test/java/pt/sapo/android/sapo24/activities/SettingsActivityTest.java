/*
 * Checks that the push switch starts on and that each click stores the new choice and applies it
 * to the OneSignal subscription. It also checks that a newly created settings screen reads the
 * stored choice back.
 */
package pt.sapo.android.sapo24.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.sapo.android.sapo24.R;
import pt.sapo.android.sapo24.utils.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void switchKeepsChoiceAndAppliesItToThePushSubscription() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch pushSwitch = activity.findViewById(R.id.push_notifications_switch);
        // With nothing stored yet, notifications start out on.
        assertTrue(pushSwitch.isChecked());

        pushSwitch.performClick();
        assertFalse(SharedPreferencesManager.receivePushNotifications());
        assertFalse(OneSignal.isSubscribed());

        // A second activity proves that the off choice was stored in preferences and was not only
        // held by the first switch.
        Switch reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.push_notifications_switch);
        assertFalse(reopened.isChecked());
        reopened.performClick();
        assertTrue(SharedPreferencesManager.receivePushNotifications());
        assertTrue(OneSignal.isSubscribed());
    }
}
