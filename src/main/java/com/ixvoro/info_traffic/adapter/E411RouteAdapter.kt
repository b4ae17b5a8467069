/*
 * Shows route groups as rows, each with a title and a nested RecyclerView of that group's images.
 * Every bind builds a new GroupDataAdapter for the group's entries and attaches it to the row's
 * inner list. changeRoute swaps the displayed order for a reversed view of the groups, and
 * refreshData only redraws.
 */
package com.ixvoro.info_traffic.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixvoro.info_traffic.R
import com.ixvoro.info_traffic.model.RouteGroup

class E411RouteAdapter(
    private val mContext: Context,
    private val e411RouteList: List<RouteGroup>
): RecyclerView.Adapter<E411RouteAdapter.E411RouteViewHolder>() {
    private var e411RouteDataList: List<RouteGroup> = e411RouteList

    /**
     * With false the original list is reversed; with true whatever order is current is flipped, so
     * false followed by true returns to the original order.
     */
    fun changeRoute(isRouteChanged: Boolean){
        if (!isRouteChanged){
            e411RouteDataList = e411RouteList.asReversed()
        } else {
            e411RouteDataList = e411RouteDataList.asReversed()
        }
        notifyDataSetChanged()
    }


    fun refreshData(){
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): E411RouteViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_e411_route_info, parent, false)
        return E411RouteViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: E411RouteViewHolder, position: Int) {
        val routeGroup = e411RouteDataList[position]
        viewHolder.tvGroupTitle.text = routeGroup.groupTitle
        val groupData = routeGroup.groupData
        //Creating inner recycler view
        val groupDataAdapter = GroupDataAdapter(mContext, groupData)
        viewHolder.rvGroupData.adapter = groupDataAdapter
    }

    override fun getItemCount(): Int {
        // Counts the original list; a reversed view keeps the same length, so this equals the size
        // of the displayed list.
        return e411RouteList.size
    }

    inner class E411RouteViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val tvGroupTitle: TextView = itemView.findViewById(R.id.tv_group_title)
        val rvGroupData: RecyclerView = itemView.findViewById(R.id.rv_group_data)
    }
}
