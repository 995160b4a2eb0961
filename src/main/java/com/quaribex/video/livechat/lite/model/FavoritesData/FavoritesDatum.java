/*
 * A plain mutable bean for one row of the messages list: every setter stores its argument
 * unchanged, and every getter returns it with no conversion or checks. Fields whose wire form
 * varies are typed Object, so one bean can hold either form, and readers must convert them. Only
 * isRead is primitive, so it reads false when never set. Every other field reads null when never
 * set.
 */
package com.quaribex.video.livechat.lite.model.FavoritesData;

/**
 * One item of the messages tab. type: 1 missed call, 2 friend request received, 3 profile visit
 * (send a request), 4 incoming call, 5 favourite partner online, 6 hidden sender, 7 cancelled call,
 * 8 call summary (duration, coins, balance). Ids and counts come as numbers or text.
 */
public class FavoritesDatum {
    /**
     * Readers convert this value themselves. equals compares by type, so Integer 5 and "5" are not
     * equal, while String.valueOf gives "5" for both.
     */
    private Object id;
    private String name;
    private String text;
    private String message;
    private String imageUrl;
    private String timeAt;
    private Object userId;
    /**
     * Typed Object like the ids. Nothing here limits its values.
     */
    private Object action;
    private Object favouriteId;
    private Object incomingId;
    /**
     * Holds one of the codes listed in the class comment. Readers must convert it before
     * comparing, by the same rule as id.
     */
    private Object type;
    private Object unreadCount;
    private String token;
    private String channelId;
    /**
     * Primitive, so it reads false when the reply leaves it out.
     */
    private boolean isRead;
    private Object videoCallId;
    /**
     * duration, coins and balance are kept exactly as sent, as text. Nothing here parses or
     * formats them.
     */
    private String duration;
    private String coins;
    private String balance;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTimeAt() {
        return timeAt;
    }

    public void setTimeAt(String timeAt) {
        this.timeAt = timeAt;
    }

    public Object getUserId() {
        return userId;
    }

    public void setUserId(Object userId) {
        this.userId = userId;
    }

    public Object getAction() {
        return action;
    }

    public void setAction(Object action) {
        this.action = action;
    }

    public Object getFavouriteId() {
        return favouriteId;
    }

    public void setFavouriteId(Object favouriteId) {
        this.favouriteId = favouriteId;
    }

    public Object getIncomingId() {
        return incomingId;
    }

    public void setIncomingId(Object incomingId) {
        this.incomingId = incomingId;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Object unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * A bean accessor named getIsRead rather than isRead; it returns the same field.
     */
    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public Object getVideoCallId() {
        return videoCallId;
    }

    public void setVideoCallId(Object videoCallId) {
        this.videoCallId = videoCallId;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCoins() {
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
}
