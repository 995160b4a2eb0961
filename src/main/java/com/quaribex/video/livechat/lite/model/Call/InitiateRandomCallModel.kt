/*
 * Reply to starting a random call, with status, message and call id.
 */
package com.quaribex.video.livechat.lite.model.Call

class InitiateRandomCallModel(var status: Int = 0, var message: String? = null, var randomCallId: String? = null)
