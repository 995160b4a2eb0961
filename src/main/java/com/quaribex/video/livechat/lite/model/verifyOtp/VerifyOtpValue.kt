/*
 * Reply to OTP verification: a message and an id, either of which may be null.
 */
package com.quaribex.video.livechat.lite.model.verifyOtp

class VerifyOtpValue(var message: String? = null, var id: Long? = null)
