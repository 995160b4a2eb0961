/*
 * A mutable bean. setRecommended stores the given list without copying it, and getRecommended
 * returns it as is, which is null when the reply has no list.
 */
package com.quaribex.video.livechat.lite.model.NoPartnerData;

import java.util.List;

/** The server's "no partner" answer: a message and the users it recommends instead. */
public class NoPartnerBean {
    private String message;
    private List<NoPartnerInfo> recommended;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<NoPartnerInfo> getRecommended() {
        return recommended;
    }

    public void setRecommended(List<NoPartnerInfo> recommended) {
        this.recommended = recommended;
    }
}
