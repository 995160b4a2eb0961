/*
 * Turns two parallel string-array resources into DiscoveryFilter objects, keeping the order of the
 * resources.
 */
package com.quaribex.video.livechat.lite.model.DiscoverData

import android.content.res.Resources
import com.quaribex.video.livechat.lite.R

/** The Discover tab's filters, from the paired label and code arrays; the first is the default. */
object DiscoveryFiltersUtil {

    fun getDiscoveryFilters(resources: Resources): List<DiscoveryFilter> {
        val names = resources.getStringArray(R.array.discovery_filter_names)
        val codes = resources.getStringArray(R.array.discovery_filter_codes)
        // Pairs entries by index over names, so codes must be at least as long as names. Any extra
        // codes are dropped.
        return names.indices.map { DiscoveryFilter(names[it], codes[it]) }
    }
}
