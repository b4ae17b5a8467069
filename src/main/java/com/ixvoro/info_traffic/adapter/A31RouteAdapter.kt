/*
 * Shows route entries as a location caption above an image loaded from a URL. The displayed order
 * is kept in a31RouteDataList, which starts as the given list and is read by every bind.
 * changeRoute swaps that list for a reversed view and redraws all rows, while refreshData only
 * redraws.
 */
package com.ixvoro.info_traffic.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixvoro.info_traffic.R
import com.ixvoro.info_traffic.model.A31Route

class A31RouteAdapter(
    private val mContext: Context,
    private val a31RouteList: List<A31Route>
): RecyclerView.Adapter<A31RouteAdapter.A31RouteViewHolder>() {
    /**
     * Holds the order currently on screen; it always has the same length as a31RouteList, because
     * asReversed returns a view of the same size.
     */
    private var a31RouteDataList: List<A31Route> = a31RouteList

    /**
     * With false the order is rebuilt from the original list reversed; with true the current order
     * is flipped again. For [A,B,C], false gives [C,B,A] and a following true gives [A,B,C].
     */
    fun changeRoute(isRouteChanged: Boolean){
        if (!isRouteChanged){
            a31RouteDataList = a31RouteList.asReversed()
        } else {
            a31RouteDataList = a31RouteDataList.asReversed()
        }
        notifyDataSetChanged()
    }


    fun refreshData(){
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): A31RouteViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_bypass_data, parent, false)
        return A31RouteViewHolder(view)
    }

    override fun onBindViewHolder(holder: A31RouteViewHolder, position: Int) {
        val a31RouteItem = a31RouteDataList[position]
        holder.tvDesc.text = a31RouteItem.location
        // Both Glide caches are skipped, so each bind fetches the image again from its URL.
        Glide.with(mContext)
            .load(a31RouteItem.image_url)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(holder.imgBypassInfo)
    }

    override fun getItemCount(): Int {
        return a31RouteDataList.size
    }

    inner class A31RouteViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val tvDesc: TextView = itemView.findViewById(R.id.tv_bypass_description)
        val imgBypassInfo: ImageView = itemView.findViewById(R.id.img_bypass)
    }
}
