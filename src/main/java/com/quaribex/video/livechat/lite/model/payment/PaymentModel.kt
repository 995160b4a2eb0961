/*
 * Reply to a payment request: status, message, receipt id and link.
 */
package com.quaribex.video.livechat.lite.model.payment

class PaymentModel(var status: Int? = null, var message: String? = null, var receiptId: String? = null, var link: String? = null)
