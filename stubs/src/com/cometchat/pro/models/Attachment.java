package com.cometchat.pro.models;

/**
 * Stand-in for the CometChat Pro SDK's Attachment (not served): the uploaded file of a media
 * message.
 */
public class Attachment {
    private String fileUrl;
    private String fileName;
    private String fileExtension;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }
}
