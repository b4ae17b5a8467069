/*
 * Shows one screen of the app: a fixed list of thirteen webcam entries, each pairing a title with
 * an image URL, plus one travel-time value fetched over the network. onCreate binds the views,
 * builds the list once, starts the travel-time request and attaches the list to the RecyclerView.
 * Pull-to-refresh repeats the request and the adapter binding. The request's Retrofit callback
 * drives the refresh spinner and the two text views. A switch stores its state in SharedPref and
 * adds or removes a OneSignal tag, and the drawer menu opens other screens, most of them only
 * after an interstitial ad callback.
 */
package com.ixvoro.info_traffic

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ixvoro.info_traffic.adapter.BypassInfoAdapter
import com.ixvoro.info_traffic.adsformats.BannerAdManager
import com.ixvoro.info_traffic.adsformats.InterstitialAdManager
import com.ixvoro.info_traffic.interfaces.HighwayInfoService
import com.ixvoro.info_traffic.interfaces.InterstitialAdCallback
import com.ixvoro.info_traffic.model.BypassInfo
import com.ixvoro.info_traffic.model.TravelTime
import com.ixvoro.info_traffic.utility.SharedPref
import com.onesignal.OneSignal

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Implementing the listener lets the drawer's NavigationView report item clicks to
 * onNavigationItemSelected.
 */
class BypassDetailActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener  {

    /**
     * Built once in onCreate and never rebuilt, so each refresh rebinds these same thirteen
     * entries.
     */
    private lateinit var bypassInfoList: List<BypassInfo>
    private lateinit var recyclerView: RecyclerView
    /**
     * Reassigned on every getTravelTime call and used only to build that call's converter.
     */
    private lateinit var gson: Gson

