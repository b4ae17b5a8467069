/*
 * Shows a remote web page inside a WebView with JavaScript and zoom enabled, beside the same
 * navigation drawer used by the other screens. onCreate sets up the drawer, shows a progress bar,
 * starts the page load and attaches a WebViewClient that hides the bar when a page finishes. Some
 * drawer entries start their screen immediately, while others wait for an interstitial ad
 * callback. The timeline entry reloads the current page instead of opening a new screen, and
 * onResume logs a screen view to Firebase Analytics.
 */
package com.ixvoro.info_traffic;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvoro.info_traffic.adsformats.InterstitialAdManager;
import com.ixvoro.info_traffic.interfaces.InterstitialAdCallback;

public class Lyon extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate and reused by the navigation handler to reload the page.
     */
    private WebView myWebView;
    private ProgressBar progressBar;
    private DrawerLayout layout;
    private ImageView menu_open;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyon);

        progressBar = findViewById(R.id.progress_bar);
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

        myWebView = findViewById(R.id.webView);
        final WebSettings webSettings = myWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // The value is a percentage, so the page opens at twice its default scale.
        myWebView.setInitialScale(200);
        // Enabled before loadUrl so the first page load already runs its scripts.
        webSettings.setJavaScriptEnabled(true);
        progressBar.setVisibility(View.VISIBLE);
        // Loading is asynchronous, so attaching the client on the next statement still happens
        // before onPageFinished can be delivered.
        myWebView.loadUrl("https://www.highway-cams.example/facebook_timeline.html");


        myWebView.setWebViewClient(new WebViewClient() {
            // Runs for each finished page load, including reloads; it only hides the bar, and
            // nothing here shows it again.
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Police control, fuel price, the A7, A1, A3, A4 and A13 items and open_Main start their
     * screen immediately. Settings, A31, E411 and bypass info go through an interstitial ad first,
     * and the drawer closes before that callback runs.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.item_police_control:
                startActivity(new Intent(this, PoliceControlActivity.class));
                break;
            case R.id.item_fuel_price:
                startActivity(new Intent(this, FuelPriceActivity.class));
                break;
            case R.id.item_settings:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(Lyon.this, SettingsActivity.class));
                    }
                });
                break;
            case R.id.open_A7:
                startActivity(new Intent(this, A7_Video.class));
                break;
            case R.id.open_A1:
                startActivity(new Intent(this, A1_Video.class));
                break;
            case R.id.open_A3:
                startActivity(new Intent(this, A3_Video.class));
                break;
            case R.id.open_A4:
                startActivity(new Intent(this, A4_Video.class));
                break;
            case R.id.open_A31:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(Lyon.this, LuxToFrHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_A13:
                startActivity(new Intent(this, A13_Video.class));
                break;
            case R.id.open_E411:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(Lyon.this, BeToLuxHighwayActivity.class));
                    }
                });
                break;
            case R.id.open_timeline:
                // This screen is the timeline, so selecting it refreshes the page rather than
                // stacking another copy of the activity.
                myWebView.reload();
                break;
            case R.id.open_bypass_info:
                InterstitialAdManager.showInterstitialAdWithClickCount(this, new InterstitialAdCallback() {
                    @Override
                    public void onDismissedOrFailed() {
                        startActivity(new Intent(Lyon.this, BypassDetailActivity.class));
                    }
                });
                break;
            case R.id.open_Main:
                Intent intent = new Intent(Lyon.this, MainActivity.class);
                // Same drawer-selection extra the fuel price screen sends, so MainActivity opens
                // on the same entry from either screen.
                intent.putExtra("DRAWER_SELECTION", "Moza\u00efque");
                startActivity(intent);
                break;
        }

        layout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        // Recorded on every resume, under a screen name different from the class name.
        super.onResume();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "FB new Feed");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Lyon");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

}
