/*
 * Reply for a video call: receiver, call id, name, image, channel, and each side's token.
 */
package com.quaribex.video.livechat.lite.model.Call

class VideoDetailsModel(
    var status: Int = 0, var message: String? = null, var receiverUid: String? = null, var videoCallId: String? = null,
    var name: String? = null, var img: String? = null, var channelId: String? = null, var myToken: String? = null,
    var otherUserToken: String? = null
)
