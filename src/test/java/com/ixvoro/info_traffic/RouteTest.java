/*
 * Drives the A3 and A6 highway screens to open their A31 and E411 route screens, then checks the
 * listed rows, that the order button reverses them and swaps its label, the refresh and swipe
 * behaviour, and that back reopens the highway screen. Before each launching tap, tapOrderOnCreate
 * arms a one-shot tap on the new screen's order button, so each test also covers a tap made before
 * the route data exists.
 */
package com.ixvoro.info_traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Jobs 9 and 10: the A31 and E411 route screens from their bundled files. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /**
     * Works on a copy so the captured list keeps its order for the later comparisons.
     */
    private static List<String> reversed(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.reverse(copy);
        return copy;
    }

    /** Taps the next screen's order button right after its onCreate, before its route file loads. */
    private static void tapOrderOnCreate() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                // Unregistering first makes the tap fire for one activity only, the first created
                // after registration; later screens, such as the one back opens, get no click.
                RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(this);
                activity.findViewById(R.id.btn_change_order).performClick();
            }

            // These callbacks are abstract in the interface and must be present; only
            // onActivityPostCreated, which runs right after onCreate, does anything.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Test
    public void a31ListsItsRouteAndTheOrderButtonFlipsOrderAndLabel() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        A3_Video a3 = Robolectric.buildActivity(A3_Video.class).setup().get();
        tapOrderOnCreate();
        a3.findViewById(R.id.btn_a31).performClick();
        Activity a31 = AppRun.openNext();
        RecyclerView list = a31.findViewById(R.id.rv_a31);
        // The test takes a set adapter as the sign that the route file has loaded, and waits for
        // it before reading rows.
        AppRun.until(() -> list.getAdapter() != null);
        List<String> route = AppRun.column(list, R.id.tv_bypass_description);
        assertEquals(6, route.size());
        assertEquals("Croix de Gasperich (A3 - BK 0,5). Vers la France", route.get(0));

        Button order = a31.findViewById(R.id.btn_change_order);
        assertEquals("Luxembourg → France", order.getText().toString());
        order.performClick();
        assertEquals(reversed(route), AppRun.column(list, R.id.tv_bypass_description));
        assertEquals("France → Luxembourg", order.getText().toString());
        order.performClick();
        assertEquals(route, AppRun.column(list, R.id.tv_bypass_description));
        assertEquals("Luxembourg → France", order.getText().toString());
        // A third tap checks that the flip repeats rather than working once: odd tap counts give
        // the reversed list.
        order.performClick();
        assertEquals(reversed(route), AppRun.column(list, R.id.tv_bypass_description));

        SwipeRefreshLayout swipe = a31.findViewById(R.id.swipe_to_refresh);
        // At the top the list cannot scroll up, so the swipe layout may start a refresh; after
        // scrolling 300 pixels down it can, which keeps the pull gesture for scrolling.
        assertFalse(swipe.canChildScrollUp());
        list.scrollBy(0, 300);
        assertTrue(swipe.canChildScrollUp());

        a31.findViewById(R.id.btn_back).performClick();
        // Back must both finish the route screen and start A3_Video, so it is expected to open the
        // highway screen again rather than only return to it.
        assertTrue(a31.isFinishing());
        assertEquals(A3_Video.class, AppRun.openNext().getClass());
    }

    @Test
    public void e411ListsItsGroupsFlipsOrderAndRefreshes() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        A6_Video a6 = Robolectric.buildActivity(A6_Video.class).setup().get();
        tapOrderOnCreate();
        a6.findViewById(R.id.btn_e411).performClick();
        Activity e411 = AppRun.openNext();
        RecyclerView list = e411.findViewById(R.id.rv_e411);
        AppRun.until(() -> list.getAdapter() != null);
        List<String> groups = AppRun.column(list, R.id.tv_group_title);
        assertEquals(List.of("Luxembourg - A6", "Frontière - Sterpenich", "Belgique - E411"), groups);
        // Each group row holds its own nested list, rv_group_data, whose rows carry the
        // descriptions; the first group is expected to list two places.
        assertEquals(List.of("Croix de Gasperich (A6 - BK 0,7). Vers la Belgique",
                "Bertrange (A6 - BK 4,9). Vers la Belgique"), AppRun.column(
                AppRun.rows(list).get(0).findViewById(R.id.rv_group_data), R.id.tv_bypass_description));

        Button order = e411.findViewById(R.id.btn_change_order);
        // Despite the early tap made before loading, this first tap after loading already yields
        // the reversed groups and the Belgique → Luxembourg label.
        order.performClick();
        assertEquals(reversed(groups), AppRun.column(list, R.id.tv_group_title));
        assertEquals("Belgique → Luxembourg", order.getText().toString());
        order.performClick();
        assertEquals(groups, AppRun.column(list, R.id.tv_group_title));
        assertEquals("Luxembourg → Belgique", order.getText().toString());

        View progress = e411.findViewById(R.id.progress_bar);
        e411.findViewById(R.id.btn_refresh).performClick();
        // The progress bar must show at once on the tap and be gone when the reload ends; the
        // groups then keep the order chosen before the refresh.
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppRun.until(() -> progress.getVisibility() == View.GONE);
        assertEquals(groups, AppRun.column(list, R.id.tv_group_title));

        e411.findViewById(R.id.btn_back).performClick();
        assertEquals(A6_Video.class, AppRun.openNext().getClass());
    }
}
