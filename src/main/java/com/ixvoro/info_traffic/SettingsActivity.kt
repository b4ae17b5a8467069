/*
 * Builds a settings screen with nine notification switches, a link to the privacy policy, and a
 * side drawer for moving to other screens. When the screen is created, each switch is set from
 * SharedPref before any listener is attached. After that, every toggle stores the new value and
 * adds or removes a matching OneSignal tag. Most drawer choices go through InterstitialAdManager,
 * and the next activity starts only in its callback. Each onResume logs a Firebase screen_view
 * event.
 */
package com.ixvoro.info_traffic

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixvoro.info_traffic.adsformats.InterstitialAdManager
import com.ixvoro.info_traffic.interfaces.InterstitialAdCallback
import com.ixvoro.info_traffic.utility.SharedPref
import com.onesignal.OneSignal

/**
 * Implements the drawer listener itself, so onCreate can register this instance directly with the
 * NavigationView.
 */
class SettingsActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Each switch has its own SharedPref key and OneSignal tag key. Both are set in the listeners
     * that onCreate attaches.
     */
    private lateinit var a1SwNotification: Switch
    private lateinit var a3SwNotification: Switch
    private lateinit var a4SwNotification: Switch
    private lateinit var a6SwNotification: Switch
    private lateinit var a7SwNotification: Switch
    private lateinit var a13SwNotification: Switch
    private lateinit var policeSwNotification: Switch
    private lateinit var prixSwNotification: Switch
    private lateinit var bypassSwNotification: Switch

    /**
     * These are lateinit, so they must be assigned in onCreate before either click handler or
     * onNavigationItemSelected reads them.
     */
    private lateinit var btnOpenMenu: ImageView
    private lateinit var tvPrivacyPolicy: TextView
    private lateinit var layout: DrawerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // These lookups must follow setContentView, because the views only exist once
        // activity_settings has been inflated.
        a1SwNotification = findViewById(R.id.a1_sw_notification)
        a3SwNotification = findViewById(R.id.a3_sw_notification)
        a4SwNotification = findViewById(R.id.a4_sw_notification)
        a6SwNotification = findViewById(R.id.a6_sw_notification)
        a7SwNotification = findViewById(R.id.a7_sw_notification)
        a13SwNotification = findViewById(R.id.a13_sw_notification)
        policeSwNotification = findViewById(R.id.police_sw_notification)
        prixSwNotification = findViewById(R.id.prix_sw_notification)
        bypassSwNotification = findViewById(R.id.bypass_sw_notification)

        tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy)
        btnOpenMenu = findViewById(R.id.openMenu)
        layout = findViewById(R.id.drawer)

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // Opening the drawer from the START edge matches the closeDrawer(START) call at the end of
        // onNavigationItemSelected.
        btnOpenMenu.setOnClickListener {
            layout.openDrawer(GravityCompat.START)
        }

        // Setting Saved States
        a1SwNotification.isChecked = SharedPref.getSavedValue("A_1", false)
        // The saved states are all applied before any listener is attached, so restoring them
        // never writes back to SharedPref or resends OneSignal tags. A key that was never saved
        // defaults to false, which shows the switch as off.
        a3SwNotification.isChecked = SharedPref.getSavedValue("A_3", false)
        a4SwNotification.isChecked = SharedPref.getSavedValue("A_4", false)
        a6SwNotification.isChecked = SharedPref.getSavedValue("A_6", false)
        a7SwNotification.isChecked = SharedPref.getSavedValue("A_7", false)
        a13SwNotification.isChecked = SharedPref.getSavedValue("A_13", false)
        policeSwNotification.isChecked = SharedPref.getSavedValue("POLICE_INFO", false)
        prixSwNotification.isChecked = SharedPref.getSavedValue("FUEL_PRICE", false)
        bypassSwNotification.isChecked = SharedPref.getSavedValue("BYPASS", false)

        // Switch Listeners

        a1SwNotification.setOnCheckedChangeListener { _, checked ->
            SharedPref.saveValue("A_1", checked)
            // The value is persisted before the tag changes. For example, turning A1 on stores
            // A_1=true and sends the tag Highway1=A1. Turning it off stores false and deletes the
            // Highway1 tag instead of sending an empty value.
            if (checked) OneSignal.sendTag("Highway1", "A1")
            else OneSignal.deleteTag("Highway1")
        }

        // The same pattern is repeated for A3, A4, A6, A7 and A13. Each uses its own A_n
        // preference key and a HighwayN tag whose value is the switch's label string.
        a3SwNotification.setOnCheckedChangeListener { _, checked ->
            SharedPref.saveValue("A_3", checked)
            if (checked) OneSignal.sendTag("Highway3", "A3")
            else OneSignal.deleteTag("Highway3")
        }

        a4SwNotification.setOnCheckedChangeListener { _, checked ->
            SharedPref.saveValue("A_4", checked)
            if (checked) OneSignal.sendTag("Highway4", "A4")
            else OneSignal.deleteTag("Highway4")
        }

        a6SwNotification.setOnCheckedChangeListener { _, checked ->
            SharedPref.saveValue("A_6", checked)
            if (checked) OneSignal.sendTag("Highway6", "A6")
            else OneSignal.deleteTag("Highway6")
        }

        a7SwNotification.setOnCheckedChangeListener { _, checked ->
            SharedPref.saveValue("A_7", checked)
            if (checked) OneSignal.sendTag("Highway7", "A7")
            else OneSignal.deleteTag("Highway7")
        }

        a13SwNotification.setOnCheckedChangeListener { _, checked ->
            SharedPref.saveValue("A_13", checked)
            if (checked) OneSignal.sendTag("Highway13", "A13")
            else OneSignal.deleteTag("Highway13")
        }

        // Unlike the A switches, the tag value here is the fixed string On. Only whether the tag
        // is present carries the choice.
        policeSwNotification.setOnCheckedChangeListener { _, checked ->
            SharedPref.saveValue("POLICE_INFO", checked)
            if (checked) OneSignal.sendTag("PoliceInfo", "On")
            else OneSignal.deleteTag("PoliceInfo")
        }

        prixSwNotification.setOnCheckedChangeListener { _, checked ->
            SharedPref.saveValue("FUEL_PRICE", checked)
            if (checked) OneSignal.sendTag("FuelPrice", "On")
            else OneSignal.deleteTag("FuelPrice")
        }

        // The preference key and the tag key are the same string here, while the other switches
        // use two different names.
        bypassSwNotification.setOnCheckedChangeListener { _, checked ->
            SharedPref.saveValue("BYPASS", checked)
            if (checked) OneSignal.sendTag("BYPASS", "On")
            else OneSignal.deleteTag("BYPASS")
        }

        // Reads the address from the privacy_url string resource and starts an ACTION_VIEW intent,
        // so whichever installed app handles that URI opens it.
        tvPrivacyPolicy.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)))
            startActivity(intent)
        }
    }

    /**
     * Runs on every return to the foreground, including coming back from screens opened through
     * the drawer. One screen_view event is logged each time, not only when the activity is
     * created.
     */
    override fun onResume() {
        super.onResume()

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Settings Screen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SettingsActivity")
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * Every item except open_timeline goes through the ad manager, and its target activity starts
     * only in onDismissedOrFailed. Navigation therefore waits until the ad is dismissed or fails.
     * An id that no branch matches does nothing except close the drawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when(item.itemId) {
            R.id.item_fuel_price -> {
                // The anonymous callback object is the only place where the fuel price screen is
                // launched. If the manager never calls onDismissedOrFailed, no navigation happens.
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        // Inside the object expression, this refers to the callback, so the
                        // qualified this@SettingsActivity is needed to supply the Context.
                        val intent = Intent(this@SettingsActivity, FuelPriceActivity::class.java)
                        startActivity(intent)
                    }
                })
            }

            R.id.item_police_control -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@SettingsActivity, PoliceControlActivity::class.java)
                        startActivity(intent)
                    }
                })
            }

            // The A1, A13, A3, A4 and A6 branches follow the same pattern, each starting its own
            // video activity.
            R.id.open_A1 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@SettingsActivity, A1_Video::class.java)
                        startActivity(intent)
                    }
                })
            }

            R.id.open_A13 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@SettingsActivity, A13_Video::class.java)
                        startActivity(intent)
                    }
                })
            }

            R.id.open_A3 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@SettingsActivity, A3_Video::class.java)
                        startActivity(intent)
                    }
                })
            }

            R.id.open_A4 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@SettingsActivity, A4_Video::class.java)
                        startActivity(intent)
                    }
                })
            }

            R.id.open_A6 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@SettingsActivity, A6_Video::class.java)
                        startActivity(intent)
                    }
                })
            }
            // The E411 menu id opens BeToLuxHighwayActivity, so the item id and the class name do
            // not match.
            R.id.open_E411 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@SettingsActivity, BeToLuxHighwayActivity::class.java)
                        startActivity(intent)
                    }
                })
            }

            R.id.open_bypass_info -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@SettingsActivity, BypassDetailActivity::class.java)
                        startActivity(intent)
                    }
                })
            }

            R.id.open_Main -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@SettingsActivity, MainActivity::class.java)
                        // This is the only destination that receives an extra: DRAWER_SELECTION
                        // with the value Mozaïque.
                        intent.putExtra("DRAWER_SELECTION", "Mozaïque")
                        startActivity(intent)
                    }
                })
            }

            // The timeline item starts Lyon at once, without calling InterstitialAdManager.
            R.id.open_timeline -> {
                val intent = Intent(this, Lyon::class.java)
                startActivity(intent)
            }
        }

        // Runs on every call and right away, so the drawer closes before any ad callback fires.
        layout.closeDrawer(GravityCompat.START)
        // Returning true tells NavigationView the item was handled, so it shows that item as
        // selected.
        return true
    }
}
