/*
 * Checks the settings screen against saved subscription values: for each of the nine switches it
 * seeds a value, confirms the switch shows it, taps it and expects the saved value flipped and the
 * matching tag change logged. SWITCHES rows hold a switch view id, its SharedPref key and the tag
 * sent when it is turned on. A second test checks that the privacy-policy link starts a view of
 * privacy_url.
 */
package com.ixvoro.info_traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import com.ixvoro.info_traffic.utility.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: the settings' nine switches and the privacy-policy link. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final Object[][] SWITCHES = {
            {R.id.a1_sw_notification, SharedPref.A_1, "Highway1=A1"},
            {R.id.a3_sw_notification, SharedPref.A_3, "Highway3=A3"},
            {R.id.a4_sw_notification, SharedPref.A_4, "Highway4=A4"},
            {R.id.a6_sw_notification, SharedPref.A_6, "Highway6=A6"},
            {R.id.a7_sw_notification, SharedPref.A_7, "Highway7=A7"},
            {R.id.a13_sw_notification, SharedPref.A_13, "Highway13=A13"},
            {R.id.police_sw_notification, SharedPref.POLICE_INFO, "PoliceInfo=On"},
            {R.id.prix_sw_notification, SharedPref.FUEL_PRICE, "FuelPrice=On"},
            {R.id.bypass_sw_notification, SharedPref.BYPASS, "BYPASS=On"}};

    @Test
    public void switchesRestoreSaveAndTagEachSubscription() {
        for (int i = 0; i < SWITCHES.length; i++) {
            // Even rows are saved on and odd rows off, so both directions of the tap are covered.
            SharedPref.saveValue((String) SWITCHES[i][1], i % 2 == 0);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < SWITCHES.length; i++) {
            Switch toggle = settings.findViewById((Integer) SWITCHES[i][0]);
            String key = (String) SWITCHES[i][1];
            String tag = (String) SWITCHES[i][2];
            assertEquals(key, i % 2 == 0, toggle.isChecked());
            toggle.performClick();
            // The default is the seeded value, so a tap that saved nothing would read back
            // unchanged and fail.
            assertEquals(key, i % 2 != 0, SharedPref.getSavedValue(key, i % 2 == 0));
            // A switch turned off deletes the tag by its key alone; e.g. row 0, A1, seeded on,
            // expects deleteTag Highway1, while row 1, A3, seeded off, expects sendTag
            // Highway3=A3.
            String change = i % 2 == 0 ? "deleteTag " + tag.substring(0, tag.indexOf('='))
                    : "sendTag " + tag;
            assertTrue(change, AppRun.tagLogged(change));
        }
        assertTrue(AppRun.screenViewLogged("Settings Screen"));
    }

    @Test
    public void privacyPolicyLinkOpensTheBrowser() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tv_privacy_policy).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(settings.getString(R.string.privacy_url), intent.getDataString());
    }
}
