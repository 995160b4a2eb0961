/* Stand-in for Google Play Billing Library 3.0.3 (com.android.billingclient:billing), which cannot be used here: see PlayStoreStandIn. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Play Store side of the billing stand-in. It is unpaid: nobody owns anything and a billing
 * flow buys nothing, unless a test's own call says otherwise ({@link #setNextPurchase},
 * {@link #addOwnedPurchase}). It records what the app consumed and acknowledged.
 */
public final class PlayStoreStandIn {
    private static final Map<String, String> ownedTypes = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Purchase nextPurchase;
    public static final List<String> launched = new ArrayList<>();
    public static final List<String> consumed = new ArrayList<>();
    public static final List<String> acknowledged = new ArrayList<>();

    private PlayStoreStandIn() {
    }

    public static synchronized void reset() {
        ownedTypes.clear();
        owned.clear();
        nextPurchase = null;
        launched.clear();
        consumed.clear();
        acknowledged.clear();
    }

    /** The purchase that the next billing flow answers with; without one, the user cancels. */
    public static synchronized void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    /** A purchase the user already holds, of type inapp or subs. */
    public static synchronized void addOwnedPurchase(String skuType, Purchase purchase) {
        ownedTypes.put(purchase.getPurchaseToken(), skuType);
        owned.put(purchase.getPurchaseToken(), purchase);
    }

    static synchronized List<Purchase> owned(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, Purchase> e : owned.entrySet()) {
            if (skuType.equals(ownedTypes.get(e.getKey()))) list.add(e.getValue());
        }
        return list;
    }

    /**
     * Unlike Play, the queued purchase answers whatever product was asked and is then owned under
     * the flow's type.
     */
    static synchronized Purchase launch(String sku, String skuType) {
        launched.add(sku);
        Purchase bought = nextPurchase;
        nextPurchase = null;
        if (bought != null) addOwnedPurchase(skuType, bought);
        return bought;
    }

    static synchronized boolean acknowledge(String token) {
        Purchase purchase = owned.get(token);
        if (purchase == null) return false;
        acknowledged.add(token);
        try {
            owned.put(token, new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(),
                    purchase.getSignature()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    static synchronized boolean consume(String token) {
        if (owned.remove(token) == null) return false;
        ownedTypes.remove(token);
        consumed.add(token);
        return true;
    }
}