    private lateinit var tvTravelTime: TextView
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var scrollView: ScrollView
    private lateinit var swNotification: Switch
    private lateinit var tvLoadingData: TextView
    private lateinit var btnOpenMenu: ImageView
    /**
     * The drawer that the menu button opens and that each navigation click closes.
     */
    private lateinit var layout: DrawerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bypass_detail)

        val bannerContainer = findViewById<FrameLayout>(R.id.banner_container)
        BannerAdManager.showBannerAdmob(this, bannerContainer)

        // Must run before createRecyclerView below, which reads this lateinit list and would throw
        // if it were unset.
        bypassInfoList = createBypassInfoList()

        tvTravelTime = findViewById(R.id.tv_travel_time)
        swipeToRefresh = findViewById(R.id.swipe_to_refresh)
        scrollView = findViewById(R.id.scroll_view)
        swNotification = findViewById(R.id.sw_notification)
        tvLoadingData = findViewById(R.id.tv_data_loading)
        btnOpenMenu = findViewById(R.id.openMenu)
        layout = findViewById(R.id.drawer)
        val navigationView: NavigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this@BypassDetailActivity)

        // Placed after swipeToRefresh and tvTravelTime are bound, because getTravelTime writes to
        // both at once and would throw on an uninitialized lateinit otherwise.
        getTravelTime()

        recyclerView = findViewById(R.id.rv_bypass_data)
        createRecyclerView()

        // Pull-to-refresh only triggers when the scroll view is at its top
        swipeToRefresh.setOnChildScrollUpCallback { _, _ ->
            if (scrollView.scrollY != 0) scrollView.canScrollVertically(-1) else false
        }

        // A pull starts a new network request for the travel time but does not reload the list. It
        // only attaches a fresh adapter over the existing entries.
        swipeToRefresh.setOnRefreshListener {
            getTravelTime()
            createRecyclerView()
        }

        // The saved state is applied before the listener is attached, so restoring it sends and
        // deletes no tag.
        swNotification.isChecked = SharedPref.getSavedValue("BYPASS", false)
        swNotification.setOnCheckedChangeListener { _, isChecked ->
            SharedPref.saveValue("BYPASS", isChecked)
            // Turning the switch on sends the tag with the value "On". Turning it off removes the
            // tag rather than storing an off value.
            if(isChecked) OneSignal.sendTag("BYPASS", "On")
            else OneSignal.deleteTag("BYPASS")
        }

        btnOpenMenu.setOnClickListener { layout.openDrawer(GravityCompat.START)  }

    }

    /**
     * Each call makes a new adapter. Setting it on the RecyclerView replaces any earlier adapter
     * and makes the list bind again from position 0.
     */
    private fun createRecyclerView() {
        val bypassInfoAdapter = BypassInfoAdapter(this@BypassDetailActivity, bypassInfoList)
        recyclerView.adapter = bypassInfoAdapter
        bypassInfoAdapter.notifyDataSetChanged()
    }

    /**
     * Shows the spinner, clears the old value and sends an asynchronous request. The callbacks
     * stop the spinner whether the request succeeds, comes back empty or fails.
     */
    private fun getTravelTime() {
        swipeToRefresh.isRefreshing = true
        // Lenient parsing lets Gson accept JSON that strict mode would reject.
        gson = GsonBuilder().setLenient().create()
        tvTravelTime.text = ""
        // A new Retrofit instance and service are built on every call, including every refresh.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.webcam-autoroute.eu/fr/api/node/79f61ee8-55f0-49dc-bb54-1f89522788fc/")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        val service = retrofit.create(
            HighwayInfoService::class.java
        )
        // On Android, Retrofit delivers these callbacks on the main thread, so they can change
        // views directly.
        service.getTravelTime().enqueue(object : Callback<TravelTime?> {
            override fun onResponse(call: Call<TravelTime?>, response: Response<TravelTime?>) {
                val travelTime = response.body()
                // A null body, such as from a non-2xx response, or a node without a value only stops
                // the spinner. The travel time stays blank because it was cleared before the
                // request, and the loading label stays visible.
                if (travelTime?.body?.und.isNullOrEmpty()) {
                    if (swipeToRefresh.isRefreshing) swipeToRefresh.isRefreshing = false
                    return
                }
                // Only the first entry's value is shown.
                val time = travelTime!!.body!!.und!![0].value
                tvTravelTime.text = time

                // The loading label is hidden only here. After one success it stays hidden, even
                // if a later refresh fails and leaves the time blank.
                tvLoadingData.visibility = View.GONE

                Log.d("TAG_HighwayNews", "onResponse Travel Time: $time")
                // Guarded so that a response arriving after the spinner has already stopped does
                // not set the flag again.
                if (swipeToRefresh.isRefreshing) swipeToRefresh.isRefreshing = false
            }

            override fun onFailure(call: Call<TravelTime?>, t: Throwable) {
                // A network or parsing failure only stops the spinner and logs the message,
                // leaving the time cleared.
                if (swipeToRefresh.isRefreshing) swipeToRefresh.isRefreshing = false
                Log.d("TAG_HighwayNews", "onResponse: " + t.message)
            }
        })
    }

    /**
     * Pairs two parallel lists by index. For example, index 0 joins the title "Kirchberg (A1 - BK
     * 9,5). Vers Gasperich" with the cccam_95 image. The loop follows url's size, so titles must
     * have at least as many entries or titles[index] throws. Any extra titles are ignored.
     */
    private fun createBypassInfoList(): List<BypassInfo> {
        val url: List<String> = listOf(
            "https://www.webcam-autoroute.eu/images/cccam_95.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_91.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_86.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_84.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_81.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_77.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_70.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_46.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_42.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_37.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_30.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_27.jpg",
            "https://www.webcam-autoroute.eu/images/cccam_21.jpg"
        )
        val titles: List<String> = listOf(
            "Kirchberg (A1 - BK 9,5). Vers Gasperich",
            "Tunnel Cents (A1 - BK 7,7). Vers Gasperich",
            "Tunnel Cents (A1 - BK 7). Vers Kirchberg",
            "Hamm (A1 - BK 6,4). Vers Kirchberg",
            "Itzig (A1 - BK 4,3). Vers Kirchberg",
            "Tunnel Howald (A1 - BK 2,4). Vers Gasperich",
            "Tunnel Howald (A1 - BK 1,4). Vers Kirchberg",
            "Croix de Gasperich (A1 - BK 0,3). Vers Kirchberg",
            "Croix de Gasperich (A6 - BK 0,7). Vers Kirchberg",
            "Croix de Cessange (A6 - BK 2,6). Vers Kirchberg",
            "Croix de Cessange (A6 - BK 3,5). Vers Kirchberg",
            "Bertrange (A6 - BK 4,9). Vers Belgique",
            "Bridel (A6 - BK 7,7). Vers Kirchberg"
        )

        // Each index adds exactly one entry, so the list keeps the order of the url list, 13
        // entries in all.
        val bypassInfoList: MutableList<BypassInfo> = ArrayList()
        for(index: Int in url.indices) {
            bypassInfoList.add(BypassInfo(titles[index], url[index] ))
        }

        return bypassInfoList
    }

    /**
     * Runs on every resume, including a return from a screen opened through the drawer, so one
     * visit can log several screen_view events.
     */
    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString("screen_name", "Contournement de Luxembourg")
        bundle.putString("screen_class", "BypassDetailActivity")
        FirebaseAnalytics.getInstance(this).logEvent("screen_view", bundle)
    }

    /**
     * Every branch except open_timeline calls startActivity only inside onDismissedOrFailed, so
     * the new screen opens after the interstitial is dismissed or fails. An id with no matching
     * branch only closes the drawer. Returning true for every item marks the click as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.item_police_control -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@BypassDetailActivity, PoliceControlActivity::class.java)
                        startActivity(intent)
                    }
                })

            }
            R.id.item_fuel_price -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        startActivity(Intent(this@BypassDetailActivity, FuelPriceActivity::class.java))
                    }
                })
            }
            R.id.item_settings -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        startActivity(Intent(this@BypassDetailActivity, SettingsActivity::class.java))
                    }
                })
            }
            R.id.open_A1 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        startActivity(Intent(this@BypassDetailActivity, A1_Video::class.java))
                    }
                })
            }
            R.id.open_A3 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        startActivity(Intent(this@BypassDetailActivity, A3_Video::class.java))
                    }
                })
            }
            R.id.open_A4 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        startActivity(Intent(this@BypassDetailActivity, A4_Video::class.java))
                    }
                })
            }
            R.id.open_A6 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        startActivity(Intent(this@BypassDetailActivity, A6_Video::class.java))
                    }
                })
            }
            R.id.open_A13 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        startActivity(Intent(this@BypassDetailActivity, A13_Video::class.java))
                    }
                })
            }
            R.id.open_E411 -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        startActivity(Intent(this@BypassDetailActivity, BeToLuxHighwayActivity::class.java))
                    }
                })
            }
            // The only branch that opens its screen at once, without going through
            // InterstitialAdManager.
            R.id.open_timeline -> {
                startActivity(Intent(this@BypassDetailActivity, Lyon::class.java))
            }
            R.id.open_Main -> {
                InterstitialAdManager.showInterstitialAdWithClickCount(this, object : InterstitialAdCallback {
                    override fun onDismissedOrFailed() {
                        val intent = Intent(this@BypassDetailActivity, MainActivity::class.java)

                        // Adds "Mozaïque" to the intent under the DRAWER_SELECTION key.
                        intent.putExtra("DRAWER_SELECTION", "Mozaïque")
                        startActivity(intent)
                    }
                })
            }
        }
        // Runs right after a branch is chosen, without waiting for the ad callback, so the drawer
        // is already closing while an interstitial shows.
        layout.closeDrawer(GravityCompat.START)
        return true
    }
}
