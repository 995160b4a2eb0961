/*
 * Details of a matched random call: channel, token, and the partner's name and ids. recommended
 * holds NoPartnerInfo users.
 */
package com.quaribex.video.livechat.lite.model.Call

class RandomCallDetailModel(
    var status: Int = 0, var message: String? = null, var channelId: String? = null, var token: String? = null,
    var name: String? = null, var userId: String? = null, var cometUid: String? = null,
    var recommended: List<com.quaribex.video.livechat.lite.model.NoPartnerData.NoPartnerInfo>? = null
)
