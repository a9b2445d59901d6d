package com.pelreren.jss.frontend.notification;

import com.pelreren.jss.objects.site.Site;

/**
 * A message the web interface shows on the objects it is assigned to. The id is -1 until the
 * notification is saved. A deletable notification can be dismissed by the user.
 */
public class UINotification {

    /**
     * -1 marks an unsaved notification. saveNotification replaces it with the generated key.
     */
    private int id = -1;
    /**
     * The type is fixed at construction; only the text, site and deletable flag can change.
     */
    private final UINotificationType type;
    private String string;
    /**
     * A null site is stored as site_id -1, and -1 is read back as null.
     */
    private Site site = null;
    private boolean deletable = false;

    public UINotification(UINotificationType type, String string) {
        this.type = type;
        this.string = string;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UINotificationType getType() {
        return type;
    }

    /**
     * The message text as stored.
     */
    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    /**
     * The site the notification belongs to, or null when it belongs to none.
     */
    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
}
