/*
 * Shows a live A13 highway video with ads, a travel time line and a list of highway news, with a
 * side drawer that opens other screens. onCreate wires the views and starts two Retrofit fetches:
 * one for the travel time, and one for the highway list, where each uuid in the answer triggers
 * its own news request that is appended to highwayNewsList and handed to NewsAdapter. The
 * ExoPlayer is created and released in the lifecycle callbacks, split by API level, and is rebuilt
 * through releasePlayer followed by initializePlayer after playback errors, on pull-to-refresh and
 * every ten minutes from a background thread. The notification switch stores its state in
 * SharedPref and sets or removes a OneSignal tag.
 */
package com.ixvoro.info_traffic;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvoro.info_traffic.adapter.NewsAdapter;
import com.ixvoro.info_traffic.adsformats.BannerAdManager;
import com.ixvoro.info_traffic.adsformats.InterstitialAdManager;
import com.ixvoro.info_traffic.interfaces.HighwayInfoService;
import com.ixvoro.info_traffic.interfaces.InterstitialAdCallback;
import com.ixvoro.info_traffic.model.Highway;
import com.ixvoro.info_traffic.model.HighwayNews;
import com.ixvoro.info_traffic.model.TravelTime;
import com.ixvoro.info_traffic.network.HighwayInfo;
import com.ixvoro.info_traffic.utility.SharedPref;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the drawer listener so that taps on drawer items arrive in onNavigationItemSelected.
 */
