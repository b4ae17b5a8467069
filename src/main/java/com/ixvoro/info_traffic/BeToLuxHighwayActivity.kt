/*
 * Shows the E411 highway route as a scrollable list, with a banner ad, a direction toggle, a
 * refresh button and a back button. On creation it starts a main-thread coroutine that reads and
 * parses a bundled JSON asset, then builds the E411RouteAdapter and attaches it to the
 * RecyclerView. The button handlers share that adapter and must wait until parsing has finished,
 * so each one checks that it is initialized first. Each resume logs a screen-view event to
 * Firebase Analytics.
 */
package com.ixvoro.info_traffic

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.ixvoro.info_traffic.adapter.E411RouteAdapter
import com.ixvoro.info_traffic.adsformats.BannerAdManager
import com.ixvoro.info_traffic.model.E411RouteResponse
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BeToLuxHighwayActivity : AppCompatActivity() {
    /**
     * Assigned only after the asset parses successfully, so it stays uninitialized if loading
     * fails or is still running.
     */
    lateinit var adapter: E411RouteAdapter
    /**
     * False means the route is in its starting order, and each tap of the order button flips it.
     */
    private var isRouteChanged = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_be_to_lux_highway)
        // Pads the root view by the system bar insets so edge-to-edge content is not drawn under
        // the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val bannerContainer = findViewById<FrameLayout>(R.id.banner_container)
        BannerAdManager.showBannerAdmob(this@BeToLuxHighwayActivity, bannerContainer)

        val rvE411Route = findViewById<RecyclerView>(R.id.rv_e411)
        // The fetch moves its stream work onto IO internally, so the adapter is created and
        // attached back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val response = fetchE411RouteData()
            // A null result leaves the list empty and the adapter unset.
            response?.let {
                val routeE411 = response.E411Route
                Log.d("TAG_traffic_info", "response: ${routeE411.size}")
                adapter = E411RouteAdapter(this@BeToLuxHighwayActivity, routeE411)
                rvE411Route.adapter = adapter
            }
        }

        val btnChangeOrder = findViewById<Button>(R.id.btn_change_order)

        btnChangeOrder.setOnClickListener {
            // Nothing to reorder until the route file has loaded into the adapter.
            if (!::adapter.isInitialized) return@setOnClickListener
            // For example, the first tap sets the flag, calls changeRoute(false) and relabels the
            // button be_to_lux, and the second tap reverses all three.
            if (!isRouteChanged) {
                isRouteChanged = true
                adapter.changeRoute(false)
                btnChangeOrder.text = getString(R.string.be_to_lux)
            } else {
                isRouteChanged = false
                adapter.changeRoute(true)
                btnChangeOrder.text = getString(R.string.lux_to_be)
            }
        }

        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        findViewById<ImageView>(R.id.btn_refresh).setOnClickListener {
            progressBar.visibility = View.VISIBLE

            // The spinner stays visible for a fixed 2000 ms before refreshData runs, and it still
            // hides if no adapter exists.
            CoroutineScope(Dispatchers.Main).launch {
                delay(2000)
                if (::adapter.isInitialized) adapter.refreshData()
                progressBar.visibility = View.GONE
            }
        }

        // Opens A6_Video explicitly and finishes this screen so it is not left behind it in the
        // back stack.
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            startActivity(Intent(this, A6_Video::class.java))
            finish()
        }
    }

    /**
     * Sizes a buffer from available(), reads the asset into it, decodes it as UTF-8 and lets Gson
     * map it, returning null on IOException.
     */
    private suspend fun fetchE411RouteData(): E411RouteResponse? {
        return try {
            // Read JSON file from assets
            val inputStream: InputStream = assets.open("e411route.json")
            val size = withContext(Dispatchers.IO) { inputStream.available() }
            val buffer = ByteArray(size)
            withContext(Dispatchers.IO) { inputStream.read(buffer) }
            withContext(Dispatchers.IO) { inputStream.close() }
            val json = String(buffer,Charsets.UTF_8)
            // Convert JSON to Object using Gson
            val gson = Gson()
            gson.fromJson(json, E411RouteResponse::class.java)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Runs on every return to the foreground, so one visit can log several screen views.
     */
    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "E411")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "BeToLuxHighwayActivity")
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }
}
