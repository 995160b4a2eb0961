package com.quaribex.video.livechat.lite.model.GoProData

/** The Play purchase that the server verifies; paymentType 1 is Play. */
class PaymentSuccessReqModel(
    var acknowledged: Boolean, var developerPayload: String?, var orderId: String?, var packageName: String?, var sku: String?,
    var purchaseState: Int, var purchaseTime: Long, var purchaseToken: String?, var planId: Int?, var paymentType: Int
)
