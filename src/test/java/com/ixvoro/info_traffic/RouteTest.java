package com.ixvoro.info_traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Jobs 9 and 10: the A31 and E411 route screens from their bundled files. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /** The first text of each row, as the screen's adapter binds it. */
    private static List<String> titles(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View title = holder.itemView.findViewById(R.id.tv_bypass_description);
            if (title == null) {
                title = holder.itemView.findViewById(R.id.tv_group_title);
            }
            titles.add(((TextView) title).getText().toString());
        }
        return titles;
    }

    private static List<String> reversed(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.reverse(copy);
        return copy;
    }

    @Test
    public void a31ListsItsRouteAndTheOrderButtonFlipsOrderAndLabel() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        A3_Video a3 = Robolectric.buildActivity(A3_Video.class).setup().get();
        a3.findViewById(R.id.btn_a31).performClick();
        Activity a31 = AppRun.openNext();
        RecyclerView list = a31.findViewById(R.id.rv_a31);
        AppRun.until(() -> list.getAdapter() != null);
        List<String> route = titles(list);
        assertEquals(6, route.size());
        assertEquals("Croix de Gasperich (A3 - BK 0,5). Vers la France", route.get(0));

        Button order = a31.findViewById(R.id.btn_change_order);
        assertEquals("Luxembourg → France", order.getText().toString());
        order.performClick();
        assertEquals(reversed(route), titles(list));
        assertEquals("France → Luxembourg", order.getText().toString());
        order.performClick();
        assertEquals(route, titles(list));
        assertEquals("Luxembourg → France", order.getText().toString());
        order.performClick();
        assertEquals(reversed(route), titles(list));

        a31.findViewById(R.id.btn_back).performClick();
        assertTrue(a31.isFinishing());
        assertEquals(A3_Video.class, AppRun.openNext().getClass());
    }

    @Test
    public void e411ListsItsGroupsFlipsOrderAndRefreshes() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        A6_Video a6 = Robolectric.buildActivity(A6_Video.class).setup().get();
        a6.findViewById(R.id.btn_e411).performClick();
        Activity e411 = AppRun.openNext();
        RecyclerView list = e411.findViewById(R.id.rv_e411);
        AppRun.until(() -> list.getAdapter() != null);
        List<String> groups = titles(list);
        assertEquals(List.of("Luxembourg - A6", "Frontière - Sterpenich", "Belgique - E411"), groups);
        RecyclerView.ViewHolder first = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(first, 0);
        assertEquals(2, ((RecyclerView) first.itemView.findViewById(R.id.rv_group_data))
                .getAdapter().getItemCount());

        Button order = e411.findViewById(R.id.btn_change_order);
        order.performClick();
        assertEquals(reversed(groups), titles(list));
        assertEquals("Belgique → Luxembourg", order.getText().toString());
        order.performClick();
        assertEquals(groups, titles(list));
        assertEquals("Luxembourg → Belgique", order.getText().toString());

        View progress = e411.findViewById(R.id.progress_bar);
        e411.findViewById(R.id.btn_refresh).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppRun.until(() -> progress.getVisibility() == View.GONE);
        assertEquals(groups, titles(list));

        e411.findViewById(R.id.btn_back).performClick();
        assertEquals(A6_Video.class, AppRun.openNext().getClass());
    }
}
