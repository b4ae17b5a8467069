/*
 * Shows a home screen of six live highway webcam previews (A1, A3, A4, A6, A7, A13), together with
 * a native ad, a banner ad and a navigation drawer. Each preview is an ExoPlayer streaming a
 * progressive MP4. The players exist only between onResume, which builds all six and logs a screen
 * view, and onPause, which releases all six, so the player fields are null whenever the screen is
 * paused. Tapping a preview tile, or any drawer item except the timeline entry, goes through
 * InterstitialAdManager.showInterstitialAdWithClickCount. The target activity starts only from the
 * callback's onDismissedOrFailed.
 */
package com.ixvoro.info_traffic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvoro.info_traffic.adsformats.BannerAdManager;
import com.ixvoro.info_traffic.adsformats.InterstitialAdManager;
import com.ixvoro.info_traffic.adsformats.NativeAdManager;
import com.ixvoro.info_traffic.interfaces.InterstitialAdCallback;
import com.onesignal.OneSignal;

/**
 * Registers itself in onCreate as the drawer's item listener, so onNavigationItemSelected receives
 * every drawer tap.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

  /**
   * Root drawer. The menu icon opens it, every drawer selection closes it, and back closes it when
   * it is open.
   */
  private DrawerLayout layout;
  private ImageView menu_open;
  private ProgressBar progressBar;
  /**
   * Preview views, one per highway, assigned again by the initialize methods on every onResume and
   * read by releasePlayer.
   */
  private PlayerView playerViewA1;
  private PlayerView playerViewA3;
  private PlayerView playerViewA4;
  private PlayerView playerViewA6;
  private PlayerView playerViewA7;
  private PlayerView playerViewA13;
  /**
   * Players paired with the views above. They are non-null only from onResume until releasePlayer
   * clears them in onPause, so they must not be touched while the activity is paused.
   */
  private SimpleExoPlayer playerA1;
  private SimpleExoPlayer playerA3;
  private SimpleExoPlayer playerA4;
  private SimpleExoPlayer playerA6;
  private SimpleExoPlayer playerA7;
  private SimpleExoPlayer playerA13;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    //For Notification

    if (!OneSignal.getDeviceState().areNotificationsEnabled())
      OneSignal.addTrigger("showPrompt", "true");

    layout = findViewById(R.id.drawer);
    menu_open = findViewById(R.id.openMenu);
    progressBar = findViewById(R.id.progress_bar);

    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);


    // Opens the drawer from the start edge, which is the left in left-to-right layouts and the
    // right in right-to-left ones.
    menu_open.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        layout.openDrawer(GravityCompat.START);
      }
    });


    FrameLayout midPlaceContainer = findViewById(R.id.native_mid_frame_layout);
    TextView tvNativeNotify = findViewById(R.id.tv_native_ad_notify);
    FrameLayout midNativeAdContainer = findViewById(R.id.mid_native_ad_container);
    ShimmerFrameLayout midNativeAdShimmerView = findViewById(R.id.mid_native_ad_shimmer_view);
    // Passes the four views of the mid-screen ad slot and this activity to the native ad manager.
    // The views are the outer frame, the notice text, the ad container and the shimmer view.
    NativeAdManager.INSTANCE.showNativeAdmob(midPlaceContainer, tvNativeNotify, midNativeAdContainer, midNativeAdShimmerView, this);

    FrameLayout bannerView = findViewById(R.id.banner_container);
    // Loads a banner ad into banner_container.
    BannerAdManager.INSTANCE.showBannerAdmob(this, bannerView);


  }

  /**
   * Builds a new player for the A1 preview and starts streaming. onResume calls it, so
   * releasePlayer must have run since the previous call, or the old player is replaced without
   * being released.
   */
  private void initializeA1Player() {
    playerViewA1 = findViewById(R.id.a1_player);
    playerA1 = new SimpleExoPlayer.Builder(this).build();
    playerViewA1.setPlayer(playerA1);
    // Shows the buffering spinner only while playback is wanted and data is still loading, not
    // while paused.
    playerViewA1.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);

    // Util.getUserAgent builds the HTTP user agent from the given name plus device and library
    // information.
    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
        Util.getUserAgent(this, "Adcore"));

    // A progressive source reads the single MP4 file as one stream, with no adaptive bitrate
    // switching.
    MediaSource mediaSource = new ProgressiveMediaSource
        .Factory(dataSourceFactory)
        .createMediaSource(Uri.parse("https://www.webcam-autoroute.eu/videos/livestream_A1.mp4"));

    // prepare starts loading, and setPlayWhenReady(true) then lets playback begin as soon as
    // enough data is buffered, without a tap.
    playerA1.prepare(mediaSource);
    playerA1.setPlayWhenReady(true);
    // Both callbacks only forward to the interface's default methods and add no behaviour of their
    // own.
    playerA1.addListener(new Player.EventListener() {
      @Override
      public void onPlayerError(ExoPlaybackException error) {
        Player.EventListener.super.onPlayerError(error);
      }

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
      }
    });
  }

  /**
   * Sets up the A3 player the same way as A1. It also attaches the click handlers for all six
   * preview tiles. Because onResume calls this method each time, the handlers are set again on
   * every resume, and each one replaces the previous handler on its tile.
   */
  private void initializeA3Player() {
    playerViewA3 = findViewById(R.id.a3_player);
    playerA3 = new SimpleExoPlayer.Builder(this).build();
    playerViewA3.setPlayer(playerA3);
    playerViewA3.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);

    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
        Util.getUserAgent(this, "Adcore"));

    MediaSource mediaSource = new ProgressiveMediaSource
        .Factory(dataSourceFactory)
        .createMediaSource(Uri.parse("https://www.webcam-autoroute.eu/videos/livestream_A3.mp4"));

    playerA3.prepare(mediaSource);
    playerA3.setPlayWhenReady(true);
    playerA3.addListener(new Player.EventListener() {
      @Override
      public void onPlayerError(ExoPlaybackException error) {
        Player.EventListener.super.onPlayerError(error);
      }

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
      }
    });


    // Tile layouts around the six previews. Tapping a tile opens the matching video activity.
    ConstraintLayout lyt_a1, lyt_a3, lyt_a4, lyt_a6, lyt_a7, lyt_a13;

    lyt_a1 = findViewById(R.id.lyt_a1);
    lyt_a3 = findViewById(R.id.lyt_a3);
    lyt_a4 = findViewById(R.id.lyt_a4);
    lyt_a6 = findViewById(R.id.lyt_a6);
    lyt_a7 = findViewById(R.id.lyt_a7);
    lyt_a13 = findViewById(R.id.lyt_a13);


    lyt_a1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {



        // The video activity starts only when this callback fires, after the interstitial step has
        // finished.
        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A1_Video.class);
            startActivity(intent);
          }
        });
      }
    });

    // The remaining tiles follow the same pattern, each with its own target activity.
    lyt_a3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {


        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A3_Video.class);
            startActivity(intent);
          }
        });
      }
    });

    lyt_a4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A4_Video.class);
            startActivity(intent);
          }
        });
      }
    });

    lyt_a6.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {


        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A6_Video.class);
            startActivity(intent);
          }
        });
      }
    });

    lyt_a7.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A7_Video.class);
            startActivity(intent);
          }
        });
      }
    });

    lyt_a13.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {


        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A13_Video.class);
            startActivity(intent);
          }
        });
      }
    });


  }

  /**
   * Player setup for A4. The A6, A7 and A13 methods below repeat it, changing only the view id and
   * the stream URL.
   */
  private void initializeA4Player() {
    playerViewA4 = findViewById(R.id.a4_player);
    playerA4 = new SimpleExoPlayer.Builder(this).build();
    playerViewA4.setPlayer(playerA4);
    playerViewA4.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);

    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
        Util.getUserAgent(this, "Adcore"));

    MediaSource mediaSource = new ProgressiveMediaSource
        .Factory(dataSourceFactory)
        .createMediaSource(Uri.parse("https://www.webcam-autoroute.eu/videos/livestream_A4.mp4"));

    playerA4.prepare(mediaSource);
    playerA4.setPlayWhenReady(true);
    playerA4.addListener(new Player.EventListener() {
      @Override
      public void onPlayerError(ExoPlaybackException error) {
        Player.EventListener.super.onPlayerError(error);
      }

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
      }
    });
  }

  private void initializeA6Player() {
    playerViewA6 = findViewById(R.id.a6_player);
    playerA6 = new SimpleExoPlayer.Builder(this).build();
    playerViewA6.setPlayer(playerA6);
    playerViewA6.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);

    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
        Util.getUserAgent(this, "Adcore"));

    MediaSource mediaSource = new ProgressiveMediaSource
        .Factory(dataSourceFactory)
        .createMediaSource(Uri.parse("https://www.webcam-autoroute.eu/videos/livestream_A6.mp4"));

    playerA6.prepare(mediaSource);
    playerA6.setPlayWhenReady(true);
    playerA6.addListener(new Player.EventListener() {
      @Override
      public void onPlayerError(ExoPlaybackException error) {
        Player.EventListener.super.onPlayerError(error);
      }

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
      }
    });
  }

  private void initializeA7Player() {
    playerViewA7 = findViewById(R.id.a7_player);
    playerA7 = new SimpleExoPlayer.Builder(this).build();
    playerViewA7.setPlayer(playerA7);
    playerViewA7.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);

    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
        Util.getUserAgent(this, "Adcore"));

    MediaSource mediaSource = new ProgressiveMediaSource
        .Factory(dataSourceFactory)
        .createMediaSource(Uri.parse("https://www.webcam-autoroute.eu/videos/livestream_A7.mp4"));

    playerA7.prepare(mediaSource);
    playerA7.setPlayWhenReady(true);
    playerA7.addListener(new Player.EventListener() {
      @Override
      public void onPlayerError(ExoPlaybackException error) {
        Player.EventListener.super.onPlayerError(error);
      }

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
      }
    });
  }

  /**
   * Last of the six initializers. onResume calls them in the order A1, A3, A4, A6, A7, A13.
   */
  private void initializeA13Player() {
    playerViewA13 = findViewById(R.id.a13_player);
    playerA13 = new SimpleExoPlayer.Builder(this).build();
    playerViewA13.setPlayer(playerA13);
    playerViewA13.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);

    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
        Util.getUserAgent(this, "Adcore"));

    MediaSource mediaSource = new ProgressiveMediaSource
        .Factory(dataSourceFactory)
        .createMediaSource(Uri.parse("https://www.webcam-autoroute.eu/videos/livestream_A13.mp4"));

    playerA13.prepare(mediaSource);
    playerA13.setPlayWhenReady(true);
    playerA13.addListener(new Player.EventListener() {
      @Override
      public void onPlayerError(ExoPlaybackException error) {
        Player.EventListener.super.onPlayerError(error);
      }

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
      }
    });
  }

  /**
   * Tears down all six players. Each view is detached first so it no longer holds a player that is
   * about to be released. The player then frees its decoders and network connection, and the field
   * is set to null. Every view and player is dereferenced without a null check, so this relies on
   * onResume having run all six initializers since the last release.
   */
  private void releasePlayer() {
    playerViewA1.setPlayer(null);
    playerA1.release();
    playerA1 = null;

    playerViewA3.setPlayer(null);
    playerA3.release();
    playerA3 = null;

    playerViewA4.setPlayer(null);
    playerA4.release();
    playerA4 = null;

    playerViewA6.setPlayer(null);
    playerA6.release();
    playerA6 = null;

    playerViewA7.setPlayer(null);
    playerA7.release();
    playerA7 = null;

    playerViewA13.setPlayer(null);
    playerA13.release();
    playerA13 = null;
  }

  /**
   * Maps each drawer item to a target activity. Every item except open_timeline opens through the
   * interstitial callback, while open_timeline starts Lyon directly. An id that matches no case
   * still falls through to closing the drawer. Returning true marks the item as handled.
   */
  @Override
  public boolean onNavigationItemSelected(@NonNull MenuItem item) {
    switch (item.getItemId()) {
      case R.id.open_A1: {
        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A1_Video.class);
            startActivity(intent);
          }
        });
      }
      // A break placed after the case braces ends the switch just as the breaks inside the braces
      // do in the bypass and fuel cases.
      break;

      case R.id.open_A3: {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A3_Video.class);
            startActivity(intent);
          }
        });
      }
      break;

      case R.id.open_A4: {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A4_Video.class);
            startActivity(intent);
          }
        });
      }
      break;

      case R.id.open_A6: {


        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A6_Video.class);
            startActivity(intent);
          }
        });
      }
      break;

      case R.id.open_A7: {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A7_Video.class);
            startActivity(intent);
          }
        });
      }
      break;

      case R.id.open_A13: {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, A13_Video.class);
            startActivity(intent);
          }
        });
      }
      break;

      // From here on, items open screens other than the six highway videos, still through the
      // interstitial step.
      case R.id.open_A31: {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, LuxToFrHighwayActivity.class);
            startActivity(intent);
          }
        });
      }
      break;

      case R.id.open_E411: {
        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, BeToLuxHighwayActivity.class);
            startActivity(intent);
          }
        });
      }
      break;


      case R.id.open_bypass_info: {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, BypassDetailActivity.class);
            startActivity(intent);
          }
        });
        break;
      }

      case R.id.item_fuel_price: {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, FuelPriceActivity.class);
            startActivity(intent);
          }
        });
        break;
      }

      case R.id.item_police_control: {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            Intent intent = new Intent(MainActivity.this, PoliceControlActivity.class);
            startActivity(intent);
          }
        });
      }
      break;

      case R.id.item_settings: {

        InterstitialAdManager.showInterstitialAdWithClickCount(MainActivity.this, new InterstitialAdCallback() {
          @Override
          public void onDismissedOrFailed() {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
          }
        });
      }
      break;

      // The only entry that skips the interstitial step and starts its activity immediately.
      case R.id.open_timeline: {
        startActivity(new Intent(MainActivity.this, Lyon.class));
      }
      break;
    }
    // Runs for every selection, matched or not. The target activity may start later, when the
    // callback fires.
    layout.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Back first closes an open drawer. Only when the drawer is already closed does it fall through
   * to the default handling, which leaves the screen.
   */
  @Override
  public void onBackPressed() {

    if (layout.isDrawerOpen(GravityCompat.START)) {
      layout.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Releasing here stops all six network streams whenever the activity pauses. onResume builds
   * them again.
   */
  @Override
  protected void onPause() {
    super.onPause();
    releasePlayer();
  }

  /**
   * Builds six new players each time. Every stream therefore restarts from its beginning rather
   * than from an earlier playback position.
   */
  @Override
  protected void onResume() {
    super.onResume();
    initializeA1Player();
    initializeA3Player();
    initializeA4Player();
    initializeA6Player();
    initializeA7Player();
    initializeA13Player();

    // Logs a screen_view event on every resume, so returning from a video activity counts as
    // another view of this screen.
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Mozaiqe");
    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
    FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,bundle);

  }
}
