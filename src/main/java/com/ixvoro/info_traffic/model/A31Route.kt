/*
 * Immutable value pairing a location string with an image address string; A31RouteResponse holds a
 * list of these.
 */
package com.ixvoro.info_traffic.model

data class A31Route(
    val location: String,
    val image_url: String
)
