/*
 * Two lazily created singletons each wrap one private SharedPreferences file. They offer typed get
 * and put calls with fixed defaults: "" for strings, false for booleans and 0 for ints. Writes use
 * apply, so memory updates at once and the disk write happens in the background. The helper
 * getters read fixed keys from whichever store they are called on. QuariBexApplication.appContext
 * must be set before the first call to getInstance or getSharedInstance.
 */
package com.quaribex.video.livechat.lite.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaribex.video.livechat.lite.activities.QuariBexApplication;

/**
 * SharedPreferences wrapper. getInstance() is the user's store, which logout clears;
 * getSharedInstance() is the device's store ("gaid", "FCM_TOKEN"), which outlives a logout.
 */
public class CHPreferenceManager {

    private static CHPreferenceManager userInstance;
    private static CHPreferenceManager deviceInstance;

    private final SharedPreferences prefs;

    private CHPreferenceManager(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * synchronized, so two threads racing on first use still share one instance.
     */
    public static synchronized CHPreferenceManager getInstance() {
        if (userInstance == null) {
            userInstance = new CHPreferenceManager(QuariBexApplication.appContext, "quaribex_user");
        }
        return userInstance;
    }

    public static synchronized CHPreferenceManager getSharedInstance() {
        if (deviceInstance == null) {
            deviceInstance = new CHPreferenceManager(QuariBexApplication.appContext, "quaribex_device");
        }
        return deviceInstance;
    }

    /** Returns "" for a missing key. */
    public String getString(String key) {
        // Because the default is "", a stored empty string and a missing key look the same to
        // callers.
        String value = prefs.getString(key, "");
        return value == null ? "" : value;
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public String getToken() {
        return getString("token");
    }

    /** The signed-in user's id ("KEY_MY_UID"); "" before sign-in, never null. */
    public String getUserId() {
        return getString("KEY_MY_UID");
    }

    public String getGuestToken() {
        // Reads the same KEY_MY_UID value as getUserId; there is no separate guest key.
        return getUserId();
    }

    public String getCurrency() {
        return getString("currency");
    }

    public int getAvailableCoins() {
        String coins = getString("coin");
        // Coins are stored as text under "coin". "" gives 0 and "25" gives 25, but any non-numeric
        // text makes Integer.parseInt throw NumberFormatException.
        return coins.isEmpty() ? 0 : Integer.parseInt(coins);
    }

    public String getAvailableCoinsString() {
        return String.valueOf(getAvailableCoins());
    }

    public boolean canShowPopup() {
        // Defaults to true, unlike getBoolean's false, so popups stay allowed until
        // setCanShowPopup(false) is called.
        return prefs.getBoolean("KEY_CAN_SHOW_POPUP", true);
    }

    public void setCanShowPopup(boolean value) {
        putBoolean("KEY_CAN_SHOW_POPUP", value);
    }

    public void clear() {
        // Empties only this store's file. Clearing one store never touches the other.
        prefs.edit().clear().apply();
    }

    /** True for a VIP user (pref "vip" is "vip"), who may see exclusive profiles. */
    public boolean isVip() {
        // equalsIgnoreCase also accepts "VIP". A missing key gives "", and so false.
        return getString("vip").equalsIgnoreCase("vip");
    }

    /** The signed-in user's display name, as the home screen stores it ("KEY_MY_NAME"). */
    public String getUserName() {
        return getString("KEY_MY_NAME");
    }

    /** What taking a call needs: the coins QuariBexApplication.hasEnoughCoins asks for, and the coins there are. */
    public com.quaribex.video.livechat.lite.model.Call.CallSettings getCallSettings() {
        // Built fresh on every call, so availableCoins follows the current "coin" value. A stored
        // "40", for example, gives availableCoins 40.
        return new com.quaribex.video.livechat.lite.model.Call.CallSettings(
                com.quaribex.video.livechat.lite.activities.QuariBexApplication.VIDEO_CALL_MIN_COINS, getAvailableCoins());
    }

    /** The plans' prices by SKU, as the plans screen last saw them ("coin_prices", a JSON object). */
    public void saveCoinPrices(java.util.HashMap<String, String> prices) {
        // Replaces the whole saved map. A map of "a" to "1.99", for example, is stored as
        // {"a":"1.99"}.
        putString("coin_prices", new org.json.JSONObject(prices).toString());
    }

    public java.util.Map<String, String> getCoinPrices() {
        java.util.Map<String, String> prices = new java.util.HashMap<>();
        try {
            // A missing or empty entry parses as {} and yields an empty map.
            org.json.JSONObject json = new org.json.JSONObject(getString("coin_prices").isEmpty() ? "{}" : getString("coin_prices"));
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String sku = it.next();
                prices.put(sku, json.getString(sku));
            }
        } catch (org.json.JSONException e) {
            // Malformed JSON drops any entries read so far, so the result is either complete or
            // empty.
            prices.clear();
        }
        return prices;
    }
}
