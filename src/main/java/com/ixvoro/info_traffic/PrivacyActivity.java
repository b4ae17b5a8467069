/*
 * Shows the terms and privacy text as HTML with tappable links. Agreeing stores PRIVACY as true,
 * opens MainActivity and finishes this screen so Back cannot return to it. Each resume logs a
 * screen view.
 */
package com.ixvoro.info_traffic;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.text.HtmlCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        TextView homeText = findViewById(R.id.tv_privacy);
        homeText.setText(HtmlCompat.fromHtml(getString(R.string.terms_and_privacy), HtmlCompat.FROM_HTML_MODE_LEGACY));
        homeText.setMovementMethod(LinkMovementMethod.getInstance());

        AppCompatButton ivAgree = findViewById(R.id.btn_agree);
        ivAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same key that SplashActivity checks to skip this screen, and that MyApp reads
                // only when the process starts.
                SharePrefManager.setPrefBoolean(PrivacyActivity.this, SharePrefManager.PRIVACY, true);
                Intent intent = new Intent(PrivacyActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Track that the user have seen the privacy screen.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Privacy Screen");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PrivacyActivity");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
}
