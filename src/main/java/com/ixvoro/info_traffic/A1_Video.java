/*
 * Shows one highway screen with a live video stream, a list of news items, a travel-time line and
 * a drawer that leads to other screens. Playback lives in one player field that releasePlayer and
 * initializePlayer swap out. Lifecycle callbacks, pull-to-refresh, the playback-error handler and
 * a ten-minute background thread all rebuild the player through that pair on the UI thread. News
 * loads in two steps: getHighwayNews fetches a list of ids, then getNews fetches each item and
 * appends it to the shared highwayNewsList, but only while that list is still the current one. A
 * notification switch saves its state and adds or removes a push tag, and most drawer items open
 * their screen only after an interstitial ad.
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
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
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

public class A1_Video extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout layout;
    private ImageView menu_open;
    /**
     * Null while the screen holds no player; the delayed retry and the ten-minute restart check
     * this before they rebuild.
     */
    private SimpleExoPlayer player;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeToRefresh;
    private ImaAdsLoader adsLoader;
    private PlayerView playerView;
    private Switch swNotification;
    /**
     * The current news list. onRefresh replaces it with a new object, and each pending request
     * compares the reference it captured with this field to tell whether it belongs to an older
     * load.
     */
    private List<HighwayNews> highwayNewsList = new ArrayList<>();
    private NewsAdapter adapter;
    /**
     * A lenient Gson shared by the converters that getNews and getTravelTime build for each
     * request.
     */
    private Gson gson;
    private TextView tvTravelTime;
    /**
     * Started in onResume and interrupted in onStop, so at most one restart timer should be alive
     * while the screen is visible.
     */
    private Thread refreshThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a1__video);
        layout = findViewById(R.id.drawer);
        menu_open = findViewById(R.id.openMenu);
        swNotification = findViewById(R.id.sw_notification);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        menu_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.openDrawer(GravityCompat.START);
            }
        });

        playerView = findViewById(R.id.player_view);
        // One ads loader serves the whole life of the screen. Each new player is attached to it in
        // initializePlayer, and it is released only in onDestroy.
        adsLoader = new ImaAdsLoader(this, Uri.parse(""));
        tvTravelTime = findViewById(R.id.tv_travel_time);

        adapter = new NewsAdapter();
        RecyclerView rvNews = findViewById(R.id.rv_news);
        rvNews.setAdapter(adapter);

        // Lenient mode lets Gson accept JSON that a strict reader would reject.
        gson = new GsonBuilder()
                .setLenient()
                .create();

        progressBar = findViewById(R.id.progress_bar);
        swipeToRefresh = findViewById(R.id.swipe_to_refresh);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first keeps stale items from showing while the news is fetched again;
                // items come back one response at a time.
                // Answers still pending for the old list see it replaced and are dropped.
                highwayNewsList = new ArrayList<>();
                adapter.populateAdapter(highwayNewsList);
                releasePlayer();
                initializePlayer();
                getHighwayNews();
                getTravelTime();
            }
        });

        // Only let the refresh gesture start when the scroll view is at its top
        ScrollView view = findViewById(R.id.scroll_view);
        // Returning true tells the layout that the child can still scroll up, so the gesture
        // scrolls instead of refreshing. At scrollY 0 the callback returns false and the pull
        // starts a refresh.
        swipeToRefresh.setOnChildScrollUpCallback((parent, child) -> {
            if (view.getScrollY() != 0){
                return view.canScrollVertically(-1);
            }
            else return false;
        });

        // Both data sets load once here. The player is started by onStart or onResume, not by
        // onCreate.
        getTravelTime();
        getHighwayNews();

        FrameLayout adContainerView = findViewById(R.id.banner_container);
        BannerAdManager.INSTANCE.showBannerAdmob(this, adContainerView);

        // The switch state is stored under "A_1". The default of false leaves it off on a first
        // run.
        boolean value = SharedPref.getSavedValue("A_1", false);
        swNotification.setChecked(value);

        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPref.saveValue("A_1", b);

                // Checking the switch adds the tag "Highway1" with the value "A1" through
                // OneSignal, and unchecking removes that tag.
                if (b){
                    OneSignal.sendTag("Highway1", "A1");
                }
                else{
                    OneSignal.deleteTag("Highway1");
                }
            }
        });
    }

    /**
     * Requires a built player, because player.release() is called without a null check. The ads
     * loader and the view are detached first so neither keeps a released player. Callers such as
     * the retry and restart paths check for null before they call this.
     */
    private void releasePlayer() {
        adsLoader.setPlayer(null);
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    /**
     * Overwrites the player field without releasing the old one. The refresh, retry and restart
     * paths call releasePlayer first for that reason.
     */
    private void initializePlayer() {
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        adsLoader.setPlayer(player);

        // The data source factory is built from this context and a user agent string made from the
        // app and a fixed name. The progressive source reads the single video file through it.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Adcore"));
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse("https://www.webcam-autoroute.eu/videos/livestream_A1.mp4"));

        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Any playback error tears the player down and builds a fresh one, so the stream
                // keeps retrying.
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
        // On API 23 and below the player lives between onResume and onPause. On newer versions
        // onStart has already built it, so here it is built only if it is missing.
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
        // Restart the live stream every ten minutes
        refreshThread = new Thread(new Runnable() {
            @Override public void run() {
                // Loops until an interrupt arrives. Each pass waits 600000 ms, which is 600
                // seconds, before it asks for a restart.
                while (true) {
                    try {
                        Thread.sleep(600000);
                        // The player was built on the main thread and must be used there, so the
                        // restart is posted to the UI thread rather than run on this thread.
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
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
        refreshThread.start();

        // Logs a screen-view event to Firebase Analytics on every resume, not only the first one.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "A1 Highway");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, A1_Video.class.getSimpleName());
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer thread ends at every stop, whatever the API level. Above API 23 the player is
        // also released here, which pairs with onStart.
        refreshThread.interrupt();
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
        // Above API 23 the player's life runs from onStart to onStop. This lets the video keep
        // playing while the activity is visible but paused, for example in multi-window mode.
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
        // On API 23 and below the release pairs with the build in onResume.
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
        // The ads loader outlives every player, so it is released only when the activity is
        // destroyed.
        adsLoader.release();
    }

    /**
     * Shows the progress bar, requests the list of items for "A1 (Luxembourg)" and starts one
     * getNews call for each returned item. The progress bar and the refresh spinner are hidden as
     * soon as this list call returns or fails, not when the items arrive.
     */
    private void getHighwayNews() {
        // Captures the list that is current when the call starts. The response is compared with it
        // by reference to spot a refresh that happened in the meantime.
        final List<HighwayNews> loadList = highwayNewsList;
        progressBar.setVisibility(View.VISIBLE);

        HighwayInfoService service = HighwayInfo.getHighwayInfo().create(HighwayInfoService.class);
        service.getHighwayList("A1 (Luxembourg)").enqueue(new Callback<List<Highway>>() {
            @Override
            public void onResponse(Call<List<Highway>> call, Response<List<Highway>> response) {
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);
                // A null body or a list that was replaced in the meantime starts no item requests.
                if (response.body() != null && loadList == highwayNewsList){
                    for (int i = 0; i < response.body().size(); i++) {
                        String uuid = response.body().get(i).getUuid();
                        Log.d("TAG_Highway", "onResponse: " + uuid +"\n");

                        // Each uuid gets its own asynchronous request. Items are appended in the
                        // order their responses arrive, which need not match the order of the ids.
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
     * Builds a separate Retrofit instance whose base URL contains the uuid, so the service call
     * needs no path argument. The trailing slash is needed because Retrofit requires base URLs to
     * end in one.
     */
    private void getNews(String uuid){
        final List<HighwayNews> loadList = highwayNewsList;
        String url = "https://www.webcam-autoroute.eu/api/node/" + uuid  + "/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        retrofit.create(HighwayInfoService.class).getHighwayNews().enqueue(new Callback<HighwayNews>() {
            @Override
            public void onResponse(Call<HighwayNews> call, Response<HighwayNews> response) {
                // Drops the answer when a refresh replaced the list, when the body is null or when
                // the body has no "und" entries. This check keeps the get(0) in the log line below
                // from running on an empty list.
                if (loadList != highwayNewsList || response.body() == null || response.body().getBody().getUnd().isEmpty()) {
                    return;
                }
                highwayNewsList.add(response.body());
                Log.d("TAG_HighwayNews", "onResponse: " + response.body().getBody().getUnd().get(0).getValue() + "\n");

                // The whole list is passed to the adapter again after every item. With three ids,
                // for example, the adapter is filled three times and holds one, two and then three
                // items.
                adapter.populateAdapter(highwayNewsList);
            }

            @Override
            public void onFailure(Call<HighwayNews> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
            }
        });
    }

    private void getTravelTime(){
        // Clears the old value first, so a failed request leaves the text empty rather than
        // showing stale data.
        tvTravelTime.setText("");

        new Retrofit.Builder()
                    .baseUrl("https://www.webcam-autoroute.eu/fr/api/node/0f771cc3-8523-4f37-9f2f-cfda400bd55e/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build().create(HighwayInfoService.class).getTravelTime()
                    .enqueue(new Callback<TravelTime>() {
            @Override
            public void onResponse(Call<TravelTime> call, Response<TravelTime> response) {
                if (response.body() == null) {
                    return;
                }
                // Only the first "und" entry of the body is shown.
                String travelTime = response.body().getBody().getUnd().get(0).getValue();
                tvTravelTime.setText(travelTime);
                Log.d("TAG_HighwayNews", "onResponse Travel Time: " + travelTime);
            }

            @Override
            public void onFailure(Call<TravelTime> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Every item except open_timeline goes through the interstitial helper. That screen is
        // started only in onDismissedOrFailed, so it opens whether the ad was shown or not.
        switch (item.getItemId()) {
            case R.id.item_fuel_price:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, FuelPriceActivity.class));
                    }
                });

                break;
            case R.id.item_settings:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, SettingsActivity.class));
                    }
                });

                break;
            case R.id.open_Main:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        Intent mainIntent = new Intent(A1_Video.this, MainActivity.class);
                        // The main screen gets a "DRAWER_SELECTION" extra with the value
                        // "Mozaïque".
                        mainIntent.putExtra("DRAWER_SELECTION", "Mozaïque");
                        startActivity(mainIntent);
                    }
                });

                break;
            case R.id.open_A3:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, A3_Video.class));
                    }
                });

                break;
            case R.id.open_A7:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, A7_Video.class));
                    }
                });

                break;
            case R.id.open_A13:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, A13_Video.class));
                    }
                });

                break;
            case R.id.open_E411:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, BeToLuxHighwayActivity.class));
                    }
                });

                break;
            case R.id.open_bypass_info:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, BypassDetailActivity.class));
                    }
                });

                break;
            case R.id.item_police_control:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, PoliceControlActivity.class));
                    }
                });

                break;
            case R.id.open_A4:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, A4_Video.class));
                    }
                });

                break;
            case R.id.open_A6:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, A6_Video.class));
                    }
                });

                break;
            case R.id.open_A31:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A1_Video.this, LuxToFrHighwayActivity.class));
                    }
                });

                break;
            case R.id.open_timeline:
                // The timeline screen opens right away, with no interstitial.
                startActivity(new Intent(A1_Video.this, Lyon.class));
                break;
        }

        // The drawer closes right after the item is chosen, before any ad is dismissed. Returning
        // true marks the item as handled.
        layout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if(layout.isDrawerOpen(GravityCompat.START)) {
            layout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
