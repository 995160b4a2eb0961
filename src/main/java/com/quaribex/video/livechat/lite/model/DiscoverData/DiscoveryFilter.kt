package com.quaribex.video.livechat.lite.model.DiscoverData

/** A Discover sort/filter chip: its label and the `sort_by` code sent to the server. */
class DiscoveryFilter(var name: String? = null, var code: String? = null)
