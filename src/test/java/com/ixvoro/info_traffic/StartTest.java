/*
 * Checks the way out of the splash screen: without the saved privacy agreement it must open the
 * privacy screen, whose agree button saves the agreement, finishes and opens the main screen; with
 * the agreement saved it goes straight to the main screen. afterSplash runs the splash on
 * Robolectric's paused main looper and advances its clock by hand. A third test checks that the
 * application's onCreate turns each saved subscription into a sent or deleted tag.
 */
package com.ixvoro.info_traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.ixvoro.info_traffic.utility.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Jobs 1 and 2: the start, the splash's choice and the privacy screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Activity afterSplash() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The two steps pin the splash delay: nothing may have started at 4900 ms, and the next
        // screen must be there by 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return AppRun.openNext();
    }

    @Test
    public void firstRunShowsPrivacyAndAgreeOpensMainScreen() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        Activity privacy = afterSplash();
        assertTrue(privacy instanceof PrivacyActivity);
        CharSequence terms = ((TextView) privacy.findViewById(R.id.tv_privacy)).getText();
        assertTrue(terms.toString().contains("Conditions d'utilisation"));
        // At least one URLSpan means the terms text carries a link and is not plain text.
        assertTrue(((Spanned) terms).getSpans(0, terms.length(), URLSpan.class).length > 0);
        assertTrue(AppRun.screenViewLogged("Privacy Screen"));

        privacy.findViewById(R.id.btn_agree).performClick();
        assertTrue(privacy.isFinishing());
        assertTrue(SharePrefManager.getPrefBoolean(privacy, SharePrefManager.PRIVACY, false));
        assertTrue(AppRun.openNext() instanceof MainActivity);
    }

    @Test
    public void agreedRunGoesStraightToMainScreen() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        SharePrefManager.setPrefBoolean(RuntimeEnvironment.getApplication(), SharePrefManager.PRIVACY, true);
        assertTrue(afterSplash() instanceof MainActivity);
    }

    @Test
    public void startResendsEverySavedSubscriptionAsTag() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        SharedPref.saveValue(SharedPref.A_1, true);
        SharedPref.saveValue(SharedPref.A_3, false);
        SharedPref.saveValue(SharedPref.A_13, true);
        SharedPref.saveValue(SharedPref.POLICE_INFO, true);
        SharedPref.saveValue(SharedPref.FUEL_PRICE, false);
        SharedPref.saveValue(SharedPref.BYPASS, true);
        // Robolectric ran onCreate before the test, when nothing was saved, so it is called again
        // to act on the values just stored.
        app.onCreate();
        assertTrue(AppRun.tagLogged("sendTag Highway1=A1"));
        assertTrue(AppRun.tagLogged("deleteTag Highway3"));
        assertTrue(AppRun.tagLogged("sendTag Highway13=A13"));
        assertTrue(AppRun.tagLogged("sendTag PoliceInfo=On"));
        assertTrue(AppRun.tagLogged("deleteTag FuelPrice"));
        assertTrue(AppRun.tagLogged("sendTag BYPASS=On"));
        // A false value must only delete its tag, never send it.
        assertFalse(AppRun.tagLogged("sendTag Highway3=A3"));
    }
}
