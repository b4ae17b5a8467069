/*
 * Tests the app-open ad manager, telling a display by counting "AppOpenAd shown" lines under the
 * MobileAds log tag. One test takes the whole app to the background and back. The other sets a
 * manager's private loadTime by reflection, so that a loaded ad is just past or just inside four
 * hours old.
 */
package com.ixvoro.info_traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvoro.info_traffic.adsformats.AppOpenAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

/** Job 18: the app-open ad on return to the foreground, and its four-hour expiry. */
@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {

    /**
     * Counts every matching line logged so far in the test, so each assertion sees a running
     * total.
     */
    private static long shown() {
        return ShadowLog.getLogsForTag("MobileAds").stream()
                .filter(log -> log.msg.equals("AppOpenAd shown")).count();
    }

    @Test
    public void shownOnReturnToTheForegroundOnceAgreed() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // PRIVACY is stored before onCreate runs again, and startProcessLifecycle then starts the
        // process lifecycle, so the later stop and start of the activity are reported as a move to
        // the background and back.
        SharePrefManager.setPrefBoolean(app, SharePrefManager.PRIVACY, true);
        app.onCreate();
        AppRun.startProcessLifecycle();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown());

        main.pause().stop();
        // A second of looper time lets the process lifecycle's delayed stop event run; without it
        // the return would not count as one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown());
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void anAdOlderThanFourHoursIsNotShown() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field loadTime = AppOpenAdManager.class.getDeclaredField("loadTime");
        loadTime.setAccessible(true);
        boolean[] dismissed = new boolean[1];

        AppOpenAdManager manager = new AppOpenAdManager();
        manager.loadAdOpenApp(main);
        shadowOf(Looper.getMainLooper()).idle();
        // 4 * 3600_000 ms is four hours, so the ad is made one second too old: the callback runs
        // at once and nothing is shown.
        loadTime.setLong(manager, new Date().getTime() - 4 * 3600_000L - 1000);
        manager.showAdIfAvailable(main, () -> dismissed[0] = true);
        assertTrue(dismissed[0]);
        assertFalse(manager.isShowingAd);
        assertEquals(0, shown());

        manager = new AppOpenAdManager();
        manager.loadAdOpenApp(main);
        shadowOf(Looper.getMainLooper()).idle();
        // Here the ad is one minute short of four hours old, so showing starts at once, while the
        // callback waits for the looper.
        loadTime.setLong(manager, new Date().getTime() - 4 * 3600_000L + 60_000);
        dismissed[0] = false;
        manager.showAdIfAvailable(main, () -> dismissed[0] = true);
        assertTrue(manager.isShowingAd);
        assertFalse(dismissed[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown());
        assertTrue(dismissed[0]);
        assertFalse(manager.isShowingAd);
    }
}
