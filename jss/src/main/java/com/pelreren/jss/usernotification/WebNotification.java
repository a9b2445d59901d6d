/*
 * Immutable value holding a notification title plus a link URL and its display text, all set once
 * by the constructor and exposed only through getters.
 */
package com.pelreren.jss.usernotification;

public final class WebNotification {
    private final String title;
    private final String linkUrl;
    private final String linkText;

    public WebNotification(final String title, final String linkUrl, final String linkText) {
        this.title = title;
        this.linkUrl = linkUrl;
        this.linkText = linkText;
    }

    public String getTitle() {
        return title;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkText() {
        return linkText;
    }
}
