/*
 * Used by NoPartnerBean and RandomCallDetailModel.recommended. The accessors store values
 * unchanged, so nothing here decodes imageUrl. userId stays text here, while DiscoverInfo uses an
 * Int.
 */
package com.quaribex.video.livechat.lite.model.NoPartnerData;

/** A recommended user: id, name and URL-encoded picture. */
public class NoPartnerInfo {
    private String userId;
    private String name;
    private String imageUrl;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
