/*
 * Wraps the FavoritesDatum list under messages. The getter returns the list as stored, which may
 * be null.
 */
package com.quaribex.video.livechat.lite.model.FavoritesData;

import java.util.List;

/** One page of the messages tab. */
public class FavoritesBean {
    private List<FavoritesDatum> messages;

    public List<FavoritesDatum> getMessages() {
        return messages;
    }

    public void setMessages(List<FavoritesDatum> messages) {
        this.messages = messages;
    }
}
