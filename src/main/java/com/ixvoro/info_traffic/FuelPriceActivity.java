/*
 * Shows a fuel price block fetched from a remote JSON endpoint and rendered as HTML inside a
 * navigation-drawer screen. onCreate wires the drawer, the swipe-to-refresh gesture and a
 * notification switch, loads ads, then starts the first fetch through getFuelPrice; the same
 * method runs again on each swipe refresh. getFuelPrice builds a Retrofit service with the shared
 * lenient Gson, enqueues the call, and its callbacks hide both loading indicators before showing
 * either the price text or "Server error". Drawer selections mostly open another screen once an
 * interstitial ad is dismissed or fails, and onResume logs a screen view to Firebase Analytics.
 */
package com.ixvoro.info_traffic;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvoro.info_traffic.adsformats.BannerAdManager;
import com.ixvoro.info_traffic.adsformats.InterstitialAdManager;
import com.ixvoro.info_traffic.adsformats.NativeAdManager;
import com.ixvoro.info_traffic.interfaces.HighwayInfoService;
import com.ixvoro.info_traffic.interfaces.InterstitialAdCallback;
import com.ixvoro.info_traffic.model.FuelPrice;
import com.ixvoro.info_traffic.utility.SharedPref;
import com.onesignal.OneSignal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FuelPriceActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer opened by the menu icon and closed again at the end of every navigation selection.
     */
    private DrawerLayout layout;
    private ImageView menu_open;
    private SwipeRefreshLayout swipeToRefresh;
    private ProgressBar progressBar;
    private TextView tvLoadingData;
    /**
     * Lenient Gson shared by every Retrofit instance built in getFuelPrice; it is assigned in
     * onCreate before the first fetch.
     */
    private Gson gson;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_price);

        layout = findViewById(R.id.drawer);
        menu_open = findViewById(R.id.openMenu);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        menu_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.openDrawer(GravityCompat.START);
            }
        });

        // Must be created before the getFuelPrice call below, because the converter factory
        // receives this instance. Lenient mode lets Gson accept JSON that strict parsing would
        // reject.
        gson = new GsonBuilder().setLenient().create();
        tvLoadingData = findViewById(R.id.tv_data_loading);
        progressBar = findViewById(R.id.progress_bar);

        swipeToRefresh = findViewById(R.id.swipe_to_refresh);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFuelPrice();
            }
        });


        Switch sw_notifications = findViewById(R.id.sw_notification);
        // The preference is read with a default of false, so on first run the switch starts off
        // and no tag has been sent.
        boolean isNotificationOn = SharedPref.getSavedValue("FUEL_PRICE", false);
        sw_notifications.setChecked(isNotificationOn);

        // The listener is attached only after setChecked, so restoring the saved state does not
        // fire it and resend or delete the OneSignal tag.
        sw_notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPref.saveValue("FUEL_PRICE", isChecked);
                // Turning the switch on sets the tag to "On"; turning it off removes the tag
                // entirely rather than storing an off value.
                if (isChecked) {
                    OneSignal.sendTag("FuelPrice", "On");
                } else {
                    OneSignal.deleteTag("FuelPrice");
                }
            }
        });

        // Ad loading is independent of the price fetch and starts first so both requests run in
        // parallel.
        showAds();

        // First load. It relies on tvLoadingData, progressBar, swipeToRefresh and gson, all
        // assigned above, so it has to stay after them.
        getFuelPrice();

        final ScrollView view = findViewById(R.id.scroll_view);
        // Returning true tells the refresh layout the content can still scroll up, so the pull
        // scrolls the page instead of refreshing. Refresh is allowed only when the scroll view is
        // at the very top, where getScrollY is 0.
        swipeToRefresh.setOnChildScrollUpCallback((parent, child) -> view.getScrollY() != 0 && view.canScrollVertically(-1));

    }

    /**
     * Each call resets the screen to its loading state, builds a fresh Retrofit service and
     * enqueues the request asynchronously. Retrofit delivers callbacks on the Android main thread,
     * so the callbacks below can touch views directly.
     */
    private void getFuelPrice() {
        tvLoadingData.setText("Chargement…");
        tvLoadingData.setVisibility(View.VISIBLE);
        // During a swipe refresh the layout already shows its own spinner, so the centre progress
        // bar appears only for the initial load.
        if (!swipeToRefresh.isRefreshing()) progressBar.setVisibility(View.VISIBLE);
        // Retrofit requires a base URL ending in "/"; the relative path declared in
        // HighwayInfoService is resolved against it.
        String fuelPriceUrl = "https://www.highway-cams.example/fr/api/node/656dda68-b6f9-41b3-8e9c-9251a15be0e1/";
        final TextView tvFuelPrice = findViewById(R.id.tv_fuel_price);
        // Clearing the previous prices means a refresh that fails shows only the error label, not
        // stale data.
        tvFuelPrice.setText("");

        // Nothing is kept between refreshes: a new Retrofit and service are created on every call.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(fuelPriceUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        HighwayInfoService service = retrofit.create(HighwayInfoService.class);
        Call<FuelPrice> fuelPriceCall = service.getFuelPrice();
        fuelPriceCall.enqueue(new Callback<FuelPrice>() {
            @Override
            public void onResponse(Call<FuelPrice> call, Response<FuelPrice> response) {
                // Retrofit also calls onResponse for non-2xx status codes. Both loading indicators
                // are cleared before the body is read.
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);

                // An error answer, with no body or no value, leaves the label showing the same
                // text as a failure.
                if (response.body() == null || response.body().getBody().getUnd().isEmpty()) {
                    tvLoadingData.setText("Server error");
                    return;
                }
                tvLoadingData.setVisibility(View.GONE);
                // Only the first entry is shown, and its value is HTML markup.
                FuelPrice.Body.Und und = response.body().getBody().getUnd().get(0);
                String text = und.getValue();

                // Html.fromHtml(String, int) exists only from API 24. The legacy mode matches the
                // older one-argument call used below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvFuelPrice.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    tvFuelPrice.setText(Html.fromHtml(text));
                }

                Log.d("TAG_HighwayNews", "onResponse Travel Time: " + text);

            }

            @Override
            public void onFailure(Call<FuelPrice> call, Throwable t) {
                // Called for network errors and for bodies the Gson converter cannot parse. The
                // price view stays empty because it was cleared before the request.
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);
                tvLoadingData.setText("Server error");
            }
        });
    }

    /**
     * Requests a native ad for the middle of the page, with a shimmer placeholder and a notice
     * view handed to the manager, and a banner ad for the bottom container.
     */
    private void showAds() {
        final FrameLayout adMidFrameLayout = findViewById(R.id.native_mid_frame_layout);
        final TextView tvAdNotify = findViewById(R.id.tv_native_ad_notify);
        final FrameLayout midNativeAdContainer = findViewById(R.id.mid_native_ad_container);
        final ShimmerFrameLayout midShimmerContainer = findViewById(R.id.mid_native_ad_shimmer_view);
        NativeAdManager.INSTANCE
                .showNativeAdmob(adMidFrameLayout,
                        tvAdNotify, midNativeAdContainer, midShimmerContainer, this);

        final FrameLayout adBannerFrameLayout = findViewById(R.id.banner_container);
        BannerAdManager.INSTANCE.showBannerAdmob(this, adBannerFrameLayout);
    }


    /**
     * Most entries open their screen only from the interstitial callback, so navigation waits
     * until the ad is dismissed or fails to show. item_fuel_price does nothing because this screen
     * is already showing, and open_timeline starts Lyon directly without an ad. Returning true
     * marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.item_police_control:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(FuelPriceActivity.this, PoliceControlActivity.class));
                    }
                });
                break;
            case R.id.item_fuel_price:
                break;
            case R.id.item_settings:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(FuelPriceActivity.this, SettingsActivity.class));
                    }
                });
                break;
            case R.id.open_A6:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(FuelPriceActivity.this, A6_Video.class));
                    }
                });
                break;
            case R.id.open_A1:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(FuelPriceActivity.this, A1_Video.class));
                    }
                });
                break;
            case R.id.open_A3:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(FuelPriceActivity.this, A3_Video.class));
                    }
                });
                break;
            case R.id.open_A4:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(FuelPriceActivity.this, A4_Video.class));
                    }
                });
                break;
            case R.id.open_A31:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(FuelPriceActivity.this, LuxToFrHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_A13:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(FuelPriceActivity.this, A13_Video.class));
                    }
                });
                break;
            case R.id.open_E411:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(FuelPriceActivity.this, BeToLuxHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_timeline:
                startActivity(new Intent(FuelPriceActivity.this,
                        Lyon.class));
                break;
            case R.id.open_bypass_info:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(FuelPriceActivity.this, BypassDetailActivity.class));
                    }
                });
                break;
            case R.id.open_Main:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        Intent intent = new Intent(FuelPriceActivity.this, MainActivity.class);
                        // Tells MainActivity which drawer entry to select; the escape produces
                        // "Mozaïque".
                        intent.putExtra("DRAWER_SELECTION", "Moza\u00efque");
                        startActivity(intent);
                    }
                });
                break;
        }

        // The drawer closes right away, before any interstitial callback has started the next
        // screen.
        layout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        // Logging here rather than in onCreate records a screen view each time the screen returns
        // to the foreground.
        super.onResume();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Fuel Price");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "FuelPriceActivity");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
