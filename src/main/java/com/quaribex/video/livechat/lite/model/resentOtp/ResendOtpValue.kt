/*
 * Reply to an OTP resend, carrying only a message.
 */
package com.quaribex.video.livechat.lite.model.resentOtp

class ResendOtpValue(var message: String? = null)
