/*
 * Shows one highway's live webcam stream with ads, a travel-time text, a news list and a
 * notification switch, plus a drawer that leads to other screens. News loads in two stages:
 * getHighwayNews fetches the road's node list, then getNews fetches each node and appends it to
 * highwayNewsList. That list is replaced on swipe-refresh, so answers that arrive late for the old
 * list are dropped. Travel time comes from two chained requests whose results are shown together
 * as one text. On API above M the player is built in onStart and released in onStop, and in
 * onResume and onPause otherwise. A thread started in onResume rebuilds the player every ten
 * minutes, and an error listener rebuilds it after failures.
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
import androidx.annotation.Nullable;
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
 * The activity is its own drawer listener, so once onCreate registers it, every drawer tap reaches
 * onNavigationItemSelected below.
 */
public class A4_Video extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Null between releasePlayer and the next initializePlayer; the delayed error rebuild and the
     * periodic reload both check for null so they do nothing once the screen has released the
     * player.
     */
    private SimpleExoPlayer player;
    private PlayerView playerView;
    /**
     * Created once in onCreate and shared by every player built later; releasePlayer only detaches
     * it, and it is released in onDestroy.
     */
    private ImaAdsLoader adsLoader;
    private DrawerLayout layout;
    private ImageView menu_open;
    /**
     * The identity of this list marks the current load: each request captures the reference and
     * ignores its answer if the field has been replaced since.
     */
    private List<HighwayNews> highwayNewsList = new ArrayList<>();
    private NewsAdapter adapter;
    private Gson gson;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeToRefresh;
    private Switch swNotification;
    /**
     * Set in onResume and interrupted in onStop, so the periodic reload loop only runs while the
     * screen is between those calls.
     */
    private Thread refreshThread;
    private TextView tvTravelTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_a4__video);
        playerView = findViewById(R.id.player_view);
        // The loader has no player yet; initializePlayer attaches each new player to it.
        adsLoader = new ImaAdsLoader(this, Uri.parse(""));
        layout = findViewById(R.id.drawer);
        menu_open = findViewById(R.id.openMenu);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        menu_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // START follows layout direction, so the drawer opens from the left in
                // left-to-right locales.
                layout.openDrawer(GravityCompat.START);
            }
        });
        RecyclerView rvNews = findViewById(R.id.rv_news);
        adapter = new NewsAdapter();
        rvNews.setAdapter(adapter);
        // One lenient Gson is shared by every Retrofit instance this class builds, so slightly
        // malformed JSON from the endpoints still parses.
        gson = new GsonBuilder().setLenient().create();

        progressBar = findViewById(R.id.progress_bar);
        swipeToRefresh = findViewById(R.id.swipe_to_refresh);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getNews only appends, so the list is emptied before refetching to avoid
                // duplicate items.
                // Answers still pending for the old list see it replaced and are dropped.
                highwayNewsList = new ArrayList<>();
                // Pushing the empty list clears the old items from the screen at once while the
                // new ones load.
                adapter.populateAdapter(highwayNewsList);
                // Rebuilding the player restarts the live stream along with the text data.
                releasePlayer();
                initializePlayer();
                getTravelTime();
                getHighwayNews();
            }
        });
        tvTravelTime = findViewById(R.id.tv_travel_time);
        final ScrollView view = findViewById(R.id.scroll_view);
        swipeToRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                // An offset of 0 means the scroll view is at its top, so the pull may start a
                // refresh; otherwise canScrollVertically(-1) is true while content remains above,
                // and the scroll view keeps the drag.
                if (view.getScrollY() == 0)
                    return false;
                else
                    return view.canScrollVertically(-1);
            }
        });

        // First load on creation; later loads come only from swipe-refresh.
        getTravelTime();
        getHighwayNews();

        FrameLayout banner_container = findViewById(R.id.banner_container);
        BannerAdManager.INSTANCE.showBannerAdmob(this, banner_container);

        // The switch state is stored under "A_4"; the default false leaves notifications off on
        // first launch.
        boolean saved_value = SharedPref.getSavedValue("A_4", false);
        swNotification = findViewById(R.id.sw_notification);
        // The state is restored before the listener is set, so loading the saved value does not
        // send or delete the tag again.
        swNotification.setChecked(saved_value);
        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The choice is saved first, then mirrored as a device tag: checked adds Highway4
                // with value A4, and unchecked removes the Highway4 key.
                SharedPref.saveValue("A_4", b);
                if (b) {
                    OneSignal.sendTag("Highway4", "A4");
                } else {
                    OneSignal.deleteTag("Highway4");
                }
            }
        });
    }

    /**
     * First stage of the news load: asks the shared HighwayInfo client for this road's highway
     * list and starts one getNews request per returned uuid. The progress bar and refresh spinner
     * are cleared when this list call ends, not when the single news items arrive.
     */
    private void getHighwayNews() {
        // Captured so the callback can tell whether a refresh replaced the list while the call was
        // pending.
        final List<HighwayNews> loadList = highwayNewsList;
        progressBar.setVisibility(View.VISIBLE);
        HighwayInfoService highwayInfoService = HighwayInfo.getHighwayInfo().create(HighwayInfoService.class);
        Call<List<Highway>> listCall = highwayInfoService.getHighwayList("A4 (Luxembourg)");
        listCall.enqueue(new Callback<List<Highway>>() {
            @Override
            public void onResponse(Call<List<Highway>> call, Response<List<Highway>> response) {
                progressBar.setVisibility(View.GONE);
                swipeToRefresh.setRefreshing(false);
                // Skips the fan-out on a null body or a stale list. For example, after two
                // refreshes in a row the first response sees a different list and fetches nothing,
                // so its items are not mixed in.
                if (response.body() != null && loadList == highwayNewsList) {
                    for (int i = 0; i < response.body().size(); i++) {
                        String uuid = response.body().get(i).getUuid();
                        Log.d("TAG_Highway", "onResponse: " + uuid + "\n");
                        // Each uuid gets its own request; a response with five nodes starts five
                        // calls that finish independently.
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
     * A fresh Retrofit is built for each uuid because the node id is part of the base URL; the
     * service call then requests against that base.
     */
    private void getNews(String uuid) {
        final List<HighwayNews> loadList = highwayNewsList;
        String URL = "https://www.webcam-autoroute.eu/api/node/" + uuid + "/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        HighwayInfoService highwayInfoService = retrofit.create(HighwayInfoService.class);
        Call<HighwayNews> newsCall = highwayInfoService.getHighwayNews();
        newsCall.enqueue(new Callback<HighwayNews>() {
            @Override
            public void onResponse(Call<HighwayNews> call, Response<HighwayNews> response) {
                // Drops answers for an outdated list, null bodies and items whose und list is
                // empty; the emptiness check also keeps get(0) in the log line below from
                // throwing.
                if (loadList != highwayNewsList || response.body() == null || response.body().getBody().getUnd().isEmpty()) {
                    return;
                }
                // Items are appended in arrival order, not in the order of the uuids, since each
                // call completes on its own.
                highwayNewsList.add(response.body());
                Log.d("TAG_HighwayNews", "onResponse: " + response.body().getBody().getUnd().get(0).getValue() + "\n");
                // The whole list is handed over again after each addition, so the adapter always
                // gets the full current list.
                adapter.populateAdapter(highwayNewsList);
            }

            @Override
            public void onFailure(Call<HighwayNews> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
                // The bar is hidden on failure as well, in case the list call has not hidden it
                // yet.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clears the old text, then fetches the first fixed node; its first und value is passed to the
     * overload below, so new text appears only when both requests succeed.
     */
    private void getTravelTime() {
        tvTravelTime.setText("");
        String URL = "https://www.webcam-autoroute.eu/fr/api/node/52b436e8-3c6a-4047-9d7d-c8c360e5518e/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        HighwayInfoService highwayInfoService = retrofit.create(HighwayInfoService.class);
        Call<TravelTime> travelTimeCall = highwayInfoService.getTravelTime();
        travelTimeCall.enqueue(new Callback<TravelTime>() {
            @Override
            public void onResponse(Call<TravelTime> call, Response<TravelTime> response) {
                if (response.body() == null) {
                    return;
                }
                // Reads the first und entry as the start-point text, which requires that list to
                // be non-empty.
                String travel_time = response.body().getBody().getUnd().get(0).getValue();
                getTravelTime(travel_time);
                Log.d("TAG_HighwayNews", "onResponse Travel Time: " + travel_time);
            }

            @Override
            public void onFailure(Call<TravelTime> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
            }
        });
    }

    /**
     * Second half of the travel-time chain: fetches another fixed node and shows both values with
     * a blank line between them, so start text A and end text B appear as A, an empty line, then
     * B.
     */
    private void getTravelTime(final String startPointTime) {
        String URL = "https://www.webcam-autoroute.eu/fr/api/node/de5e2dcf-3b13-4864-8b0a-ed6400914954/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        HighwayInfoService highwayInfoService = retrofit.create(HighwayInfoService.class);
        Call<TravelTime> travelTimeCall = highwayInfoService.getTravelTime();
        travelTimeCall.enqueue(new Callback<TravelTime>() {
            @Override
            public void onResponse(Call<TravelTime> call, Response<TravelTime> response) {
                if (response.body() == null) {
                    return;
                }
                String endPointTime = response.body().getBody().getUnd().get(0).getValue();
                // Runs in the Retrofit callback, which on Android is delivered on the main thread,
                // so the view can be updated directly.
                tvTravelTime.setText(startPointTime + "\n\n" + endPointTime);
                Log.d("TAG_HighwayNews", "onResponse Travel Time: " + endPointTime);
            }

            @Override
            public void onFailure(Call<TravelTime> call, Throwable t) {
                Log.d("TAG_HighwayNews", "onResponse: " + t.getMessage());
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Most entries pass the screen change to the interstitial manager as a callback run after
        // the ad is dismissed or fails, so the new screen opens only after that.
        switch (menuItem.getItemId()) {
            case R.id.open_Main:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        Intent intent = new Intent(A4_Video.this, MainActivity.class);
                        // MainActivity receives a DRAWER_SELECTION extra with this value.
                        intent.putExtra("DRAWER_SELECTION", "Mozaïque");
                        startActivity(intent);
                    }
                });
                break;
            case R.id.open_A1:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A4_Video.this, A1_Video.class));
                    }
                });
                break;
            case R.id.open_A3:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A4_Video.this, A3_Video.class));
                    }
                });
                break;
            case R.id.open_A13:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A4_Video.this, A13_Video.class));
                    }
                });
                break;
            case R.id.open_A6:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A4_Video.this, A6_Video.class));
                    }
                });
                break;
            case R.id.open_A7:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                    }
                });
                // Here the callback is empty and the screen opens at once, without waiting for the
                // ad.
                startActivity(new Intent(this, A7_Video.class));
                break;
            case R.id.item_police_control:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A4_Video.this, PoliceControlActivity.class));
                    }
                });
                break;
            case R.id.item_fuel_price:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A4_Video.this, FuelPriceActivity.class));
                    }
                });
                break;
            case R.id.item_settings:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A4_Video.this, SettingsActivity.class));
                    }
                });
                break;
            case R.id.open_bypass_info:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A4_Video.this, BypassDetailActivity.class));
                    }
                });
                break;
            case R.id.open_E411:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A4_Video.this, BeToLuxHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_A31:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(A4_Video.this, LuxToFrHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_timeline:
                // The timeline entry opens its screen directly, with no ad step.
                startActivity(new Intent(this, Lyon.class));
                break;
        }
        // The drawer closes for every item, matched or not; returning true shows the item as
        // selected.
        layout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Detaches the player from the ads loader and the view before releasing it, then nulls the
     * field so other code can see the player is gone. It expects a live player on entry.
     */
    private void releasePlayer() {
        adsLoader.setPlayer(null);
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    /**
     * Builds a new player, wraps the progressive live MP4 source in an AdsMediaSource so the
     * shared loader can play ads in the view, and starts playback as soon as the stream is ready.
     * Each call replaces the player field, so a live player must be released first.
     */
    private void initializePlayer() {
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        adsLoader.setPlayer(player);
        // The same data source factory loads both the stream and the ad media, with a user agent
        // built from the given string.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Adcore"));
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        ProgressiveMediaSource mediaSource = factory.createMediaSource(Uri.parse("https://www.webcam-autoroute.eu/videos/livestream_A4.mp4"));
        AdsMediaSource adMediaSource = new AdsMediaSource(
                mediaSource,
                dataSourceFactory,
                adsLoader,
                playerView);
        player.prepare(adMediaSource);
        player.setPlayWhenReady(true);
        player.addListener(new Player.EventListener() {
            // Left empty; only errors are handled.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onPlayerError(@NonNull ExoPlaybackException error) {
                // Any playback error rebuilds the player from scratch. There is no retry count, so
                // each new error triggers another rebuild.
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
        // On API M and lower the player follows resume and pause. Above M it follows start and
        // stop, but a null player is still built here.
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
        // Reloads the live stream every ten minutes until interrupted.
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // 600000 ms is ten minutes; an interrupt during this sleep ends the loop
                        // through the catch below.
                        Thread.sleep(600000);
                        // Player calls must run on the main thread, so the rebuild is posted there
                        // from this background thread.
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
                        // Restores the interrupt flag before leaving, so the thread's interrupted
                        // state stays visible.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
        refreshThread.start();

        // A screen-view event is logged on every resume, including returns from other screens.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "A4 Highway");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "A4_Video");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Wakes the reload thread from its sleep so it exits; onResume starts a new one.
        refreshThread.interrupt();
        // Above M the player is released here and not in onPause, so it keeps playing while the
        // screen is paused but still visible.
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
        // Pairs with the release in onStop above M; for older versions onResume builds the player.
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
        // On M and lower the player is released as soon as the screen is paused, matching the
        // build in onResume.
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
        // The loader outlives every player it served, so it is released only here, once for the
        // activity.
        adsLoader.release();
    }
}
