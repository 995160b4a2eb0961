/*
 * Install referrer details: URL, click and install-begin times, and the instant flag.
 */
package com.quaribex.video.livechat.lite.model.referrer

class PostReferrerDetailsModel(
    var appId: String?, var referrerUrl: String?, var referrerClickTime: Long, var installBeginTime: Long,
    var googlePlayInstant: Boolean
)
