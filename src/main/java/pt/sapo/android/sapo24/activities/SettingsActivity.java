/*
 * Shows one switch whose first state comes from the stored push preference. Each toggle writes the
 * new value back to the preferences and then passes the same value to the OneSignal subscription,
 * so the stored choice and the push subscription both follow the switch.
 */
package pt.sapo.android.sapo24.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.onesignal.OneSignal;

import pt.sapo.android.sapo24.R;
import pt.sapo.android.sapo24.utils.SharedPreferencesManager;

/**
 * Settings screen: turns push notifications on or off, keeping the choice in the app's preferences.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Switch pushSwitch = (Switch) findViewById(R.id.push_notifications_switch);
        // The state is set before the listener is attached, so this initial setChecked does not
        // fire the listener and does not write the stored value again.
        pushSwitch.setChecked(SharedPreferencesManager.receivePushNotifications());
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesManager.setShowPushNotifications(isChecked);
                OneSignal.setSubscription(isChecked);
            }
        });
    }
}
