/*
 * Plays a live highway video stream with ads inside it, and shows a news list, a travel-time text,
 * a notification switch and a navigation drawer around it. News loads in two stages: one request
 * lists the highway's items, then each item's uuid starts its own request, and answers are
 * appended as they arrive. The list object's identity serves as a generation marker, so a refresh
 * can orphan answers still in flight. The player is rebuilt by the lifecycle methods, by refresh,
 * by a ten-minute background thread and after playback errors, and all of them use the nullable
 * player field to tell whether one is live.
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
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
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
 * Being the drawer's item listener, the activity routes every drawer tap through
 * onNavigationItemSelected.
 */
public class A6_Video extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Built once in onCreate and kept for the activity's whole life, so each rebuilt player is
     * bound to the same loader; it is released only in onDestroy.
     */
    private ImaAdsLoader adsLoader;
    private PlayerView playerView;
    private DrawerLayout layout;
    private ImageView menu_open;
    private NewsAdapter adapter;
    /**
     * The reference itself matters as well as the contents: requests capture it when sent and drop
     * their answer if the field holds a different list by the time it arrives.
     */
    private List<HighwayNews> highwayNewsList = new ArrayList<>();
    /**
     * One lenient Gson instance is shared by every Retrofit builder in getNews and both
     * getTravelTime methods.
     */
    private Gson gson;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeToRefresh;
    private Switch swNotification;
    private TextView tvTravelTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a6__video);

        MaterialButton btn_e411 = findViewById(R.id.btn_e411);
        // Opens the E411 screen directly, without the interstitial used by the drawer items.
        btn_e411.setOnClickListener(view -> {
            startActivity(new Intent(A6_Video.this, BeToLuxHighwayActivity.class));
        });

        playerView = findViewById(R.id.player_view);

        String adTagUrl = "";
        // The loader exists before any player; initializePlayer attaches each new player to it and
        // releasePlayer detaches it.
        adsLoader = new ImaAdsLoader(this, Uri.parse(adTagUrl));

        layout = findViewById(R.id.drawer);
        menu_open = findViewById(R.id.openMenu);

        NavigationView navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        menu_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.openDrawer(Gravity.START);
            }
        });

        RecyclerView rv_news = findViewById(R.id.rv_news);
        adapter = new NewsAdapter();
        rv_news.setAdapter(adapter);
        // Lenient mode lets Gson accept some non-standard JSON that strict parsing would reject.
        gson = new GsonBuilder()
                .setLenient()
                .create();
        progressBar = findViewById(R.id.progress_bar);

        swipeToRefresh = findViewById(R.id.swipe_to_refresh);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // News items are appended as each node answers, so the list is cleared first to
                // avoid duplicates after a refresh.
                // Answers still pending for the old list see it replaced and are dropped.
                highwayNewsList = new ArrayList<>();
                adapter.populateAdapter(highwayNewsList);
                releasePlayer();
                initializePlayer();
                getTravelTime();
                getHighwayNews();
            }
        });
        tvTravelTime = findViewById(R.id.tv_travel_time);
        ScrollView scrollView = findViewById(R.id.scroll_view);
        // The callback reports whether the child can still scroll up, so a pull at any position
        // other than the top scrolls the content instead of starting a refresh.
        swipeToRefresh.setOnChildScrollUpCallback((parent, child) -> scrollView.getScrollY() != 0 && scrollView.canScrollVertically(-1));

        // The first loads start here, while the player is first built in onStart or onResume
        // depending on the platform version.
        getTravelTime();
        getHighwayNews();

        FrameLayout adContainerView = findViewById(R.id.banner_container); // Initialize FrameLayout from XML for Banner
        BannerAdManager.INSTANCE.showBannerAdmob(this, adContainerView); // Show AdMob Banner

        boolean status = SharedPref.getSavedValue("A_6", false);
        swNotification = findViewById(R.id.sw_notification);
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire the listener and re-send the tag.
        swNotification.setChecked(status);

        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The preference is saved first, so the switch reopens in the new state even when
                // the push tag call does nothing visible.
                SharedPref.saveValue("A_6", b);

                if (b) {
                    OneSignal.sendTag("Highway6", "A6");
                } else {
                    OneSignal.deleteTag("Highway6");
                }
            }
        });
    }

    /**
     * Requests the highway's list of items, then calls getNews once per item uuid. The progress
     * bar and refresh spinner stop when this list answers, not when the news answers arrive.
     */
    private void getHighwayNews() {
        final List<HighwayNews> loadList = highwayNewsList;
        progressBar.setVisibility(View.VISIBLE);
        HighwayInfo.getHighwayInfo().create(HighwayInfoService.class).getHighwayList("A6 (Luxembourg)").enqueue(new Callback<List<Highway>>() {
            @Override
            public void onResponse(Call<List<Highway>> call, Response<List<Highway>> response) {
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);
                // Both a null body and a list that was replaced while the request ran skip all
                // news requests; for example, a refresh during this call leaves loadList pointing
                // at the old list, so no getNews call is made for it.
                if (response.body() != null && loadList == highwayNewsList) {
                    for (int i = 0; i < response.body().size(); i++) {
                        String node = response.body().get(i).getUuid();
                        Log.d("TAG_Highway", "onResponse: " + node + "\n");
                        getNews(node);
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
     * Builds a new Retrofit client for each node because the node uuid is part of the base URL,
     * which Retrofit requires to end with a slash.
     */
    private void getNews(String node) {
        final List<HighwayNews> loadList = highwayNewsList;
        String baseUrl = "https://www.roadview.example/api/node/" + node + "/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        HighwayInfoService service = retrofit.create(HighwayInfoService.class);
        service.getHighwayNews().enqueue(new Callback<HighwayNews>() {
            @Override
            public void onResponse(Call<HighwayNews> call, Response<HighwayNews> response) {
                // The checks run in this order so the null body is caught before getBody is
                // dereferenced. An item whose value list is empty is left out, and items show in
                // the order their answers arrive, not the order of the highway list.
                if (loadList != highwayNewsList || response.body() == null || response.body().getBody().getUnd().isEmpty()) {
                    return;
                }
                // The item goes into the field's list, which is the same list as loadList after
                // the check above, and the adapter is then handed the whole list again.
                highwayNewsList.add(response.body());
                Log.d("TAG_HighwayNews", "onResponse: " + response.body().getBody().getUnd().get(0).getValue() + "\n");
                adapter.populateAdapter(highwayNewsList);
            }

            @Override
            public void onFailure(Call<HighwayNews> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
            }
        });
    }

    /**
     * Gets the first travel-time value, then passes it to the overload, which fetches the second
     * one and writes both. The text is cleared first, so it stays empty unless both requests
     * succeed.
     */
    private void getTravelTime() {
        tvTravelTime.setText("");
        String baseUrl = "https://www.roadview.example/fr/api/node/a5aee1fe-d487-48d8-8e71-7afe739d2a04/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        HighwayInfoService service = retrofit.create(HighwayInfoService.class);
        service.getTravelTime().enqueue(new Callback<TravelTime>() {
            @Override
            public void onResponse(Call<TravelTime> call, Response<TravelTime> response) {
                if (response.body() == null) {
                    return;
                }
                // Only the first entry of the value list is used.
                String travelTime = response.body().getBody().getUnd().get(0).getValue();
                getTravelTime(travelTime);
                Log.d("TAG_HighwayNews", "onResponse Travel Time: " + travelTime);
            }

            @Override
            public void onFailure(Call<TravelTime> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
            }
        });
    }

    /**
     * Second stage of the travel-time chain, called only from getTravelTime once the first value
     * is known.
     */
    private void getTravelTime(String travelTime) {
        String baseUrl = "https://www.roadview.example/fr/api/node/0a2f4a30-4706-42ef-be52-138a994f5cf1/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        HighwayInfoService service = retrofit.create(HighwayInfoService.class);
        service.getTravelTime().enqueue(new Callback<TravelTime>() {
            @Override
            public void onResponse(Call<TravelTime> call, Response<TravelTime> response) {
                if (response.body() == null) {
                    return;
                }
                String travelTime2 = response.body().getBody().getUnd().get(0).getValue();
                // With a first value "A" and a second value "B", the view shows "A", a blank line,
                // then "B".
                tvTravelTime.setText(travelTime + "\n\n" + travelTime2);
                Log.d("TAG_HighwayNews", "onResponse Travel Time: " + travelTime2);
            }

            @Override
            public void onFailure(Call<TravelTime> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
            }
        });
    }

    /**
     * Each item except open_timeline goes through the click-counting interstitial helper, and the
     * next screen is started in onDismissedOrFailed, so it opens after the ad closes or when none
     * is shown. The drawer is closed and true returned for every id, including ids no case
     * matches.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.open_E411:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, BeToLuxHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_Main:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        Intent main = new Intent(A6_Video.this, MainActivity.class);
                        // Passes MainActivity a named drawer selection as an extra instead of
                        // opening it with its default content.
                        main.putExtra("DRAWER_SELECTION", "Mozaïque");
                        startActivity(main);
                    }
                });
                break;
            case R.id.open_A1:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, A1_Video.class));
                    }
                });
                break;
            case R.id.open_A31:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, LuxToFrHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_A3:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, A3_Video.class));
                    }
                });
                break;
            case R.id.open_A13:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, A13_Video.class));
                    }
                });
                break;
            case R.id.open_A4:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, A4_Video.class));
                    }
                });
                break;
            case R.id.open_A7:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, A7_Video.class));
                    }
                });
                break;
            case R.id.item_police_control:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, PoliceControlActivity.class));
                    }
                });
                break;
            case R.id.item_fuel_price:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, FuelPriceActivity.class));
                    }
                });
                break;
            case R.id.open_timeline:
                // This destination is opened at once, with no interstitial step.
                startActivity(new Intent(A6_Video.this, Lyon.class));
                break;
            case R.id.open_bypass_info:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, BypassDetailActivity.class));
                    }
                });
                break;
            case R.id.item_settings:
                InterstitialAdManager.showInterstitialAdWithClickCount(A6_Video.this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A6_Video.this, SettingsActivity.class));
                    }
                });
                break;
        }
        layout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Null whenever no player is live; the error retry and the refresh thread check it before
     * rebuilding.
     */
    private SimpleExoPlayer player;

    /**
     * Detaches the player from the ads loader and the view before releasing it, then clears the
     * field so delayed callbacks see that no player exists.
     */
    private void releasePlayer() {
        adsLoader.setPlayer(null);
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    /**
     * Builds a new player and chains a data source factory into a progressive source for the
     * stream, wraps that in an ads source that uses the shared loader and draws ads over
     * playerView, then prepares the player and starts playing. Every caller here releases the
     * previous player before calling this.
     */
    private void initializePlayer() {
        player = new SimpleExoPlayer.Builder(this).build();
        // Bind the player to the view.
        playerView.setPlayer(player);
        // The buffering spinner is shown only while playback is wanted, not while paused.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        // Bind the player to the adsLoader.
        adsLoader.setPlayer(player);
        // Create a data source factory.
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Adcore"));
        // Create a media source for the stream.
        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        // The content source is handed to AdsMediaSource rather than to the player, so ad breaks
        // are placed around the stream.
        MediaSource contentMediaSource =
                mediaSourceFactory.createMediaSource(
                        Uri.parse("https://www.roadview.example/videos/livestream_A6.mp4"));
        // Create the ads media source wrapping the content media source.
        AdsMediaSource adsMediaSource =
                new AdsMediaSource(contentMediaSource, dataSourceFactory, adsLoader, playerView);

        // Prepare the ExoPlayer with the ads media source.
        player.prepare(adsMediaSource);
        player.setPlayWhenReady(true);

        // The state-change callback is left empty; only errors trigger any action.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // On any playback error the player is thrown away and a new one is built, which
                // also adds a fresh error listener, so playback keeps retrying.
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

    /**
     * Holds the thread started by the latest onResume so onStop and the next onResume can
     * interrupt it.
     */
    private Thread refreshThread;
    @Override
    public void onResume() {
        super.onResume();
        // On API level 23 and below the player is built here and released in onPause. Above that,
        // onStart has already built it, so player is non-null and this block is skipped.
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
        // Reload the stream every 10 minutes
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only through an interrupt: sleep then throws InterruptedException
                // and the catch returns.
                while (true) {
                    try {
                        Thread.sleep(600000);
                        // The rebuild is posted to the UI thread because the player and its view
                        // are touched there.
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
                        // Restores the interrupt flag that the exception cleared before the thread
                        // exits.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
        refreshThread.start();

        // Logs a screen_view analytics event on every resume, not only on first creation.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "A6 Highway");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "A6_Video");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The refresh thread is stopped on every version, while the player is released here only
        // above API level 23, pairing with onStart.
        refreshThread.interrupt();
        // From API level 24 an activity can stay visible while paused in multi-window mode, so the
        // player is kept until onStop on those versions.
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
        // Pairs with onStop: on versions above API level 23 the player lives from start to stop.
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
        // Pairs with the onResume branch: on API level 23 and below the player lives only from
        // resume to pause.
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
        // The shared ads loader is released once, after the last player is gone.
        adsLoader.release();
    }
}
