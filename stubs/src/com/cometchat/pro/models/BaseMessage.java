package com.cometchat.pro.models;

/**
 * Stand-in for the CometChat Pro SDK's BaseMessage (not served): a message with its type
 * ("text", "image", "video", "audio", "file", ...).
 */
public class BaseMessage {
    protected String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
