/*
 * Reply holding a status and a nullable list of DiscoverInfo users.
 */
package com.quaribex.video.livechat.lite.model.DiscoverData

class DiscoverBean(var status: Int = 0, var data: List<DiscoverInfo>? = null)
