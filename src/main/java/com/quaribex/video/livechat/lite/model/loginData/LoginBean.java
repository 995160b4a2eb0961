/*
 * A mutable bean whose accessor pairs store and return each sign-in field unchanged, with no
 * checks. A key missing from the reply leaves its field null. redirect, in particular, is then
 * null rather than one of its three listed values.
 */
package com.quaribex.video.livechat.lite.model.loginData;

/** The sign-in reply (Jackson 1.x): token, myId, currency, redirect ("Host", "Home" or "Info"), userType. */
public class LoginBean {
    private String token;
    private String myId;
    private String currency;
    private String redirect;
    private String userType;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
