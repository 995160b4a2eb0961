/*
 * Reply holding a status and a nullable list of Country entries.
 */
package com.quaribex.video.livechat.lite.model.DiscoverData

class CountryData(var status: Int = 0, var data: List<Country>? = null)
