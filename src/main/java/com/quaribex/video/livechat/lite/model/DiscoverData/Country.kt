/*
 * A country's name and code, one entry of CountryData.
 */
package com.quaribex.video.livechat.lite.model.DiscoverData

class Country(var name: String? = null, var code: String? = null)
