/*
 * One listed user: numeric id, which defaults to 0, plus name and image URL.
 */
package com.quaribex.video.livechat.lite.model.DiscoverData

class DiscoverInfo(var userId: Int = 0, var name: String? = null, var imageUrl: String? = null)
