/*
 * Holds one ANR's id, title, message, thread details, state and attachments, all fixed at
 * construction, plus a crash token that stays null until setCrashToken stores the server's id. The
 * state and the attachment list are kept as the very objects passed in, with no null check. A
 * caller that changes that list therefore changes this Anr's attachments.
 */
package com.instabug.anr.model;

import com.instabug.library.model.Attachment;
import com.instabug.library.model.State;

import java.util.List;

/**
 * One ANR as it is stored and reported; the crash token is the id the server gave its report.
 */
public class Anr {
    private final String id;
    private final String title;
    private final String message;
    private final String threadsDetails;
    private final State state;
    private final List<Attachment> attachments;
    private String crashToken;

    public Anr(String id, String title, String message, String threadsDetails, State state, List<Attachment> attachments) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.threadsDetails = threadsDetails;
        this.state = state;
        this.attachments = attachments;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getThreadsDetails() {
        return threadsDetails;
    }

    public State getState() {
        return state;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public String getCrashToken() {
        return crashToken;
    }

    public void setCrashToken(String crashToken) {
        this.crashToken = crashToken;
    }
}
