/*
 * Plays the A7 live highway video with IMA ads through ExoPlayer, and fills a swipe-to-refresh
 * screen with highway news and a travel-time text fetched by Retrofit. News loads in two stages:
 * getHighwayNews asks for the highways named "A7 (Luxembourg)", then getNews fetches one node per
 * returned uuid and appends it to highwayNewsList. The identity of highwayNewsList acts as a
 * generation token, so a refresh that swaps in a new list makes earlier pending answers drop
 * themselves. The player is built and released in onStart/onStop on API levels above M and in
 * onResume/onPause at or below it. A background thread also rebuilds the player every ten minutes,
 * and any playback error rebuilds it after five seconds. Drawer items open other screens, mostly
 * after an interstitial ad, and a switch stores the notification choice and sets a OneSignal tag.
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

public class A7_Video extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    private PlayerView playerView;
    /**
     * Null whenever the player is released; the delayed and posted rebuilds check it so they do
     * nothing after the screen has stopped.
     */
    private SimpleExoPlayer player;
    /**
     * Sleeps ten minutes between rebuilds; it ends only when interrupted, by onStop or by the next
     * onResume.
     */
    private Thread refreshThread;
    private DrawerLayout layout;
    private ImageView menu_open;
    /**
     * Created once in onCreate and handed to each new player through setPlayer, so it outlives
     * player rebuilds and is released only in onDestroy.
     */
    private ImaAdsLoader adsLoader;
    private Switch swNotification;

    private Gson gson;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeToRefresh;
    private TextView tvTravelTime;

    /**
     * Replaced rather than cleared on refresh; callbacks compare their captured reference with
     * this field to tell whether they still belong to the current load.
     */
    private List<HighwayNews> highwayNewsList = new ArrayList<>();
    private NewsAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a7__video);

        playerView = findViewById(R.id.player_view);
        // Only the ads loader is made here; the player itself is first built in onStart or
        // onResume, depending on the API level.
        adsLoader = new ImaAdsLoader(this, Uri.parse(""));

        layout = findViewById(R.id.drawer);

        menu_open = findViewById(R.id.openMenu);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        menu_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.openDrawer(Gravity.START);
            }
        });

        adapter = new NewsAdapter();

        RecyclerView rvNews = findViewById(R.id.rv_news);
        rvNews.setAdapter(adapter);
        gson = new GsonBuilder().setLenient().create();

        progressBar = findViewById(R.id.progress_bar);

        swipeToRefresh = findViewById(R.id.swipe_to_refresh);

        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared before refetching because getNews appends to it. Without
                // this, a refresh would show old items next to new ones.
                // Answers still pending for the old list see it replaced and are dropped.
                highwayNewsList = new ArrayList<>();
                // Hands the empty list to the adapter so the old news disappears at once, before
                // any new answer arrives.
                adapter.populateAdapter(highwayNewsList);
                // The player is rebuilt as part of a refresh, so the stream reconnects along with
                // the data.
                releasePlayer();
                initializePlayer();
                getTravelTime();
                getHighwayNews();
            }
        });

        tvTravelTime = findViewById(R.id.tv_travel_time);


        ScrollView scrollView = findViewById(R.id.scroll_view);

        // Returning true tells the refresh layout the child can still scroll up, so the pull
        // gesture only starts a refresh once the scroll view is at its top.
        swipeToRefresh.setOnChildScrollUpCallback((parent, child) -> {
            // At a scroll offset of 0 the view cannot move further up, so the method returns false
            // without asking it.
            if (scrollView.getScrollY() != 0) {
                return scrollView.canScrollVertically(-1);
            }
            return false;
        });


        // First load of both data sets; later loads come only from the swipe gesture.
        getTravelTime();
        getHighwayNews();

        FrameLayout bannerContainer = findViewById(R.id.banner_container);
        BannerAdManager.INSTANCE.showBannerAdmob(this,bannerContainer);


        // The saved value is applied before the listener is attached, so setChecked here does not
        // save the value again or send a tag.
        boolean isEnabled = SharedPref.getSavedValue("A_7",false);

        swNotification = findViewById(R.id.sw_notification);

        swNotification.setChecked(isEnabled);

        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference and the OneSignal tag are updated together, so the switch state
                // and the notification subscription match.
                SharedPref.saveValue("A_7",isChecked);
                if(isChecked)
                {
                    OneSignal.sendTag("Highway7","A7");
                }
                else {
                    OneSignal.deleteTag("Highway7");
                }
            }
        });


    }
    
    
    /**
     * Shows the progress bar, then requests the highway list; each uuid it returns starts its own
     * getNews call.
     */
    private void getHighwayNews() {
        // Captures the list this load belongs to; if a refresh replaces the field before the
        // answer comes, the answer is ignored.
        final List<HighwayNews> loadList = highwayNewsList;
        progressBar.setVisibility(View.VISIBLE);
        Retrofit retrofit = HighwayInfo.getHighwayInfo();
        
        HighwayInfoService highwayInfoService = retrofit.create(HighwayInfoService.class);
        Call<List<Highway>> highwayCall = highwayInfoService.getHighwayList("A7 (Luxembourg)");

        highwayCall.enqueue(new Callback<List<Highway>>() {
            @Override
            public void onResponse(Call<List<Highway>> call, Response<List<Highway>> response) {
                // The spinner and the refresh indicator stop once the highway list is in, even
                // though the per-uuid news calls are still running.
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);

                if(response.body()!=null && loadList==highwayNewsList) {
                    // For example, three highways in the body start three getNews calls; the items
                    // are added in the order their answers arrive, not in the order of this list.
                    for (int i = 0; i < response.body().size(); i++) {
                        String uuid = response.body().get(i).getUuid();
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
     * Fetches one news node for a uuid and appends it to the current list, then hands the whole
     * list to the adapter again.
     */
    private void getNews(String uuid) {
        final List<HighwayNews> loadList = highwayNewsList;


        // The uuid is built into the base URL, with a trailing slash because Retrofit requires
        // base URLs to end in one; so a new Retrofit instance is built for each uuid.
        String BASE_URL = "https://www.webcam-autoroute.eu/api/node/" + uuid + "/";

        // Uses the lenient Gson made in onCreate, so loosely formed JSON is still parsed.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        HighwayInfoService highwayInfoService = retrofit.create(HighwayInfoService.class);

        Call<HighwayNews> newsCall = highwayInfoService.getHighwayNews();

        newsCall.enqueue(new Callback<HighwayNews>() {
            @Override
            public void onResponse(Call<HighwayNews> call, Response<HighwayNews> response) {
                // Drops the answer if a refresh replaced the list, if there is no body, or if its
                // "und" list is empty; the last check keeps get(0) below from failing.
                if (loadList != highwayNewsList || response.body() == null || response.body().getBody().getUnd().isEmpty()) {
                    return;
                }
                highwayNewsList.add(response.body());
                // The first value is only logged; the adapter receives the whole news object.
                String value = response.body().getBody().getUnd().get(0).getValue();
                Log.d("TAG_HighwayNews", "onResponse: " + value + "\n");
                adapter.populateAdapter(highwayNewsList);
            }

            @Override
            public void onFailure(Call<HighwayNews> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());

            }
        });
    }

    /**
     * Clears the old text first, so a stale travel time is not shown while the new one loads.
     */
    private void getTravelTime() {
        tvTravelTime.setText("");
        // Unlike the news calls, this node has a fixed URL, so no highway lookup comes first.
        String BASE_URL = "https://www.webcam-autoroute.eu/fr/api/node/62b57e15-dd6c-432c-83c8-1c55ed842414/";

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        HighwayInfoService highwayInfoService = retrofit.create(HighwayInfoService.class);
        Call<TravelTime> travelTimeCall = highwayInfoService.getTravelTime();
        travelTimeCall.enqueue(new Callback<TravelTime>() {
            @Override
            public void onResponse(Call<TravelTime> call, Response<TravelTime> response) {
                // A response with no body leaves the text empty, as cleared above.
                if (response.body() == null) {
                    return;
                }
                String value = response.body().getBody().getUnd().get(0).getValue();
                tvTravelTime.setText(value);
                Log.d("TAG_HighwayNews", "onResponse Travel Time: " + value);
            }

            @Override
            public void onFailure(Call<TravelTime> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());

            }
        });
    }

    /**
     * Every item except open_timeline waits for the interstitial to be dismissed or to fail before
     * starting its screen; open_timeline starts Lyon at once. The drawer closes right away in
     * every case, and true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.open_A1:

                // The ad manager decides from its click count whether an ad is shown; the callback
                // starts the next screen either way.
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A7_Video.this, A1_Video.class));
                    }
                });


                break;
            case R.id.open_A3:

                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A7_Video.this, A3_Video.class));
                    }
                });


                break;
            case R.id.open_A13:

                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A7_Video.this, A13_Video.class));
                    }
                });

                break;
            case R.id.open_A31:

                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A7_Video.this, LuxToFrHighwayActivity.class));
                    }
                });

                break;
            case R.id.open_A6:

                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A7_Video.this, A6_Video.class));
                    }
                });


                break;
            case R.id.open_A4:

                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A7_Video.this, A4_Video.class));
                    }
                });

                break;
            case R.id.open_Main:

                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        Intent intent = new Intent(A7_Video.this, MainActivity.class);
                        // The extra tells MainActivity which drawer entry to select when it opens.
                        intent.putExtra("DRAWER_SELECTION", "Moza\u00efque");
                        startActivity(intent);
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
                        startActivity(new Intent(A7_Video.this, BypassDetailActivity.class));
                    }
                });


                break;

            case R.id.open_E411:

                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A7_Video.this, BeToLuxHighwayActivity.class));
                    }
                });


                break;
            case R.id.item_settings:

                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A7_Video.this, SettingsActivity.class));
                    }
                });

                break;
                case R.id.item_fuel_price:

                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A7_Video.this, FuelPriceActivity.class));
                    }
                });
                break;

            case R.id.item_police_control:

                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A7_Video.this, PoliceControlActivity.class));
                    }
                });

                break;
        }

        layout.closeDrawer(Gravity.START);

        return true;
    }

    /**
     * Detaches the ads loader and the view before releasing the player, then nulls the field; it
     * expects player to be non-null.
     */
    private void releasePlayer() {
        adsLoader.setPlayer(null);
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    /**
     * Wraps the progressive MP4 stream in an AdsMediaSource, so the IMA loader can place ads
     * around the content and draw them in the player view.
     */
    private void initializePlayer() {
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        // The shared ads loader must be told about each new player, because releasePlayer detached
        // it from the old one.
        adsLoader.setPlayer(player);

        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Adcore"));
        ProgressiveMediaSource.Factory mediaSourceFactory =
                new ProgressiveMediaSource.Factory(dataSourceFactory);
        MediaSource mediaSource =
                mediaSourceFactory.createMediaSource(Uri.parse("https://www.webcam-autoroute.eu/videos/livestream_A7.mp4"));
        AdsMediaSource adsMediaSource = new AdsMediaSource(mediaSource, dataSourceFactory, adsLoader, playerView);
        // Prepares and starts at once, so the stream plays as soon as it is ready.
        player.prepare(adsMediaSource);
        player.setPlayWhenReady(true);

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            }

            // Any playback error rebuilds the player. There is no retry count.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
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
        // On levels above M onStart has already built the player, so it is non-null here and this
        // block is skipped; at M or below, onResume is where the player is built.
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
        // A new thread is started on every onResume, and onStop interrupts it, so only one refresh
        // loop is alive at a time.
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop has no exit of its own; it stops only through the interrupt caught
                // below.
                while (true) {
                    try {
                        Thread.sleep(600000); // Refreshing video every 10 minutes.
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
                        // Sets the interrupt flag again before the thread returns.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
        refreshThread.start();


        // Logs a screen view to Firebase Analytics on every resume, not only on first creation.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "A7 Highway");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "A7_Video");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Interrupting the sleeping thread makes sleep throw, and the thread ends; the next
        // onResume starts a fresh one.
        refreshThread.interrupt();
        // Above level M the player is released on stop, matching its creation in onStart.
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
        // Above level M the player is built here rather than in onResume, so it exists whenever
        // the activity is visible.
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

        // At M or below the player is released on pause, matching its creation in onResume.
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
        // The ads loader is released only here because it is reused by every player built during
        // the activity's life.
        adsLoader.release();
    }


}
