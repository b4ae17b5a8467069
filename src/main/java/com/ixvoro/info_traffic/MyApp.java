/*
 * Sets up the process-wide services when the app starts: preferences, the Google Mobile Ads SDK,
 * OneSignal push and an app open ad manager. It then brings OneSignal tags in line with the
 * notification switches saved in SharedPref. A tapped notification is routed by its HighwayId
 * value to one of the screens. Activity lifecycle callbacks record the last non-ad activity in
 * currentActivity. The process lifecycle observer uses that activity to show an app open ad
 * whenever the app returns to the foreground.
 */
package com.ixvoro.info_traffic;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.ixvoro.info_traffic.adsformats.AppOpenAdManager;
import com.ixvoro.info_traffic.utility.SharedPref;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Passed to OneSignal.setAppId in onCreate, right after initWithContext.
     */
    public static final String ONE_SIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    private AppOpenAdManager appOpenAdManager;
    /**
     * Null until the first activity starts, so onMoveToForeground shows nothing before then.
     */
    private Activity currentActivity;
    /**
     * Filled once in onCreate from the PRIVACY preference and not re-read afterwards, so
     * onMoveToForeground sees the value from process start.
     */
    private boolean privacyAccepted = false;


    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before the SharedPref.getSavedValue calls further down, which read the saved
        // switch states through it.
        SharedPref.init(this);

        // Makes onActivityStarted run for each activity, keeping currentActivity up to date.
        registerActivityLifecycleCallbacks(this);
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // ProcessLifecycleOwner sends ON_START when the app's first activity starts after the app
        // was in the background, which triggers onMoveToForeground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Application.onCreate runs before any activity, so the manager exists before
        // onActivityStarted reads its isShowingAd flag.
        appOpenAdManager = new AppOpenAdManager();
        privacyAccepted = SharePrefManager.getPrefBoolean(this, SharePrefManager.PRIVACY, false);



        // The context is given first, then the app id, before the handler and tag calls that
        // follow.
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONE_SIGNAL_APP_ID);
        OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
            @Override
            public void notificationOpened(OSNotificationOpenedResult result) {
                // Handle Notification Click or Action

                JSONObject data = result.getNotification().getAdditionalData();

                // When a notification carries no additional data, tapping it starts nothing from
                // here.
                if (data != null) {
                    try {
                        // getString throws JSONException when HighwayId is absent, so such
                        // payloads end in the catch block, which opens the main screen. An empty
                        // value opens the main screen too.
                        if (!data.getString("HighwayId").isEmpty()) {
                            String highwayId = data.getString("HighwayId");
                            // Values not listed in handleOneSignalNavigation start no screen.
                            handleOneSignalNavigation(highwayId);
                        } else {
                            Intent intentMain = new Intent(MyApp.this, MainActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                            // Application context rather than from an activity.
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentMain);
                        }
                    } catch (JSONException e) {
                        // Reached when HighwayId is missing or not readable as a string; the user
                        // then lands on MainActivity.
                        Toast.makeText(MyApp.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(MyApp.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        e.printStackTrace();
                    }
                }
            }
        });

        // Each saved switch maps to one OneSignal tag. The tag is sent when the switch is on and
        // deleted otherwise, so the tags match the stored settings on every launch. For example,
        // A_1 true gives tag Highway1=A1, and A_1 false removes Highway1.
        if (SharedPref.getSavedValue("A_1", false)) {
            OneSignal.sendTag("Highway1", "A1");
        } else {
            OneSignal.deleteTag("Highway1");
        }

        if (SharedPref.getSavedValue("A_3", false)) {
            OneSignal.sendTag("Highway3", "A3");
        } else {
            OneSignal.deleteTag("Highway3");
        }

        if (SharedPref.getSavedValue("A_4", false)) {
            OneSignal.sendTag("Highway4", "A4");
        } else {
            OneSignal.deleteTag("Highway4");
        }

        if (SharedPref.getSavedValue("A_6", false)) {
            OneSignal.sendTag("Highway6", "A6");
        } else {
            OneSignal.deleteTag("Highway6");
        }
        if (SharedPref.getSavedValue("A_7", false)) {
            OneSignal.sendTag("Highway7", "A7");
        } else {
            OneSignal.deleteTag("Highway7");
        }
        if (SharedPref.getSavedValue("A_13", false)) {
            OneSignal.sendTag("Highway13", "A13");
        } else {
            OneSignal.deleteTag("Highway13");
        }

        // POLICE_INFO is also written by the switch in PoliceControlActivity, which sends or
        // deletes the same PoliceInfo tag at once.
        if (SharedPref.getSavedValue("POLICE_INFO", false)) {
            OneSignal.sendTag("PoliceInfo", "On");
        } else {
            OneSignal.deleteTag("PoliceInfo");
        }
        if (SharedPref.getSavedValue("FUEL_PRICE", false)) {
            OneSignal.sendTag("FuelPrice", "On");
        } else {
            OneSignal.deleteTag("FuelPrice");
        }
        // Here the tag key is the same as the preference key, BYPASS, and the value is "On".
        if (SharedPref.getSavedValue("BYPASS", false)) {
            OneSignal.sendTag("BYPASS", "On");
        } else {
            OneSignal.deleteTag("BYPASS");
        }

    }

    /**
     * Maps a HighwayId value to a screen and starts it in a new task. "Home" opens MainActivity,
     * the highway codes open their video screens, and "Contournement", "FuelPrice" and
     * "PoliceControl" open the bypass, fuel price and police screens. Any other value matches no
     * case, and nothing opens.
     */
    private void handleOneSignalNavigation(String data) {

        switch (data) {
            case "Home":
                Intent intentHome = new Intent(MyApp.this, MainActivity.class);
                intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentHome);
                break;

            case "A1":
                Intent intent = new Intent(MyApp.this, A1_Video.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case "A3":
                Intent intentA3 = new Intent(MyApp.this, A3_Video.class);
                intentA3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentA3);
                break;
            case "A4":
                Intent intentA4 = new Intent(MyApp.this, A4_Video.class);
                intentA4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentA4);
                break;
            case "A6":
                Intent intentA6 = new Intent(MyApp.this, A6_Video.class);
                intentA6.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentA6);
                break;
            case "A7":
                Intent intentA7 = new Intent(MyApp.this, A7_Video.class);
                intentA7.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentA7);
                break;
            case "A13":
                Intent intentA13 = new Intent(MyApp.this, A13_Video.class);
                intentA13.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentA13);
                break;
            case "Contournement":
                Intent intentContournement = new Intent(MyApp.this, BypassDetailActivity.class);
                intentContournement.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentContournement);
                break;
            case "FuelPrice":
                Intent fuelPrice = new Intent(MyApp.this, FuelPriceActivity.class);
                fuelPrice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fuelPrice);
                break;
            case "PoliceControl":
                Intent policeControl = new Intent(MyApp.this, PoliceControlActivity.class);
                policeControl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(policeControl);
                break;
        }
    }

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Show the ad (if available) when the app moves to foreground.
        if (currentActivity != null && privacyAccepted) {
            // Needs both a recorded activity and privacy accepted at process start; the dismissal
            // callback does nothing.
            appOpenAdManager.showAdIfAvailable(
                    currentActivity,
                    () -> {
                        // Empty because the user will go back to the activity that shows the ad.
                    }
            );
        }
    }

    /** ActivityLifecycleCallback methods. */
    @Override
    public void onActivityStarted(Activity activity) {
        // An ad activity is started when an ad is showing, which could be AdActivity class from Google
        // SDK or another activity class implemented by a third party mediation partner. Updating the
        // currentActivity only when an ad is not showing will ensure it is not an ad activity, but the
        // one that shows the ad.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    /**
     * The remaining callbacks are required by ActivityLifecycleCallbacks and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityPaused(Activity activity) {}
}
