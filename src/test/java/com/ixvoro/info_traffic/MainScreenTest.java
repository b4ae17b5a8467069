/*
 * Tests the main screen under Robolectric against the sample data. It covers the six video
 * previews, the native and banner ads, and the highway tiles. It also covers the interstitial that
 * comes between some taps and the screen they open, and the navigation drawer. Started screens are
 * read from the shadow application's queue of started intents, and ad displays from the MobileAds
 * log tag. InterstitialAdManager keeps its tap count in a static field that outlives a test, so
 * tests that tap tiles reset it first.
 */
package com.ixvoro.info_traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.navigation.NavigationView;
import com.ixvoro.info_traffic.adsformats.InterstitialAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** Jobs 3, 4, 18 and 19 on the main screen: previews, tiles, drawer, ads, analytics. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The order of these ids is the order of the first array below, so each preview's later player
     * is compared with its own first one.
     */
    private static final int[] PREVIEWS = {R.id.a1_player, R.id.a3_player, R.id.a4_player,
            R.id.a6_player, R.id.a7_player, R.id.a13_player};

    private static void resetClickCount() throws Exception {
        Field clickCount = InterstitialAdManager.class.getDeclaredField("clickCount");
        clickCount.setAccessible(true);
        // clickCount is static, so the field is set with a null instance.
        clickCount.setInt(null, 0);
    }

    @Test
    public void previewsPlayAndAreRebuiltAfterPause() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Player[] first = new Player[PREVIEWS.length];
        for (int i = 0; i < PREVIEWS.length; i++) {
            first[i] = ((PlayerView) main.findViewById(PREVIEWS[i])).getPlayer();
            assertNotNull(first[i]);
        }
        assertTrue(AppRun.screenViewLogged("Mozaiqe"));

        // A pause must detach every preview's player, and the resume must attach a new player to
        // each.
        controller.pause();
        for (int id : PREVIEWS) {
            assertNull(((PlayerView) main.findViewById(id)).getPlayer());
        }
        controller.resume();
        for (int i = 0; i < PREVIEWS.length; i++) {
            assertNotSame(first[i], ((PlayerView) main.findViewById(PREVIEWS[i])).getPlayer());
        }
    }

    @Test
    public void nativeAdFillsMiddleSlotAndBannerSitsAtBottom() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout slot = main.findViewById(R.id.mid_native_ad_container);
        // The native ad loads asynchronously, so the test waits for its view to fill the slot.
        AppRun.until(() -> slot.getChildCount() == 1);
        NativeAdView ad = (NativeAdView) slot.getChildAt(0);
        assertEquals("Annonce", ((TextView) ad.getHeadlineView()).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.tv_native_ad_notify).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mid_native_ad_shimmer_view).getVisibility());
        FrameLayout banner = main.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);

        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup screen = (ViewGroup) banner.getParent();
        View content = screen.getChildAt(screen.indexOfChild(banner) - 1);
        float density = main.getResources().getDisplayMetrics().density;
        // After layout the banner is 50 dp tall, that is 50 * density rounded: 50 px at density 1,
        // or 131 px at 2.625.
        assertEquals(Math.round(50 * density), banner.getChildAt(0).getHeight());
        // The banner's bottom equals its parent's height, so it sits at the very bottom, and the
        // view laid out just before it still gets a positive height.
        assertEquals(screen.getHeight(), banner.getBottom());
        assertTrue(content.getHeight() > 0);
        assertTrue(AppRun.visibleTexts(main).containsAll(Arrays.asList("A1", "A3", "A4", "A6", "A7", "A13")));
    }

    @Test
    public void tileOpensItsHighwayScreen() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        resetClickCount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.lyt_a13).performClick();
        assertEquals(A13_Video.class, AppRun.openNext().getClass());
    }

    @Test
    public void interstitialShowsOnEverySecondTapThenOpensTheScreen() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        resetClickCount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The interstitial is loaded explicitly, and the wait lasts until the static
        // mInterstitialAd is set, so the taps below find an ad ready.
        InterstitialAdManager.loadAdInterstitialAdmob(main);
        AppRun.until(() -> InterstitialAdManager.mInterstitialAd != null);

        // With the count reset, the first tap opens A1 at once, with no dialog.
        main.findViewById(R.id.lyt_a1).performClick();
        assertEquals(A1_Video.class.getName(), nextScreen());
        assertNull(ShadowDialog.getLatestDialog());

        // The second tap shows a dialog first and starts no screen yet.
        main.findViewById(R.id.lyt_a4).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextScreen());
        // After 750 ms of looper time the ad has been shown and the dialog is closed, and only
        // then is A4 started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertTrue(ShadowLog.getLogsForTag("MobileAds").stream()
                .anyMatch(log -> log.msg.equals("InterstitialAd shown")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(A4_Video.class.getName(), nextScreen());

        // The third tap opens its screen directly again, so only every second tap is interrupted.
        main.findViewById(R.id.lyt_a6).performClick();
        assertEquals(A6_Video.class.getName(), nextScreen());
    }

    private static String nextScreen() {
        // Taking the next started intent removes it from the queue, so each call sees only intents
        // started since the previous one, and null when there are none.
        android.content.Intent intent =
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void drawerOpensFromMenuButtonClosesOnBackAndOpensEntries() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        resetClickCount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(14, nav.getMenu().size());

        main.findViewById(R.id.openMenu).performClick();
        // The drawer's slide is run to its end before its state is read.
        AppRun.settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back must close the open drawer rather than finish the activity.
        main.onBackPressed();
        AppRun.settle(drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        assertFalse(main.isFinishing());

        // Menu entries are fired by id, and each must start its own screen.
        nav.getMenu().performIdentifierAction(R.id.item_fuel_price, 0);
        assertEquals(FuelPriceActivity.class.getName(), nextScreen());
        nav.getMenu().performIdentifierAction(R.id.open_timeline, 0);
        assertEquals(Lyon.class.getName(), nextScreen());
    }
}
