/*
 * Binds each bypass entry to an item_bypass_data row, putting its description in the text view and
 * loading its image URL with Glide. The list is fixed at construction, and the adapter has no
 * method to change it or to trigger a redraw.
 */
package com.ixvoro.info_traffic.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixvoro.info_traffic.R
import com.ixvoro.info_traffic.model.BypassInfo

class BypassInfoAdapter(
    private val mContext: Context,
    private val bypassInfoList: List<BypassInfo>
):RecyclerView.Adapter<BypassInfoAdapter.BypassInfoViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BypassInfoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bypass_data, parent, false)
        return BypassInfoViewHolder(view)
    }

    override fun onBindViewHolder(holder: BypassInfoViewHolder, position: Int) {
        // Logs the full list size on every bind, not once per list.
        Log.d("TAG_bypass", "listSize: ${bypassInfoList.size}")
        val bypassInfo = bypassInfoList[position]
        // Glide is tied to the adapter's context, while the row is inflated from the parent's
        // context. Both caches are skipped, so the image is fetched again on each bind.
        Glide.with(mContext)
            .load(bypassInfo.bypassImgUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(holder.imgBypass)
        holder.tvDescription.text = bypassInfo.bypassDes
    }

    override fun getItemCount(): Int {
        return bypassInfoList.size
    }

    inner class BypassInfoViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val tvDescription: TextView = itemView.findViewById(R.id.tv_bypass_description)
        val imgBypass: ImageView = itemView.findViewById(R.id.img_bypass)
    }
}
