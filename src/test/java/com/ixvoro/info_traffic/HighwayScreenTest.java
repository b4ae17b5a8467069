/*
 * Tests the highway video screens under Robolectric against the local HTTPS server, fed the sample
 * data or nodes a test writes into its own temporary folder. Each test builds an activity and lets
 * AppRun.until run the main looper until the asynchronous news and travel-time loads have landed.
 * It then reads the news rows, the travel-time text, the PlayerView's player and the notification
 * switch. Private fields are reached by reflection where the UI offers no handle.
 */
package com.ixvoro.info_traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ixvoro.info_traffic.utility.SharedPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Jobs 5 to 8: a highway screen's stream, news, travel times and notification switch. */
@RunWith(RobolectricTestRunner.class)
public class HighwayScreenTest {
    /**
     * Gives each test an empty folder of its own for the nodes it writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The news rows as the screen's adapter binds them: date line, then text. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (View row : AppRun.rows(list)) {
            // Joining the date line and the text with " | " gives one string per row, the form
            // that fiveNewest is written in.
            rows.add(((TextView) row.findViewById(R.id.tv_news_time)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_news)).getText());
        }
        return rows;
    }

    /** Whether the stand-in player was released. */
    private static boolean released(Player player) throws Exception {
        Field released = player.getClass().getDeclaredField("released");
        released.setAccessible(true);
        return released.getBoolean(player);
    }

    @Test
    public void a3ListsNewsNewestFirstAndJoinsItsTwoTravelTimes() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        A3_Video a3 = Robolectric.buildActivity(A3_Video.class).setup().get();
        RecyclerView news = a3.findViewById(R.id.rv_news);
        TextView travelTime = a3.findViewById(R.id.tv_travel_time);
        // News and travel times come from separate requests that can finish in either order, so
        // the wait covers both.
        AppRun.until(() -> news.getAdapter().getItemCount() == 3 && travelTime.length() > 0);

