/*
 * Tests the bypass, fuel-price and police-control screens under Robolectric against the local
 * HTTPS server. Success tests serve the sample data and wait with AppRun.until for the loaded
 * text. They then check the views, the switch's saved preference, and the tag and screen-view log
 * lines. Failure tests first serve an empty folder for the error-answer case, then stop the server
 * so the request fails outright; both cases must end in "Server error".
 */
package com.ixvoro.info_traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvoro.info_traffic.utility.SharedPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Jobs 11 to 13: the bypass, fuel-price and police-control screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bypassShowsItsCamerasAndTravelTime() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        // BYPASS is saved false first, so the single click further down turns it on and sends the
        // On tag.
        SharedPref.saveValue(SharedPref.BYPASS, false);
        BypassDetailActivity bypass = Robolectric.buildActivity(BypassDetailActivity.class).setup().get();
        TextView travelTime = bypass.findViewById(R.id.tv_travel_time);
        AppRun.until(() -> travelTime.length() > 0);
        assertEquals("Contournement Kirchberg - Gasperich : 11 min", travelTime.getText().toString());
        // The loading label is hidden once the travel time is in.
        assertEquals(View.GONE, bypass.findViewById(R.id.tv_data_loading).getVisibility());
        RecyclerView cameras = bypass.findViewById(R.id.rv_bypass_data);
        List<String> titles = AppRun.column(cameras, R.id.tv_bypass_description);
        // The camera list is checked by its count and by its first and last titles, which pins its
        // order.
        assertEquals(13, titles.size());
        assertEquals("Kirchberg (A1 - BK 9,5). Vers Gasperich", titles.get(0));
        assertEquals("Bridel (A6 - BK 7,7). Vers Kirchberg", titles.get(12));

        ((Switch) bypass.findViewById(R.id.sw_notification)).performClick();
        assertTrue(SharedPref.getSavedValue(SharedPref.BYPASS, false));
        assertTrue(AppRun.tagLogged("sendTag BYPASS=On"));
        assertTrue(AppRun.screenViewLogged("Contournement de Luxembourg"));
    }

    @Test
    public void bypassStopsItsSpinnerOnAnEmptyTravelTime() throws Exception {
        Path data = folder.getRoot().toPath();
        Files.createDirectories(data.resolve("nodes"));
        // The travel-time node's und list is empty, so there is no text to show; the spinner must
        // still stop and the text stay empty.
        Files.writeString(data.resolve("nodes/79f61ee8-55f0-49dc-bb54-1f89522788fc.json"), "{\"body\":{\"und\":[]}}");
        AppRun.serve(data);
        BypassDetailActivity bypass = Robolectric.buildActivity(BypassDetailActivity.class).setup().get();
        SwipeRefreshLayout swipe = bypass.findViewById(R.id.swipe_to_refresh);
        AppRun.until(() -> !swipe.isRefreshing());
        assertEquals(0, ((TextView) bypass.findViewById(R.id.tv_travel_time)).length());
    }

    @Test
    public void fuelPriceShowsItsHtmlTextAndSwitchTagsIt() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        // FUEL_PRICE is saved false, so the click turns notifications on.
        SharedPref.saveValue(SharedPref.FUEL_PRICE, false);
        FuelPriceActivity fuel = Robolectric.buildActivity(FuelPriceActivity.class).setup().get();
        TextView price = fuel.findViewById(R.id.tv_fuel_price);
        AppRun.until(() -> price.length() > 0);
        // The price arrives as HTML, so these checks read the rendered plain text.
        assertTrue(price.getText().toString().startsWith("Prix maximum au 17/12/2026"));
        assertTrue(price.getText().toString().contains("Diesel : 1,452 €/l"));
        // Both the loading label and the progress bar are hidden once the text is set.
        assertEquals(View.GONE, fuel.findViewById(R.id.tv_data_loading).getVisibility());
        assertEquals(View.GONE, fuel.findViewById(R.id.progress_bar).getVisibility());

        ((Switch) fuel.findViewById(R.id.sw_notification)).performClick();
        assertTrue(AppRun.tagLogged("sendTag FuelPrice=On"));
    }

    @Test
    public void fuelPriceSaysServerErrorOnAnErrorAnswerAndOnFailure() throws Exception {
        // The empty folder gives the error-answer case.
        AppRun.serve(folder.getRoot().toPath());
        FuelPriceActivity answered = Robolectric.buildActivity(FuelPriceActivity.class).setup().get();
        TextView error = answered.findViewById(R.id.tv_data_loading);
        AppRun.until(() -> error.getText().toString().equals("Server error"));
        assertEquals(View.VISIBLE, error.getVisibility());

        // With the server stopped the request fails outright. The label must still read Server
        // error and be visible, with the progress bar hidden.
        AppRun.stopServer();
        FuelPriceActivity fuel = Robolectric.buildActivity(FuelPriceActivity.class).setup().get();
        TextView loading = fuel.findViewById(R.id.tv_data_loading);
        AppRun.until(() -> loading.getText().toString().equals("Server error"));
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, fuel.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void policeShowsItsTextAdvertLinksAndSwitchTagsIt() throws Exception {
        AppRun.serve(AppRun.SAMPLE_DATA);
        // POLICE_INFO is saved true, so the switch starts checked and the click turns it off,
        // logging deleteTag PoliceInfo.
        SharedPref.saveValue(SharedPref.POLICE_INFO, true);
        PoliceControlActivity police = Robolectric.buildActivity(PoliceControlActivity.class).setup().get();
        TextView text = police.findViewById(R.id.tv_police_control);
        AppRun.until(() -> text.length() > 0);
        assertTrue(text.getText().toString().startsWith("Contrôles radar annoncés"));
        CharSequence advert = ((TextView) police.findViewById(R.id.tv_advert)).getText();
        // The advert text must carry at least one URLSpan, that is, a link.
        assertTrue(((Spanned) advert).getSpans(0, advert.length(), URLSpan.class).length > 0);

        Switch notification = police.findViewById(R.id.sw_notification);
        assertTrue(notification.isChecked());
        notification.performClick();
        assertTrue(AppRun.tagLogged("deleteTag PoliceInfo"));
        assertTrue(AppRun.screenViewLogged("Police Controls"));
    }

    @Test
    public void policeSaysServerErrorOnAnErrorAnswerAndOnFailure() throws Exception {
        // The same two failure cases as for fuel prices: an empty folder, then no server at all.
        AppRun.serve(folder.getRoot().toPath());
        PoliceControlActivity police = Robolectric.buildActivity(PoliceControlActivity.class).setup().get();
        TextView loading = police.findViewById(R.id.tv_data_loading);
        AppRun.until(() -> loading.getText().toString().equals("Server error"));

        AppRun.stopServer();
        police = Robolectric.buildActivity(PoliceControlActivity.class).setup().get();
        TextView failed = police.findViewById(R.id.tv_data_loading);
        AppRun.until(() -> failed.getText().toString().equals("Server error"));
    }
}
