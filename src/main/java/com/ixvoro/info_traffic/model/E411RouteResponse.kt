/*
 * Wraps a list of RouteGroup entries under the capitalised property E411Route as one immutable
 * value.
 */
package com.ixvoro.info_traffic.model

data class E411RouteResponse(val E411Route : List<RouteGroup>)
