/*
 * Splash screen that starts loading an interstitial ad, then after 5000 ms opens MainActivity if
 * PRIVACY was accepted, or PrivacyActivity otherwise, and finishes itself.
 */
package com.ixvoro.info_traffic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvoro.info_traffic.adsformats.InterstitialAdManager;

public class SplashActivity extends AppCompatActivity {
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        InterstitialAdManager.loadAdInterstitialAdmob(this);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Read when the delay ends, so the value stored at that moment decides the next
                // screen.
                boolean privacyAccepted = SharePrefManager.getPrefBoolean(SplashActivity.this, SharePrefManager.PRIVACY, false);
                if (privacyAccepted) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                } else{
                    startActivity(new Intent(SplashActivity.this, PrivacyActivity.class));
                }
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return to it.
                finish();
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash with Back during the delay opens no other screen.
        handler.removeCallbacksAndMessages(null);
    }
}
