/*
 * Checks which screen a push notification opens: each payload goes through
 * OneSignal.openNotification, and the Intent that Robolectric records as started is compared with
 * the screen expected for the payload's HighwayId. The table test also requires
 * FLAG_ACTIVITY_NEW_TASK on each start, no start at all for a lowercase id, and MainActivity for
 * an empty or missing HighwayId.
 */
package com.ixvoro.info_traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17: an opened push notification's HighwayId opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * getNextStartedActivity removes the Intent it returns, so each call yields only the start
     * this payload caused, or null when nothing started.
     */
    private static Intent open(String payload) throws Exception {
        OneSignal.openNotification(new JSONObject(payload));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void highwayIdOpensItsScreen() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        OneSignal.openNotification(new JSONObject("{\"HighwayId\":\"A7\"}"));
        assertEquals(A7_Video.class, AppRun.openNext().getClass());
    }

    @Test
    public void everyHighwayIdMapsToItsScreenAndEmptyOrMissingToMain() throws Exception {
        String[][] mapping = {
                {"Home", MainActivity.class.getName()}, {"A1", A1_Video.class.getName()},
                {"A3", A3_Video.class.getName()}, {"A4", A4_Video.class.getName()},
                {"A6", A6_Video.class.getName()}, {"A13", A13_Video.class.getName()},
                {"Contournement", BypassDetailActivity.class.getName()},
                {"FuelPrice", FuelPriceActivity.class.getName()},
                {"PoliceControl", PoliceControlActivity.class.getName()},
                {"", MainActivity.class.getName()}};
        for (String[] pair : mapping) {
            Intent intent = open("{\"HighwayId\":\"" + pair[0] + "\"}");
            // The HighwayId is the failure message, so a broken row names its id.
            assertEquals(pair[0], pair[1], intent.getComponent().getClassName());
            // Masking keeps only the NEW_TASK bit, so other flags may also be set: 0x14000000 &
            // 0x10000000 gives 0x10000000, which passes.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        assertNull(open("{\"HighwayId\":\"a7\"}"));
        Intent withoutId = open("{\"Route\":\"A7\"}");
        assertEquals(MainActivity.class.getName(), withoutId.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, withoutId.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
