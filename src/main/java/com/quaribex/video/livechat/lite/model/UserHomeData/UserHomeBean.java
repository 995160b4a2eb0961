/*
 * Read-only from Java: with no setters, Gson fills the private fields by reflection and callers
 * only read them. Every field is a boxed type or String, so any key missing from the reply reads
 * as null. Unboxing getCoin() or getIsGuest() without a null check would throw
 * NullPointerException.
 */
package com.quaribex.video.livechat.lite.model.UserHomeData;

/** The user-home reply (Gson): coins, message limits, plan, guest flag, popups and the offer tab. */
public class UserHomeBean {
    private Boolean offerTab;
    private Integer coin;
    private Integer coinPerMessage;
    /**
     * An Integer, one of the message limits, unlike the text message fields of other replies.
     */
    private Integer message;
    private Integer totalMessage;
    private Boolean isGuest;
    private String planName;
    private String name;
    private String userId;
    /**
     * showPopup and popup are separate fields. Nothing here ties them to
     * CHPreferenceManager.canShowPopup.
     */
    private Boolean showPopup;
    private String popup;
    private String image;
    private String userType;
    private String caution;
    private String freecoinHeading;
    private String freecoinDescription;
    private String freecoinDisclaimer;
    private Boolean premium;
    private Boolean vip;
    private Integer totalPurchases;
    /**
     * The only Double field, so it can hold fractions while the other totals are whole Integers.
     */
    private Double purchasesValue;
    /**
     * Received and used promo coins are kept as two counts. No remaining balance is computed here.
     */
    private Integer promoCoinsReceived;
    private Integer promoCoinsUsed;

    public Boolean getOfferTab() {
        return offerTab;
    }

    public Integer getCoin() {
        return coin;
    }

    public Integer getCoinPerMessage() {
        return coinPerMessage;
    }

    public Integer getMessage() {
        return message;
    }

    public Integer getTotalMessage() {
        return totalMessage;
    }

    public Boolean getIsGuest() {
        return isGuest;
    }

    public String getPlanName() {
        return planName;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public Boolean getShowPopup() {
        return showPopup;
    }

    public String getPopup() {
        return popup;
    }

    public String getImage() {
        return image;
    }

    public String getUserType() {
        return userType;
    }

    public String getCaution() {
        return caution;
    }

    public String getFreecoinHeading() {
        return freecoinHeading;
    }

    public String getFreecoinDescription() {
        return freecoinDescription;
    }

    public String getFreecoinDisclaimer() {
        return freecoinDisclaimer;
    }

    public Boolean getPremium() {
        return premium;
    }

    public Boolean getVip() {
        return vip;
    }

    public Integer getTotalPurchases() {
        return totalPurchases;
    }

    public Double getPurchasesValue() {
        return purchasesValue;
    }

    public Integer getPromoCoinsReceived() {
        return promoCoinsReceived;
    }

    public Integer getPromoCoinsUsed() {
        return promoCoinsUsed;
    }
}
