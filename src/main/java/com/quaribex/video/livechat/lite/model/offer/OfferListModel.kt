/*
 * One offer entry: numeric id, title, description and image.
 */
package com.quaribex.video.livechat.lite.model.offer

class OfferListModel(var id: Int = 0, var title: String? = null, var description: String? = null, var img: String? = null)
