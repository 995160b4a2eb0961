/*
 * Reply to verifying a purchase: status, message, source, SKU, amount and currency.
 */
package com.quaribex.video.livechat.lite.model.payment

class VerifyPurchaseModel(
    var status: Int? = null, var message: String? = null, var purchaseSource: String? = null, var sku: String? = null,
    var purchaseAmount: Double? = null, var currency: String? = null
)