public class A13_Video extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Replaced rather than cleared on refresh, so the identity of this list works as a load
     * generation that the network callbacks compare against.
     */
    private List<HighwayNews> highwayNewsList = new ArrayList<>();
    private NewsAdapter adapter;
    private Gson gson;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeToRefresh;
    private TextView tvTravelTime;
    private Switch swNotification;

    private PlayerView playerView;
    /**
     * Null between releasePlayer and initializePlayer; the error handler, the reload thread and
     * onResume test for null to tell whether a player exists.
     */
    private SimpleExoPlayer player;
    /**
     * Created once in onCreate and handed to each new player, so it outlives every player and is
     * released only in onDestroy.
     */
    private ImaAdsLoader adsLoader;
    private DrawerLayout  layout;
    private ImageView menu_open;
    /**
     * Background loop that triggers the periodic stream reload; started in onResume and
     * interrupted in onStop or by the next onResume.
     */
    Thread reloadThread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a13__video);


        playerView = findViewById(R.id.player_view);
        // One ads loader serves every player built later by initializePlayer.
        adsLoader = new ImaAdsLoader(this, Uri.parse(""));
        layout = findViewById(R.id.drawer);
        menu_open = findViewById(R.id.openMenu);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        menu_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.openDrawer(Gravity.START);
            }
        });

        // The adapter is attached while still empty; populateAdapter fills it as each news answer
        // arrives.
        adapter = new NewsAdapter();
        RecyclerView recyclerView = findViewById(R.id.rv_news);
        recyclerView.setAdapter(this.adapter);
        // Lenient Gson shared by the per-request Retrofit instances built in getNews and
        // getTravelTime.
        gson = new GsonBuilder().setLenient().create();
        progressBar = findViewById(R.id.progress_bar);
        swipeToRefresh = findViewById(R.id.swipe_to_refresh);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is emptied before the refetch, so the news requests below refill it
                // rather than duplicating items.
                // Answers still pending for the old list see it replaced and are dropped.
                highwayNewsList = new ArrayList<>();
                // Passing the new empty list clears the shown items at once, before any new answer
                // arrives.
                adapter.populateAdapter(highwayNewsList);
                releasePlayer();
                initializePlayer();
                getTravelTime();
                getHighwayNews();
            }
        });
        tvTravelTime = findViewById(R.id.tv_travel_time);

        final ScrollView mainScrollView = findViewById(R.id.scroll_view);
        // Returning true tells the refresh layout that the content can still scroll up, so a pull
        // starts a refresh only when the scroll view sits at its top (scrollY 0).
        swipeToRefresh.setOnChildScrollUpCallback((parent, child) -> mainScrollView.getScrollY() != 0 && mainScrollView.canScrollVertically(-1));

        // The first load runs here; later loads come only from pull-to-refresh.
        getTravelTime();
        getHighwayNews();

        FrameLayout frameLayout = findViewById(R.id.banner_container);
        // Loads a banner ad into the frame container.
        BannerAdManager.INSTANCE.showBannerAdmob(A13_Video.this, frameLayout);

        // Defaults to off when no value was saved under this key.
        boolean switchValue = SharedPref.getSavedValue("A_13", false);
        swNotification = findViewById(R.id.sw_notification);
        swNotification.setChecked(switchValue);
        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The stored value is what sets the switch on the next onCreate.
                SharedPref.saveValue("A_13", isChecked);
                if (isChecked){
                    OneSignal.sendTag("Highway13","A13");
                }else {
                    OneSignal.deleteTag("Highway13");
                }
            }
        });
    }

    /**
     * Fetches the highway list and starts one getNews call per highway uuid; captures the current
     * list so that a refresh made while the request is pending makes the answer be ignored.
     */
    private void getHighwayNews(){
        final List<HighwayNews> loadList = highwayNewsList;
        progressBar.setVisibility(View.VISIBLE);

        // The highway list comes from the shared HighwayInfo Retrofit instance, filtered by this
        // fixed highway name.
        HighwayInfo.getHighwayInfo().create(HighwayInfoService.class).getHighwayList("A13 (Luxembourg)").enqueue(new Callback<List<Highway>>() {
            @Override
            public void onResponse(Call<List<Highway>> call, Response<List<Highway>> response) {
                // The spinner and refresh indicator stop once the list answer arrives, while the
                // per-uuid news requests may still be pending.
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);

                // Example: a refresh while this request is pending replaces highwayNewsList, so
                // loadList no longer equals it and no news requests start for the old load.
                if(response.body() != null && loadList == highwayNewsList){
                    for(int i=0; i<response.body().size(); i++){
                        String uuid = response.body().get(i).getUuid();
                        Log.d("TAG_Highway", "onResponse: "+uuid+"\n");
                        getNews(uuid);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Highway>> call, Throwable t) {
                Log.d("TAG_Highway", "onFailure: "+t.getMessage());
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);
            }
        });

    }


    /**
     * Loads one news node by uuid and appends it to the current list if it still belongs to the
     * same load.
     */
    private void getNews(String uuid){
        final List<HighwayNews> loadList = highwayNewsList;
        // The uuid is part of the base URL, so a new Retrofit instance is built for each call.
        String BASE_URL = "https://www.roadview-live.example/api/node/"+uuid+"/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        HighwayInfoService service = retrofit.create(HighwayInfoService.class);
        service.getHighwayNews().enqueue(new Callback<HighwayNews>() {
            @Override
            public void onResponse(Call<HighwayNews> call, Response<HighwayNews> response) {
                // Three guards: a stale load, a missing body, or a body with no und entries; the
                // last matters because the log line below reads entry 0.
                if (loadList != highwayNewsList || response.body() == null || response.body().getBody().getUnd().isEmpty()) {
                    return;
                }
                // Items are added in the order the answers arrive, which can differ from the order
                // of the highway list.
                highwayNewsList.add(response.body());
                Log.d("TAG_HighwayNews", "onResponse: "+response.body().getBody().getUnd().get(0).getValue()+"\n");

                // The whole list is passed again after each addition, so the adapter always shows
                // every item received so far.
                adapter.populateAdapter(highwayNewsList);
            }

            @Override
            public void onFailure(Call<HighwayNews> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: "+t.getMessage());
            }
        });
    }

    private void getTravelTime(){
        // Clears the old value so a stale travel time is not shown while the new request runs.
        tvTravelTime.setText("");
        String BASE_URL = "https://www.roadview-live.example/fr/api/node/7ad0f5e3-6bf1-4f34-afb0-2bda4156ecf1/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        HighwayInfoService service = retrofit.create(HighwayInfoService.class);
        service.getTravelTime().enqueue(new Callback<TravelTime>() {
            @Override
            public void onResponse(Call<TravelTime> call, Response<TravelTime> response) {
                if (response.body() == null) {
                    return;
                }
                // Only the first und entry of the body is shown as the travel time.
                String travelTime = response.body().getBody().getUnd().get(0).getValue();
                tvTravelTime.setText(travelTime);
                Log.d("TAG_HighwayNews", "onResponse Travel Time: "+travelTime);
            }

            @Override
            public void onFailure(Call<TravelTime> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: "+t.getMessage());
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Every item except open_timeline goes through the click-counted interstitial first and
        // starts its screen in the callback, whether the ad was dismissed or failed.
        switch (item.getItemId()){

            case R.id.open_A7:

                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, A7_Video.class));
                    }
                });
                break;

            case R.id.open_A6:

                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, A6_Video.class));
                    }
                });
                break;
            case R.id.open_A4:

                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, A4_Video.class));
                    }
                });
                break;
            case R.id.open_A1:
                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, A1_Video.class));
                    }
                });

                break;


            case R.id.open_A3:

                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, A3_Video.class));
                    }
                });
                break;




            case R.id.open_E411:
                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, BeToLuxHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_Main:
                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        Intent intent = new Intent(A13_Video.this, MainActivity.class);
                        // Carries a string extra under the key DRAWER_SELECTION to MainActivity.
                        intent.putExtra("DRAWER_SELECTION", "Mozaïque");
                        startActivity(intent);
                    }
                });

                break;
            case R.id.open_A31:


                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, LuxToFrHighwayActivity.class));
                    }
                });
                break;



            case R.id.item_police_control:


                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, PoliceControlActivity.class));
                    }
                });
                break;

            case R.id.item_fuel_price:


                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, FuelPriceActivity.class));
                    }
                });
                break;

            case R.id.item_settings:


                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, SettingsActivity.class));
                    }
                });

                break;


            case R.id.open_timeline:
                // This item starts its screen directly, without the interstitial step.
                startActivity(new Intent(A13_Video.this, Lyon.class));
                break;


            case R.id.open_bypass_info:


                InterstitialAdManager.showInterstitialAdWithClickCount(A13_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A13_Video.this, BypassDetailActivity.class));
                    }
                });
                break;
        }

        // The drawer closes right away, before any ad callback has started the next screen;
        // returning true marks the item as handled.
        layout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Expects a live player; detaching the ads loader and the view first keeps neither pointing at
     * the released instance, and the null assignment is what the null checks elsewhere rely on.
     */
    private void releasePlayer(){
        adsLoader.setPlayer(null);
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    /**
     * Builds a fresh player each call and stores it in the field, replacing any reference that
     * releasePlayer did not clear first.
     */
    private void initializePlayer(){
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);

        // The shared ads loader is bound to the new player before the ads source is built on top
        // of it.
        adsLoader.setPlayer(player);

        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "TrafficPlayer"));

        // The live stream is read as a progressive file through the data source factory above.
        ProgressiveMediaSource progressiveMediaSource = new ProgressiveMediaSource.Factory(
                dataSourceFactory).createMediaSource(
                Uri.parse("https://www.roadview-live.example/videos/livestream_A13.mp4"));

        // Wrapping the stream in an AdsMediaSource lets the ads loader insert ads, drawn over
        // playerView.
        AdsMediaSource mediaSource =
                new AdsMediaSource(progressiveMediaSource, dataSourceFactory, adsLoader, playerView);

        // Prepare the player with the source.
        player.prepare(mediaSource);
        // Playback starts as soon as the player is ready, with no user action.
        player.setPlayWhenReady(true);

        // Restart the player when playback fails
        player.addListener(new Player.EventListener() {
            // Left empty; only onPlayerError is used.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            }
            // Each playback error rebuilds the player and starts the stream again from scratch.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The rebuild waits five seconds, so a stream that keeps failing is not retried in a
                // tight loop. It is skipped once the screen has stopped and released the player.
                playerView.postDelayed(() -> {
                    // The listener belongs to the player that failed, but the check reads the
                    // field, so after a stop this step does nothing.
                    if (player != null) {
                        releasePlayer();
                        initializePlayer();
                    }
                }, 5000);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 23 and below the player lives from onResume to onPause; above it, onStart builds
        // it, so here it is normally non-null and skipped.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
        // A resume without a stop in between would leave the earlier thread running.
        if (reloadThread != null) {
            reloadThread.interrupt();
        }
        // Reload the live stream every ten minutes
        reloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // 600000 ms is 10 × 60 × 1000, so the stream is rebuilt every ten minutes
                        // while the screen is resumed.
                        Thread.sleep(600000);
                        // The rebuild is posted to the main thread, on which the player and views
                        // were created and are used.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted just before onStop, it finds the player already released.
                                if (player != null) {
                                    releasePlayer();
                                    initializePlayer();
                                }
                            }
                        });

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag, then return ends the loop, so the thread
                        // finishes after an interrupt.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
        reloadThread.start();

        // Logs a screen view analytics event on every resume, not only the first.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "A13 Highway");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "A13_Video");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the ten-minute reload loop started in onResume.
        reloadThread.interrupt();
        // Above API 23 the player is released here and rebuilt in onStart; at or below it, onPause
        // does the release.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            // Pairs with the release in onStop for API levels above 23.
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the creation in onResume for API 23 and below.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ads loader outlives each player, so it is released only when the activity is
        // destroyed.
        adsLoader.release();
    }

}
