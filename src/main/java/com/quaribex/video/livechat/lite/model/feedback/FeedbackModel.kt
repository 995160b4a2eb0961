/*
 * A rating, which defaults to 0, and an optional comment for one video call.
 */
package com.quaribex.video.livechat.lite.model.feedback

class FeedbackModel(var videoCallId: String? = null, var rating: Float = 0f, var comment: String? = null)
