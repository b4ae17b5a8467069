package com.ixvoro.info_traffic

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.ixvoro.info_traffic.adapter.A31RouteAdapter
import com.ixvoro.info_traffic.adsformats.BannerAdManager
import com.ixvoro.info_traffic.model.A31RouteResponse
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LuxToFrHighwayActivity : AppCompatActivity() {
    private var isRouteChanged = false
    lateinit var adapter: A31RouteAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_lux_to_fr_highway)
        // Edge-to-edge lets content draw under the system bars, so their insets are applied as
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        BannerAdManager.showBannerAdmob(
            this@LuxToFrHighwayActivity,
            findViewById(R.id.banner_container)
        )
        val rvA31 = findViewById<RecyclerView>(R.id.rv_a31)
        // coroutine to read a31route.json
        CoroutineScope(Dispatchers.Main).launch {
            // Fetch JSON data in the background
            val a31RouteResponse = fetchA31RouteData()

            // Update UI on the main thread
            a31RouteResponse?.let {
                val a31Routes = it.a31RouteList

                // Set up RecyclerView (or update UI elements based on the parsed data)
                adapter = A31RouteAdapter(this@LuxToFrHighwayActivity, a31Routes)
                rvA31.adapter = adapter
            }
        }

        val btn_change_route: Button = findViewById(R.id.btn_change_order)
        btn_change_route.setOnClickListener {
            // Nothing to reorder until the route file has loaded into the adapter.
            if (!::adapter.isInitialized) return@setOnClickListener
            // The flag and the button label flip together, so taps alternate between
            // changeRoute(false) and changeRoute(true).
            if (!isRouteChanged) {
                isRouteChanged = true
                adapter.changeRoute(false)
                btn_change_route.text = getString(R.string.fr_to_lux)
            } else {
                isRouteChanged = false
                adapter.changeRoute(true)
                btn_change_route.text = getString(R.string.lux_to_fr)
            }
        }
        //refresh function
        val swipe_to_refresh: SwipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
        swipe_to_refresh.setOnRefreshListener {
            CoroutineScope(Dispatchers.Main).launch {
                // Keeps the spinner visible for two seconds before reloading. It is then cleared
                // so the indicator does not spin forever.
                delay(2000)
                if (::adapter.isInitialized) adapter.refreshData()
                swipe_to_refresh.isRefreshing = false
            }
        }
        // The refresh gesture starts only when this returns false. While the list is scrolled down
        // and can still move up, the swipe scrolls the list instead of refreshing. A RecyclerView
        // keeps its scrollY at 0, so only canScrollVertically tells where it is.
        swipe_to_refresh.setOnChildScrollUpCallback { _, _ ->
            rvA31.canScrollVertically(-1)
        }
//end of refresh
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            val intent = Intent(
                this,
                A3_Video::class.java
            )
            startActivity(intent)
            // Finishing removes this screen, so going back from A3_Video does not return here.
            this.finish()
        }
    }

    /**
     * Returns null when the asset cannot be opened or read. The list then gets no adapter.
     */
    private suspend fun fetchA31RouteData(): A31RouteResponse? {
        try {
            // Open the JSON file from the assets folder
            val inputStream: InputStream = assets.open("a31route.json")

            // Read the InputStream into a string (perform in IO thread)
            val size = withContext(Dispatchers.IO) { inputStream.available() }
            // The whole file is read into one buffer sized from available().
            val buffer = ByteArray(size)
            withContext(Dispatchers.IO) { inputStream.read(buffer) }
            withContext(Dispatchers.IO) { inputStream.close() }

            // Convert the byte array to a string
            val jsonString = String(buffer, Charsets.UTF_8)

            // Use Gson to parse the JSON string
            val gson = Gson()

            // Parse the JSON string directly into A31RouteResponse using Gson
            return gson.fromJson(jsonString, A31RouteResponse::class.java)

        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Return null if there was an error
        return null
    }

    // google analytics
    override fun onResume() {
        super.onResume()
        // Logged on every resume, so coming back to this screen counts as another view.
        val bundle = Bundle()
        bundle.putString("screen_name", "A31")
        bundle.putString("screen_class", "LuxToFrHighwayActivity")
        val analytics = FirebaseAnalytics.getInstance(this)
        analytics.logEvent("screen_view", bundle)
    }
}
