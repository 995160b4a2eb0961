package com.cometchat.pro.models;

import java.io.File;

/**
 * Stand-in for the CometChat Pro SDK's MediaMessage (not served): an image, video, audio or file
 * message with its attachment.
 */
public class MediaMessage extends BaseMessage {
    private String receiverUid;
    private String receiverType;
    private File file;
    private Attachment attachment;

    public MediaMessage(String receiverUid, File file, String messageType, String receiverType) {
        this.receiverUid = receiverUid;
        this.file = file;
        this.type = messageType;
        this.receiverType = receiverType;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }
}
