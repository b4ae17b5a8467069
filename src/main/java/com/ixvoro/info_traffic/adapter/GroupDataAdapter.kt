/*
 * Fills the nested list inside an E411 route group row, with one item_bypass_data row per entry
 * showing its image title and its image loaded from a URL. The list is given at construction and
 * never changes, so a new adapter is made whenever a group row is bound.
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
import com.ixvoro.info_traffic.model.GroupData

class GroupDataAdapter(
    private val mContext: Context,
    private val groupDataList: List<GroupData>
): RecyclerView.Adapter<GroupDataAdapter.GroupDataViewHolder>() {
    /**
     * Reuses the bypass layout ids, so the inflated layout must contain both tv_bypass_description
     * and img_bypass.
     */
    inner class GroupDataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val tvDescription: TextView = itemView.findViewById(R.id.tv_bypass_description)
        val imgE411Route: ImageView = itemView.findViewById(R.id.img_bypass)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupDataViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_bypass_data, parent, false)
        return GroupDataViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupDataViewHolder, position: Int) {
        val groupData = groupDataList[position]
        holder.tvDescription.text = groupData.imageTitle
        // Memory and disk caches are both skipped, so each bind loads the URL again.
        Glide.with(mContext)
            .load(groupData.url)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(holder.imgE411Route)
    }

    override fun getItemCount(): Int {
        return groupDataList.size
    }
}
