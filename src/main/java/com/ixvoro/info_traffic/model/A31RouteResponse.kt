/*
 * Wraps a list of A31Route entries as one immutable response value.
 */
package com.ixvoro.info_traffic.model

data class A31RouteResponse(val a31RouteList : List<A31Route>)
