/*
 * Named group of GroupData entries; a list of these groups in turn fills E411RouteResponse.
 */
package com.ixvoro.info_traffic.model

data class RouteGroup(
    val groupTitle: String,
    val groupData: List<GroupData>
)
