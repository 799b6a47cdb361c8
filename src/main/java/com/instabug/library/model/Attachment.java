/*
 * Holds one report attachment's name, local path and kind, plus an id, an optional duration
 * string, an encryption flag and an upload state. The kind decides what getFileType reports. A new
 * attachment starts with id -1 and state OFFLINE until its setters change them.
 */
package com.instabug.library.model;

/**
 * A file attached to a report; its file may be stored encrypted.
 */
public class Attachment {
    /**
     * Each constant carries a lowercase label that toString returns, so IMAGE prints as image,
     * which is also what Attachment.toString shows for type.
     */
    public enum Type {
        IMAGE("image"),
        AUDIO("audio"),
        VIDEO("video"),
        FILE("file");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum AttachmentState {
        OFFLINE,
        SYNCED
    }

    /**
     * Holds -1 until setId gives it another value; nothing else here changes it.
     */
    private long id = -1;
    private String name;
    private String localPath;
    private Type type;
    private String duration;
    private boolean encrypted;
    private AttachmentState attachmentState = AttachmentState.OFFLINE;

    public Attachment(String name, String localPath, Type type) {
        this.name = name;
        this.localPath = localPath;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getLocalPath() {
        return localPath;
    }

    public Type getType() {
        return type;
    }

    /** The MIME type the upload declares. */
    public String getFileType() {
        // A null type is treated as FILE, so it reaches the default branch and yields
        // application/octet-stream instead of throwing a NullPointerException in the switch.
        switch (type == null ? Type.FILE : type) {
            case IMAGE:
                return "image/png";
            case AUDIO:
                return "audio/mpeg";
            case VIDEO:
                return "video/mp4";
            default:
                return "application/octet-stream";
        }
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public AttachmentState getAttachmentState() {
        return attachmentState;
    }

    public void setAttachmentState(AttachmentState attachmentState) {
        this.attachmentState = attachmentState;
    }

    @Override
    public String toString() {
        return "Attachment{name=" + name + ", type=" + type + ", localPath=" + localPath + "}";
    }
}