        // The A3 screen joins its two travel times with a blank line between them.
        assertEquals("Gasperich - Dudelange : 12 min\n\nDudelange - Gasperich : 15 min",
                travelTime.getText().toString());
        List<String> rows = rows(news);
        assertTrue(rows.get(0).endsWith("Trafic dense entre Bettembourg et Dudelange."));
        assertTrue(rows.get(1).endsWith("Véhicule en panne sur la bande d'arrêt d'urgence à Livange."));
        assertTrue(rows.get(2).endsWith("Bouchon à la Croix de Gasperich en direction de la France."));
        assertNotNull(((PlayerView) a3.findViewById(R.id.player_view)).getPlayer());
        assertTrue(AppRun.screenViewLogged("A3 Highway"));
    }

    @Test
    public void pullToRefreshReloadsTheNewsWithoutDuplicates() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        A6_Video a6 = Robolectric.buildActivity(A6_Video.class).setup().get();
        RecyclerView news = a6.findViewById(R.id.rv_news);
        TextView travelTime = a6.findViewById(R.id.tv_travel_time);
        AppRun.until(() -> news.getAdapter().getItemCount() == 2 && travelTime.length() > 0);
        assertEquals("Gasperich - Sterpenich : 17 min\n\nSterpenich - Gasperich : 21 min",
                travelTime.getText().toString());

        Player before = ((PlayerView) a6.findViewById(R.id.player_view)).getPlayer();
        SwipeRefreshLayout swipe = a6.findViewById(R.id.swipe_to_refresh);
        // onRefresh is called through the private mListener field, which runs the screen's refresh
        // without a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Right after onRefresh the list is already empty and the old player released, before any
        // reload answer arrives.
        assertEquals(0, news.getAdapter().getItemCount());
        assertTrue(released(before));
        AppRun.until(() -> news.getAdapter().getItemCount() == 2 && !swipe.isRefreshing());
        // The drain lets any late answers land, so a count still at 2 shows the reload added no
        // duplicate rows.
        AppRun.drain();
        assertEquals(2, news.getAdapter().getItemCount());
    }

    @Test
    public void showsTheFiveNewestWithTheirDateAndOneTravelTime() throws Exception {
        // UTC fixes how the created seconds are formatted, whatever the host's time zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Path data = folder.getRoot().toPath();
        // Seven A1 nodes one hour apart: created is 1700000000 + i * 3600, so i = 6 is newest. The
        // five kept are Info 6 down to Info 2, and Info 0 and Info 1 are dropped.
        for (int i = 0; i < 7; i++) {
            AppRun.node(data, "a1-" + i, "A1 (Luxembourg)", 1700000000L + i * 3600, "Info " + i);
        }
        // A node of another highway, which must not show up on the A1 screen.
        AppRun.node(data, "a3-0", "A3 (Luxembourg)", 1700000000L, "Autre autoroute");
        // A node under this fixed uuid holds the "18 min" that the A1 screen is expected to show
        // as its only travel time.
        AppRun.node(data, "0f771cc3-8523-4f37-9f2f-cfda400bd55e", "", 0, "18 min");
        AppRun.serve(data);
        A1_Video a1 = Robolectric.buildActivity(A1_Video.class).setup().get();
        RecyclerView news = a1.findViewById(R.id.rv_news);
        TextView travelTime = a1.findViewById(R.id.tv_travel_time);
        List<String> fiveNewest = List.of("Publiée le Wed, 15 Nov 2023 04:13:20 | Info 6",
                "Publiée le Wed, 15 Nov 2023 03:13:20 | Info 5",
                "Publiée le Wed, 15 Nov 2023 02:13:20 | Info 4",
                "Publiée le Wed, 15 Nov 2023 01:13:20 | Info 3",
                "Publiée le Wed, 15 Nov 2023 00:13:20 | Info 2");
        // Comparing every row with fiveNewest waits for exactly these five, newest first, rather
        // than for a count.
        AppRun.until(() -> travelTime.length() > 0 && rows(news).equals(fiveNewest));
        assertEquals("18 min", travelTime.getText().toString());
    }

    @Test
    public void playerIsRebuiltAfterAStreamErrorOnlyAfterAPause() throws Exception {
        Path data = folder.getRoot().toPath();
        AppRun.node(data, "62b57e15-dd6c-432c-83c8-1c55ed842414", "", 0, "19 min");
        AppRun.serve(data);
        A7_Video a7 = Robolectric.buildActivity(A7_Video.class).setup().get();
        PlayerView view = a7.findViewById(R.id.player_view);
        Player first = view.getPlayer();
        assertNotNull(first);
        // For the first second the player stays the same object; only after five more seconds of
        // looper time is a different one expected.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, view.getPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppRun.until(() -> view.getPlayer() != null && view.getPlayer() != first);
    }

    @Test
    public void aResumeWithoutStopEndsTheEarlierReloadThread() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        ActivityController<A3_Video> controller = Robolectric.buildActivity(A3_Video.class).setup();
        Field field = A3_Video.class.getDeclaredField("refreshThread");
        field.setAccessible(true);
        Thread first = (Thread) field.get(controller.get());
        // Pausing and resuming without a stop must end the earlier thread within two seconds and
        // leave a newer thread running.
        controller.pause().resume();
        first.join(2000);
        assertFalse(first.isAlive());
        assertTrue(((Thread) field.get(controller.get())).isAlive());
    }

    @Test
    public void emptyNewsAndMissingTravelTimesAreSkipped() throws Exception {
        Path data = folder.getRoot().toPath();
        AppRun.node(data, "a3-0", "A3 (Luxembourg)", 1700000000L, "Bouchon");
        // This news node has an empty und list, so it has no first value; the screen must skip it
        // and list only Bouchon.
        Files.writeString(data.resolve("nodes/a3-1.json"),
                "{\"uuid\":\"a3-1\",\"title\":\"A3 (Luxembourg)\",\"created\":\"1700000001\",\"body\":{\"und\":[]}}");
        // Only one travel-time node is written; neither the A3 screen nor the A7 screen is
        // expected to show a travel time from this data.
        AppRun.node(data, "cc7b8499-1ab7-4215-a522-4b131cdfb53e", "", 0, "12 min");
        AppRun.serve(data);
        A3_Video a3 = Robolectric.buildActivity(A3_Video.class).setup().get();
        RecyclerView news = a3.findViewById(R.id.rv_news);
        AppRun.until(() -> news.getAdapter().getItemCount() == 1);
        AppRun.drain();
        assertEquals(List.of("Bouchon"), AppRun.column(news, R.id.tv_news));
        assertEquals(0, ((TextView) a3.findViewById(R.id.tv_travel_time)).length());

        A7_Video a7 = Robolectric.buildActivity(A7_Video.class).setup().get();
        AppRun.drain();
        assertEquals(0, ((TextView) a7.findViewById(R.id.tv_travel_time)).length());
    }

    @Test
    public void notificationSwitchRestoresSavesAndTags() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        // A_4 is saved as true before the screen is built, so the switch must come up checked from
        // the saved value.
        SharedPref.saveValue(SharedPref.A_4, true);
        ShadowLog.clear();
        A4_Video a4 = Robolectric.buildActivity(A4_Video.class).setup().get();
        Switch notification = a4.findViewById(R.id.sw_notification);
        assertTrue(notification.isChecked());
        // Restoring the checked state must not count as a toggle, so no deleteTag is logged yet.
        assertFalse(AppRun.tagLogged("deleteTag Highway4"));

        // Each click saves the new state and logs the matching tag change: off deletes the
        // Highway4 tag, and on sends Highway4=A4.
        notification.performClick();
        assertFalse(SharedPref.getSavedValue(SharedPref.A_4, true));
        assertTrue(AppRun.tagLogged("deleteTag Highway4"));
        notification.performClick();
        assertTrue(SharedPref.getSavedValue(SharedPref.A_4, false));
        assertTrue(AppRun.tagLogged("sendTag Highway4=A4"));
    }
}
