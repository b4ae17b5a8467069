/*
 * Immutable value holding a bypass description together with the address of its image, both as
 * strings.
 */
package com.ixvoro.info_traffic.model

data class BypassInfo(
    val bypassDes : String,
    val bypassImgUrl : String
)
