/*
 * Reply to reporting a profile: status code and an optional message.
 */
package com.quaribex.video.livechat.lite.model.ReportProfile

class ReportResponseModel(var status: Int = 0, var message: String? = null)
