/*
 * Plays a live highway video with ads on one screen, and shows two travel-time values and a list
 * of news items fetched over HTTP below it. onCreate wires the views and starts the first fetches.
 * News comes in two stages: one request returns the highway nodes, then one request per node
 * appends an item to highwayNewsList and pushes the list to the adapter. The identity of
 * highwayNewsList acts as a generation token: each request captures the list it started with and
 * drops its answer once a refresh has replaced it. The player is built and released in lifecycle
 * pairs that depend on the API level, and it is rebuilt every ten minutes and five seconds after
 * any playback error.
 */
package com.ixvoro.info_traffic;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.button.MaterialButton;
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
 * Also serves as the navigation drawer's item listener, so every drawer selection arrives in
 * onNavigationItemSelected.
 */
public class A3_Video extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Outlives individual players; each new player from initializePlayer is attached to it and
     * detached again in releasePlayer.
     */
    private PlayerView playerView;
    /**
     * Null from releasePlayer until the next initializePlayer; the delayed error rebuild and the
     * periodic rebuild use that null to detect a stopped screen.
     */
    private SimpleExoPlayer player;
    /**
     * Replaced on every onResume and interrupted in onStop, so at most one periodic rebuild loop
     * is meant to run while the screen is visible.
     */
    private Thread refreshThread;
    /**
     * Created once per activity and shared by every player instance; only onDestroy releases it.
     */
    private ImaAdsLoader adsLoader;
    private DrawerLayout layout;
    private ImageView menu_open;
    private NewsAdapter adapter;
    /**
     * Replaced rather than cleared on refresh, because callbacks compare against this reference to
     * tell current answers from stale ones.
     */
    private List<HighwayNews> highwayNewsList = new ArrayList<>();
    /**
     * One lenient instance, shared by the converter of every Retrofit object built in getNews and
     * both getTravelTime methods.
     */
    private Gson gson;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeToRefresh;
    private TextView tvTravelTime;
    private Switch swNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a3__video);

        playerView = findViewById(R.id.player_view);
        adsLoader = new ImaAdsLoader(A3_Video.this, Uri.parse(""));

        layout = findViewById(R.id.drawer);
        menu_open = findViewById(R.id.openMenu);

        MaterialButton btnA31 = findViewById(R.id.btn_a31);
        // This button opens the screen directly, while the drawer entry for the same screen goes
        // through the interstitial ad manager first.
        btnA31.setOnClickListener(v -> {
            startActivity(new Intent(this, LuxToFrHighwayActivity.class));
        });

        NavigationView navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        menu_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.openDrawer(GravityCompat.START);
            }
        });

        // Starts empty; getNews fills it one node at a time.
        adapter = new NewsAdapter();
        RecyclerView rvNewsList = findViewById(R.id.rv_news);
        rvNewsList.setAdapter(adapter);

        // Lenient parsing lets Gson accept loosely formed JSON that strict mode would reject with
        // an exception.
        gson = new GsonBuilder().setLenient().create();

        progressBar = findViewById(R.id.progress_bar);
        swipeToRefresh = findViewById(R.id.swipe_to_refresh);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getNews only appends, so the old items are cleared first. Without this each
                // refresh would show every item twice.
                // Answers still pending for the old list see it replaced and are dropped.
                highwayNewsList = new ArrayList<>();
                adapter.populateAdapter(highwayNewsList);
                // releasePlayer dereferences player, so this relies on onStart or onResume having
                // built one, which holds whenever the user can swipe.
                releasePlayer();
                initializePlayer();
                getTravelTime();
                getHighwayNews();
            }
        });

        tvTravelTime = findViewById(R.id.tv_travel_time);
        final ScrollView scrollView =  findViewById(R.id.scroll_view);
        // For example, with scrollY 0 the callback returns false and the pull starts a refresh;
        // with scrollY 120 canScrollVertically(-1) is true, so the gesture scrolls the content
        // instead.
        swipeToRefresh.setOnChildScrollUpCallback((parent, child) -> {
            // Let the swipe refresh start only when the scroll view is at its top
            if (scrollView.getScrollY() != 0)
                return scrollView.canScrollVertically(-1);
            return false;
        });

        // The travel-time and news requests run in parallel and share no state apart from gson.
        getTravelTime();
        getHighwayNews();

        // getting Banner from the Admob Manager Class
        FrameLayout adContainerView = findViewById(R.id.banner_container);
        BannerAdManager.INSTANCE.showBannerAdmob(this, adContainerView);

        // The toggle's state persists under "A_3" and defaults to off on first launch.
        boolean saveValue = SharedPref.getSavedValue("A_3", false);
        swNotification = findViewById(R.id.sw_notification);
        swNotification.setChecked(saveValue);
        // The listener is attached after setChecked, so restoring the saved state does not fire it
        // and resend the tag.
        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SharedPref.saveValue("A_3", checked);
                if (checked) {
                    // Checked adds the tag key with its value; unchecked removes the key entirely,
                    // not just the value.
                    OneSignal.sendTag("Highway3", "A3");
                } else {
                    OneSignal.deleteTag("Highway3");
                }
            }
        });
    }

    /**
     * Fetches the list of highway nodes for the A3 highway from the Highway Info service.
     * Once the list is retrieved, this method calls {@link #getNews(String)} for each highway to fetch their respective news.
     * It manages UI feedback by showing a progress bar during data fetching and handles the swipe-to-refresh functionality.
     */
    private void getHighwayNews() {
        // The list reference current at call time; a refresh that happens before the answer
        // arrives makes the comparison in onResponse fail.
        final List<HighwayNews> loadList = highwayNewsList;
        // Hidden again by either callback below, and also by any failed per-node request in
        // getNews.
        progressBar.setVisibility(View.VISIBLE);
        HighwayInfoService service = HighwayInfo.getHighwayInfo().create(HighwayInfoService.class);
        Call<List<Highway>> call = service.getHighwayList("A3 (Luxembourg)");
        call.enqueue(new Callback<List<Highway>>() {
            @Override
            public void onResponse(Call<List<Highway>> call, Response<List<Highway>> response) {
                // Both indicators are cleared before the body and token checks, so an empty, error
                // or stale answer still ends the refresh animation.
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);

                if (response.body() != null && loadList == highwayNewsList) {
                    // One request per node, e.g. three nodes start three getNews calls and up to
                    // three adapter updates. Items land in the order the answers arrive, not the
                    // order of the node list.
                    for (int index = 0; index < response.body().size(); index++) {
                        String uuid = response.body().get(index).getUuid();
                        Log.d("TAG_Highway", "onResponse: " + uuid + "\n");
                        getNews(uuid);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Highway>> call, Throwable t) {
                Log.d("TAG_Highway", "onFailure: " + t.getMessage());
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Fetches detailed news for a specific node identified by its UUID.
     * This method constructs a Retrofit service call to retrieve news data and updates the UI with the fetched data.
     * The news is added to a list, which is then submitted to an adapter for display.
     *
     * @param nodeUuId The UUID of the node for which news is being fetched.
     */
    private void getNews(String nodeUuId) {
        // Same generation token as in getHighwayNews; since getHighwayNews only calls this after
        // its own token check passes, both capture the same list.
        final List<HighwayNews> loadList = highwayNewsList;
        // The node id is part of the base URL, so a new Retrofit instance is built for every node
        // instead of reusing a shared one.
        String BASE_URL = "https://www.webcam-autoroute.eu/api/node/" + nodeUuId + "/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        HighwayInfoService service = retrofit.create(HighwayInfoService.class);
        Call<HighwayNews> call = service.getHighwayNews();
        call.enqueue(new Callback<HighwayNews>() {
            @Override
            public void onResponse(Call<HighwayNews> call, Response<HighwayNews> response) {
                // An error answer, or a node with no value, adds nothing. The item is added before
                // its entry is read for the log.
                if (loadList != highwayNewsList || response.body() == null || response.body().getBody().getUnd().isEmpty()) {
                    return;
                }
                // The shared list grows by one per answer, and the whole list is handed to the
                // adapter again each time.
                highwayNewsList.add(response.body());
                HighwayNews.Body.Und news = response.body().getBody().getUnd().get(0);
                Log.d("TAG_HighwayNews", "onResponse: " + news.getValue() + "\n");
                adapter.populateAdapter(highwayNewsList);
            }

            @Override
            public void onFailure(Call<HighwayNews> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
                // A failed node hides the progress bar but leaves the list and the refresh
                // indicator unchanged.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Retrieves the first travel time value and then fetches the second one.
     * This method first clears the existing text in the travel time TextView, prepares a Retrofit call to get the first travel time,
     * and upon successful response, invokes {@link #getTravelTime(String)} to fetch the second value and display both.
     */
    private void getTravelTime() {
        // Cleared first so a value from an earlier load is not shown during a reload; the view
        // stays empty if either of the two chained requests fails.
        tvTravelTime.setText("");
        String BASE_URL = "https://www.webcam-autoroute.eu/fr/api/node/cc7b8499-1ab7-4215-a522-4b131cdfb53e/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        HighwayInfoService service = retrofit.create(HighwayInfoService.class);
        Call<TravelTime> call = service.getTravelTime();
        call.enqueue(new Callback<TravelTime>() {
            @Override
            public void onResponse(Call<TravelTime> call, Response<TravelTime> response) {
                if (response.body() == null) {
                    return;
                }
                // Only the first entry is used. The second request starts only after this one
                // succeeds, so the two values are shown together in a single setText.
                TravelTime.Body.Und time = response.body().getBody().getUnd().get(0);
                String tt = time.getValue();
                getTravelTime(tt);
                Log.d("TAG_HighwayNews", "onResponse Travel Time: " + tt);
            }

            @Override
            public void onFailure(Call<TravelTime> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
            }
        });
    }

    /**
     * Fetches the second travel time value and displays it.
     * The fetched travel time is combined with the provided travel time string and displayed in the UI.
     *
     * @param travelTime The first travel time value as a string.
     */
    private void getTravelTime(String travelTime) {
        // Same request shape as the first travel-time call, pointed at a different node.
        String BASE_URL = "https://www.webcam-autoroute.eu/fr/api/node/536852af-9732-4e2a-bca4-3c6e10973579/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        HighwayInfoService service = retrofit.create(HighwayInfoService.class);
        Call<TravelTime> call = service.getTravelTime();
        call.enqueue(new Callback<TravelTime>() {
            @Override
            public void onResponse(Call<TravelTime> call, Response<TravelTime> response) {
                if (response.body() == null) {
                    return;
                }
                TravelTime.Body.Und time = response.body().getBody().getUnd().get(0);
                String tt = time.getValue();
                // For example, a first value A and a second value B display as A, one blank line,
                // then B.
                tvTravelTime.setText(travelTime + "\n\n" + tt);
                Log.d("TAG_HighwayNews", "onResponse Travel Time: " + tt);
            }

            @Override
            public void onFailure(Call<TravelTime> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
            }
        });
    }

    /**
     * Every entry except open_timeline goes through showInterstitialAdWithClickCount, and the
     * target screen starts in onDismissedOrFailed, so navigation happens whether the ad is shown,
     * dismissed or fails.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Handle navigation view item clicks here.
        switch (menuItem.getItemId()) {
            case R.id.open_A1:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, A1_Video.class));
                    }
                });
                break;
            case R.id.open_A4:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, A4_Video.class));
                    }
                });
                break;
            case R.id.open_A6:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, A6_Video.class));
                    }
                });
                break;
            case R.id.open_A7:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, A7_Video.class));
                    }
                });
                break;
            case R.id.open_A13:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, A13_Video.class));
                    }
                });
                break;
            case R.id.open_E411:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, BeToLuxHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_A31:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, LuxToFrHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_Main:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        Intent intent = new Intent(A3_Video.this,MainActivity.class);
                        // The only destination that receives an extra: a DRAWER_SELECTION string
                        // for MainActivity.
                        intent.putExtra("DRAWER_SELECTION","Mozaïque");
                        startActivity(intent);
                    }
                });
                break;
            case R.id.item_fuel_price:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, FuelPriceActivity.class));
                    }
                });
                break;
            case R.id.item_police_control:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, PoliceControlActivity.class));
                    }
                });
                break;
            case R.id.item_settings:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, SettingsActivity.class));
                    }
                });
                break;
            case R.id.open_bypass_info:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A3_Video.this, BypassDetailActivity.class));
                    }
                });
                break;
            case R.id.open_timeline:
                // Opens at once, with no interstitial step.
                startActivity(new Intent(A3_Video.this, Lyon.class));
                break;
        }

        //close navigation drawer
        layout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Precondition: player must be non-null or the release call throws. Detaching from the ads
     * loader and the view before release means neither one holds a released player.
     */
    private void releasePlayer() {
        adsLoader.setPlayer(null);
        playerView.setPlayer(null);
        player.release();
        // Nulling the field is what lets the delayed and periodic rebuilds skip a player that is
        // already gone.
        player = null;
    }

    /**
     * Builds a new player on every call, so callers release any earlier one first, as onRefresh
     * and both rebuild paths do.
     */
    private void initializePlayer() {
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // The buffering spinner appears only while playback is meant to run, not while paused.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        adsLoader.setPlayer(player);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Adcore"));
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse("https://www.webcam-autoroute.eu/videos/livestream_A3.mp4"));
        // Wraps the progressive stream so the shared ads loader can insert ads, with playerView
        // supplying the view the ads are drawn in.
        AdsMediaSource adsMediaSource = new AdsMediaSource(mediaSource, dataSourceFactory, adsLoader, playerView);
        player.prepare(adsMediaSource);
        // Playback starts automatically as soon as enough of the stream is buffered.
        player.setPlayWhenReady(true);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The player is thrown away and built again rather than re-prepared, which also
                // attaches a fresh listener to the new instance.
                // The rebuild waits five seconds, so a stream that keeps failing is not retried in a
                // tight loop. It is skipped once the screen has stopped and released the player.
                playerView.postDelayed(() -> {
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
        // On API 23 and below the player lives from onResume to onPause; on newer versions onStart
        // has already built it, so this branch does nothing there.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
        // A resume without a stop in between would leave the earlier thread running.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
        // Restart the player every ten minutes
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass sleeps 600000 ms (ten minutes). An interrupt during the sleep throws
                // and ends the loop; an interrupt between sleeps leaves the flag set, so the next
                // sleep throws at once.
                while (true) {
                    try {
                        Thread.sleep(600000);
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
                        // Restores the interrupt flag cleared by the exception before the thread
                        // exits.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
        refreshThread.start();

        // Logs a screen view on every resume, including returns from other screens.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "A3 Highway");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "A3_Video");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // refreshThread is always set here, because onResume runs before any onStop.
        refreshThread.interrupt();
        // On API 24 and above the player is released here, paired with its creation in onStart.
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
        // Builds the player on newer API levels, so it exists before onResume runs.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player on API 23 and below, paired with its creation in onResume.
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
        // Released once, after the last player was released and detached in onStop or onPause.
        adsLoader.release();
    }
}
