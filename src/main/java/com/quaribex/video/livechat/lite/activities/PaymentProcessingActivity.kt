/*
 * Polls the server for the verification status of one receipt until the status settles or a wait
 * time runs out, then shows the payment result. onCreate reads the receipt and wait time, then
 * starts a CountDownTimer. Each tick calls checkPurchaseStatus, which stores the latest response
 * body in purchaseModel. A status of 0 or 2 cancels the timer, opens the result screen and logs
 * analytics. If the timer ends first, onWaitTimeout does the same with whatever model was stored
 * last, which may still be null.
 */
package com.quaribex.video.livechat.lite.activities

import analytics.AnalyticsTracker
import android.os.Bundle
import android.os.CountDownTimer
import app.network.ApiClientFactory
import callbacks.ResponseCallback
import com.quaribex.video.livechat.lite.R
import com.quaribex.video.livechat.lite.model.payment.VerifyPurchaseModel
import navigation.NavigationService
import retrofit2.Call
import retrofit2.Response

class PaymentProcessingActivity : BaseActivity() {

    private var receiptId: String? = null
    /**
     * Holds the last response body received. It stays null until a body arrives, so the result
     * screen and analytics can get all-null fields.
     */
    private var purchaseModel: VerifyPurchaseModel? = null
    private var timer: CountDownTimer? = null
    /**
     * Seconds, and 30 when no extras are passed.
     */
    private var waitDuration = 30

    private fun checkPurchaseStatus() {

        ApiClientFactory.buildApiService()
            .getPurchaseStatus(receiptId)
            .enqueue(object : ResponseCallback<VerifyPurchaseModel?>() {
                override fun onFailure(call: Call<VerifyPurchaseModel?>, t: Throwable) {}
                override fun onResponse(
                    call: Call<VerifyPurchaseModel?>,
                    response: Response<VerifyPurchaseModel?>?
                ) {
                    // A null response or body leaves the previous model in place, and polling
                    // continues on the next tick.
                    response?.body()?.let { model ->
                        purchaseModel = model
                        if(purchaseModel?.status == 0 || purchaseModel?.status == 2)
                        {
                            // Cancelling stops further ticks and also stops onFinish, so the
                            // timeout path does not show the result a second time.
                            timer?.cancel()
                            NavigationService.showPaymentResult(this@PaymentProcessingActivity, purchaseModel?.message, purchaseModel?.status?.toString())
                            finishPurchaseTracking()
                        }
                    }
                }
            })
    }


    private fun finishPurchaseTracking() {

        AnalyticsTracker.logPurchase(
            "inaapp",
            purchaseModel?.purchaseSource,
            purchaseModel?.sku,
            purchaseModel?.purchaseAmount,
            purchaseModel?.currency
        )

        AnalyticsTracker.logPaymentStatus(
            purchaseModel?.purchaseSource,
            purchaseModel?.sku,
            purchaseModel?.currency,
            purchaseModel?.purchaseAmount,
            purchaseModel?.status
        )
    }

    private fun onWaitTimeout() {
        NavigationService.showPaymentResult(this@PaymentProcessingActivity, purchaseModel?.message, purchaseModel?.status?.toString())
        finishPurchaseTracking()
    }

    private fun startStatusPolling() {

        // With the default 30 this runs for 30000 ms and ticks about every 3000 ms, so the status
        // is requested roughly ten times.
        timer = object : CountDownTimer((waitDuration * 1000).toLong(), 3000) {
            override fun onTick(millisUntilFinished: Long) {
                checkPurchaseStatus()
            }

            override fun onFinish() {
                onWaitTimeout()
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_processing_payment)
        receiptId = intent.extras?.getString("receiptId")
        // getInt returns 0 when extras exist but lack the key, so the 30 fallback applies only
        // when there are no extras at all.
        waitDuration = intent.extras?.getInt("waitDuration") ?: 30

        startStatusPolling()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks and onFinish from reaching a destroyed activity.
        timer?.cancel()
    }
}
