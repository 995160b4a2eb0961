/*
 * Reply to a profile update: status code and an optional message.
 */
package com.quaribex.video.livechat.lite.model.UploadProfileImg

class UpdateProfileData(var status: Int = 0, var message: String? = null)
