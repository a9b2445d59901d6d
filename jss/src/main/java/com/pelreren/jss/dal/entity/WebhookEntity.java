/*
 * Maps one webhook row: a name, the target URL, the content type and the event type as strings,
 * and an on/off switch. Each String setter stores what checkStringForUnicodeCompliance returns.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A webhook: the URL an event type is posted to, row of the table jss_webhook_settings.
 */
@Entity
@Table(name = "jss_webhook_settings")
public class WebhookEntity extends AbstractEntity
{
    private static final long serialVersionUID = -3236311123981404802L;

    /**
     * Assigned by the database on insert through IDENTITY.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    @Column(name = "name")
    private String name;

    @Column(name = "url")
    private String url;

    @Column(name = "content_type")
    private String contentType;

    /**
     * eventType and contentType are free strings here, and nothing in this class limits them to a
     * set of values.
     */
    @Column(name = "event_type")
    private String eventType;

    /**
     * A primitive, so a new webhook is disabled until setEnabled(true) is called.
     */
    @Column(name = "enabled")
    private boolean enabled;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = checkStringForUnicodeCompliance(name);
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        // The URL is kept as a string and is not parsed or checked as a URL here.
        this.url = checkStringForUnicodeCompliance(url);
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = checkStringForUnicodeCompliance(contentType);
    }

    public String getEventType()
    {
        return eventType;
    }

    public void setEventType(String eventType)
    {
        this.eventType = checkStringForUnicodeCompliance(eventType);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public String toString()
    {
        return "WebhookEntity[" + "id=" + id + ", " + "name=" + name + ", " + "url=" + url + ", " + "contentType=" + contentType + ", " + "eventType=" + eventType + ", " + "enabled=" + enabled + "]";
    }
}
