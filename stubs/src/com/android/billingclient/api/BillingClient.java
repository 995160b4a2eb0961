/* Stand-in for Google Play Billing Library 3.0.3 (com.android.billingclient:billing), which cannot be used here: see PlayStoreStandIn. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing client, answering from {@link PlayStoreStandIn}: it connects at once, lists every
 * asked product, and a billing flow buys nothing (USER_CANCELED) unless a test has set the purchase
 * that the next flow answers with. Results come on the main thread, as with the 3.x library.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; the 3.x library's build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds at once and never reports a disconnection, while the library binds to the
     * Play Store's billing service, which can fail.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), PlayStoreStandIn.owned(skuType));
    }

    /**
     * Lists every distinct asked product, with only productId and type, even when not connected;
     * the library lists only products set up on Play.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : new LinkedHashSet<>(params.getSkusList())) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /**
     * Shows no purchase screen and ignores the activity: the result is the purchase a test queued,
     * or USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.getSkuDetails();
        Purchase bought = PlayStoreStandIn.launch(sku.getSku(), sku.getType());
        List<Purchase> purchases = new ArrayList<>();
        if (bought != null) purchases.add(bought);
        main.post(() -> listener.onPurchasesUpdated(
                result(bought != null ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED),
                bought != null ? purchases : null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code = PlayStoreStandIn.acknowledge(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = PlayStoreStandIn.consume(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }
}
