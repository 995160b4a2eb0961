/*
 * Reply to reporting a payment. Its status is text here, not an Int.
 */
package com.quaribex.video.livechat.lite.model.GoProData

class PaymentSuccessResponseModel(var status: String? = null, var message: String? = null)
