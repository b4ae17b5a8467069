/*
 * Police control screen. It fetches a text with Retrofit and shows it, with pull-to-refresh, a
 * loading label and a progress bar. A switch stores the POLICE_INFO setting and mirrors it to a
 * OneSignal tag. Native and banner ads are placed in the layout. A side drawer opens the other
 * screens, most of them after an interstitial ad. Each resume logs a screen view to Firebase
 * Analytics.
 */
package com.ixvoro.info_traffic;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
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
import androidx.core.text.HtmlCompat;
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
import com.ixvoro.info_traffic.model.PoliceInfo;
import com.ixvoro.info_traffic.utility.SharedPref;
import com.onesignal.OneSignal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PoliceControlActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private ImageView menu_open;
    private DrawerLayout layout;
    /**
     * Built once in onCreate and passed to every Retrofit instance created in getPoliceInfo.
     */
    private Gson gson;
    /**
     * Shows "Chargement…" while loading and "Server error" on failure; hidden only after a
     * successful response.
     */
    private TextView tvLoadingData;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_police_control);

        layout = findViewById(R.id.drawer);
        menu_open = findViewById(R.id.openMenu);
        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // The menu icon opens the drawer from the start edge; onNavigationItemSelected closes it
        // again.
        menu_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.openDrawer(Gravity.START);
            }
        });

        // Lenient parsing is applied to the JSON responses. The Gson must exist before
        // getPoliceInfo is first called below.
        gson = new GsonBuilder().setLenient().create();

        tvLoadingData = findViewById(R.id.tv_data_loading);
        progressBar = findViewById(R.id.progress_bar);
        swipeToRefresh = findViewById(R.id.swipe_to_refresh);
        // A pull runs the same fetch; getPoliceInfo then leaves the progress bar hidden, because
        // the refresh spinner is already showing.
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPoliceInfo();
            }
        });

        //Have a notification subscribe button
        Switch swNotification = findViewById(R.id.sw_notification);
        // The saved state is set before the listener is attached, so this initial setChecked does
        // not save the value or send a tag.
        swNotification.setChecked(SharedPref.getSavedValue("POLICE_INFO", false));
        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Stores the value first and then updates the tag, the same pair that MyApp syncs
                // at each launch.
                SharedPref.saveValue("POLICE_INFO", isChecked);

                if (isChecked) {
                    OneSignal.sendTag("PoliceInfo", "On");
                } else {
                    OneSignal.deleteTag("PoliceInfo");
                }
            }
        });

        showAds();
        // Runs after all the views and gson used by getPoliceInfo have been assigned.
        getPoliceInfo();

        ScrollView scrollView = findViewById(R.id.scroll_view);
        // Returning true means the child can still scroll up, so the swipe scrolls the content. At
        // scrollY 0 this returns false, and pulling down starts a refresh.
        swipeToRefresh.setOnChildScrollUpCallback((parent, child) -> {
            return scrollView.getScrollY() != 0 && scrollView.canScrollVertically(-1);
        });

        TextView tvAdvert = findViewById(R.id.tv_advert);
        // The HTML string is rendered, and LinkMovementMethod makes its links tappable.
        tvAdvert.setText(HtmlCompat.fromHtml(getString(R.string.terms_advert), HtmlCompat.FROM_HTML_MODE_LEGACY));
        tvAdvert.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Resets the status views and clears the previous text, then builds a Retrofit client and
     * enqueues the request. Both callbacks hide the progress bar and stop the refresh spinner.
     * Only a response with a body replaces the "Server error" path.
     */
    private void getPoliceInfo() {

        tvLoadingData.setText("Chargement…");
        tvLoadingData.setVisibility(View.VISIBLE);

        // A swipe refresh already shows its own spinner, so the bar is shown only for loads
        // started another way.
        if (!swipeToRefresh.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        TextView tvPoliceInfo = findViewById(R.id.tv_police_control);
        // Cleared before the request, so a failed load shows no earlier text.
        tvPoliceInfo.setText("");

        // Retrofit requires a base URL ending in '/'; the request path is resolved against it.
        String BASE_URL = "https://traffic-api.example/fr/api/node/f66e0b99-28ef-4b63-a370-b41fbf15a322/";

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // The endpoint path and the PoliceInfo response type come from
        // HighwayInfoService.getPoliceInfo.
        HighwayInfoService highwayInfoService = retrofit.create(HighwayInfoService.class);
        Call<PoliceInfo> policeInfoCall = highwayInfoService.getPoliceInfo();
        policeInfoCall.enqueue(new Callback<PoliceInfo>() {
            @Override
            public void onResponse(Call<PoliceInfo> call, Response<PoliceInfo> response) {
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);

                PoliceInfo policeInfo = response.body();
                // Error responses carry no body
                if (policeInfo == null) {
                    tvLoadingData.setText("Server error");
                    return;
                }
                tvLoadingData.setVisibility(View.GONE);
                // Shows the value of the first entry in the body's und list, unchanged.
                String value = policeInfo.getBody().getUnd().get(0).getValue();
                tvPoliceInfo.setText(value);

                Log.d("TAG_HighwayNews", "onResponse Travel Time: " + value);
            }

            @Override
            public void onFailure(Call<PoliceInfo> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);
                tvLoadingData.setText("Server error");
            }
        });

    }

    /**
     * Loads a native ad into the middle frame, with a shimmer view and notice text. It then loads
     * a banner into banner_container.
     */
    private void showAds() {
        FrameLayout midNativeAdFrame = findViewById(R.id.native_mid_frame_layout);
        TextView tvNativeAdNotify = findViewById(R.id.tv_native_ad_notify);
        FrameLayout midAdContainer = findViewById(R.id.mid_native_ad_container);
        ShimmerFrameLayout midAdShimmerView = findViewById(R.id.mid_native_ad_shimmer_view);
        NativeAdManager.INSTANCE.showNativeAdmob(midNativeAdFrame, tvNativeAdNotify, midAdContainer, midAdShimmerView, this);


        FrameLayout bannerContainer = findViewById(R.id.banner_container);
        BannerAdManager.INSTANCE.showBannerAdmob(this, bannerContainer);
    }

    /**
     * Every item except open_timeline goes through showInterstitialAdWithClickCount, and its
     * target starts only in onDismissedOrFailed, after the ad closes or fails. open_timeline
     * starts Lyon at once, with no ad. The drawer closes immediately in both cases, before any
     * callback runs, and returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case R.id.open_A1:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(PoliceControlActivity.this, A1_Video.class));
                    }
                });
                break;
            case R.id.open_A6:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(PoliceControlActivity.this, A6_Video.class));
                    }
                });
                break;
            case R.id.open_A4:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(PoliceControlActivity.this, A4_Video.class));
                    }
                });
                break;
            case R.id.open_A13:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(PoliceControlActivity.this, A13_Video.class));
                    }
                });
                break;
            case R.id.open_A31:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(PoliceControlActivity.this, LuxToFrHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_A3:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(PoliceControlActivity.this, A3_Video.class));
                    }
                });
                break;
            case R.id.open_E411:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(PoliceControlActivity.this, BeToLuxHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_timeline:
                startActivity(new Intent(this, Lyon.class));
                break;
            case R.id.open_bypass_info:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(PoliceControlActivity.this, BypassDetailActivity.class));
                    }
                });
                break;
            case R.id.open_Main:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        Intent intent = new Intent(PoliceControlActivity.this, MainActivity.class);
                        // Only this item passes an extra: DRAWER_SELECTION with the value
                        // "Mozaïque".
                        intent.putExtra("DRAWER_SELECTION", "Mozaïque");
                        startActivity(intent);
                    }
                });
                break;
            case R.id.item_fuel_price:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(PoliceControlActivity.this, FuelPriceActivity.class));
                    }
                });
                break;
            case R.id.item_settings:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(PoliceControlActivity.this, SettingsActivity.class));
                    }
                });
                break;
        }

        layout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Track that the user flipped the page.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Police Controls");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PoliceControlActivity");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

}
