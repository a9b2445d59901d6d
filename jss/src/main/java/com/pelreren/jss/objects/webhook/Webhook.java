/*
 * Holds one webhook's settings and hands its create, read, update and delete to the webhook helper
 * bean, which it fetches through SpringBridge on every call along with the acting account. init
 * sets the privilege names and display names that the CRUDObject base carries.
 * getObjectDescription renders the settings as text or HTML.
 */
package com.pelreren.jss.objects.webhook;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A webhook: when the event it names occurs, the event is posted to its URL, as JSON or XML
 * (the content type), while it is enabled.
 */
public class Webhook extends CRUDObject {

    /**
     * Stays -1 until setID assigns a value; read looks the webhook up by this value.
     */
    private int id = -1;
    private String name = "";
    private String url = "";
    /**
     * A new webhook posts JSON unless setContentType changes this.
     */
    private String contentType = "application/json";
    /**
     * Has no default, so it stays null until setEventType is called.
     */
    private EventType.EventTypeIdentifier eventType;
    private boolean enabled = true;

    public Webhook() {
        // Calling init in the constructor gives every instance its privilege and display names
        // from the moment it exists.
        init();
    }

    @Override
    protected void init() {
        privilegeCreate = "Create Webhooks";
        privilegeRead = "Read Webhooks";
        privilegeUpdate = "Update Webhooks";
        privilegeDelete = "Delete Webhooks";
        humanReadableName = "Webhook";
        humanReadableNamePlural = "Webhooks";
    }

    @Override
    public boolean create( Account user ) {
        return SpringBridge.beans().getWebhookHelper().create( this, user );
    }

    @Override
    public CRUDObject read( Account user ) {
        // Returns whatever object the helper loads for this id. Only the id is passed, so this
        // instance itself is not filled in.
        return SpringBridge.beans().getWebhookHelper().read( id, user );
    }

    @Override
    public boolean update( Account user ) {
        return SpringBridge.beans().getWebhookHelper().update( this, user );
    }

    @Override
    public boolean delete( Account user ) {
        return SpringBridge.beans().getWebhookHelper().delete( this, user );
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID( int id ) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName( String name ) {
        this.name = name;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_WEBHOOK;
    }

    @Override
    public String getObjectDescription( boolean html ) {
        // Attributes are written in this order: name, enabled, URL, content type, event. Enabled
        // uses the boolean overload.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter( html );
        description.addAttribute( "Name", name, false );
        description.addAttribute( "Enabled", enabled );
        description.addAttribute( "URL", url, false );
        description.addAttribute( "Content Type", contentType, false );
        // eventType may be null, so an empty string stands in for it instead of calling name() on
        // null.
        description.addAttribute( "Event", eventType == null ? "" : eventType.name(), false );
        return description.toString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType( String contentType ) {
        this.contentType = contentType;
    }

    public EventType.EventTypeIdentifier getEventType() {
        return eventType;
    }

    public void setEventType( EventType.EventTypeIdentifier eventType ) {
        this.eventType = eventType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }
}
