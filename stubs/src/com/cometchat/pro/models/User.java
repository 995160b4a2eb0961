package com.cometchat.pro.models;

/**
 * Stand-in for the CometChat Pro SDK's User (not served). Two users are equal when their uids are.
 */
public class User {
    private String uid;
    private String name;
    private String avatar;

    public User() {
    }

    public User(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && uid != null && uid.equals(((User) o).uid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }
}
