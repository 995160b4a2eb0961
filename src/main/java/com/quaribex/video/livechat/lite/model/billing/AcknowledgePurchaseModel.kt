/*
 * Holds a purchase token and SKU, which together identify a purchase to acknowledge.
 */
package com.quaribex.video.livechat.lite.model.billing

class AcknowledgePurchaseModel(var purchaseToken: String? = null, var sku: String? = null)
