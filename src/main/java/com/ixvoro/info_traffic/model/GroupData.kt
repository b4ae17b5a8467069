/*
 * One titled image entry: an image title paired with its url string, grouped inside RouteGroup.
 */
package com.ixvoro.info_traffic.model

data class GroupData(
    val imageTitle: String,
    val url: String,
)
