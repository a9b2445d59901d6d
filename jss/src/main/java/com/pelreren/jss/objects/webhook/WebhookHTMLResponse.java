/*
 * Drives the webhook settings pages: the list page, the single-webhook edit page, and the reading
 * of a submitted form back into the target webhook. The list view loads every webhook through
 * WebhookHelper and attaches its event and URL as row values. The object view exposes the webhook,
 * a sorted list of selectable event names and the current content type and event to the page. Form
 * reading copies each field into the same target object, checks it, and records a per-field error
 * instead of stopping at the first failure.
 */
package com.pelreren.jss.objects.webhook;

import com.google.common.collect.Sets;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.spring.SpringBridge;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class WebhookHTMLResponse extends HTMLResponse<Webhook> {

    private static Logger jamfLog = Logger.getLogger( WebhookHTMLResponse.class );
    private static final String FIELD_WEBHOOK_DISPLAY_NAME = "FIELD_WEBHOOK_DISPLAY_NAME";
    private static final String FIELD_WEBHOOK_URL = "FIELD_WEBHOOK_URL";
    private static final String FIELD_WEBHOOK_EVENT = "FIELD_WEBHOOK_EVENT";
    private static final String FIELD_WEBHOOK_ENABLED = "FIELD_WEBHOOK_ENABLED";

    /**
     * The list, the redirects and the page itself all resolve to one page. A fresh Webhook is the
     * target that the object view and the form reading both work on.
     */
    public WebhookHTMLResponse() {
        respondToURI = "webhooks.html";
        redirectListParentURI = "webhooks.html";
        redirectParentURI = "webhooks.html";
        includePageListObjects = "webhooks.jsp";
        includePageCRUDForObject = "webhook.jsp";
        targetObject = new Webhook();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
    }

    /**
     * castObject does nothing, so the cast to Webhook happens here on every call.
     */
    private Webhook getWebhook(){
        return (Webhook) targetObject;
    }

    @Override
    protected int prepareListView() {

        WebhookHelper webhookHelper = SpringBridge.beans().getWebhookHelper();
        listHeadings.add( "Name" );
        listHeadings.add( "Event" );
        listHeadings.add( "URL" );

        // Each row gets its event and URL appended in the order of the Event and URL headings.
        for ( Webhook webhook : webhookHelper.getWebhooks() ) {
            listObjects.add( webhook );
            webhook.getDisplayFieldValues().add( webhook.getEventType() );
            webhook.getDisplayFieldValues().add( webhook.getUrl() );

        }

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        // Get the webhook being viewed
        Webhook webhook = getWebhook();
        // The raw target is exposed as "object" before the event list is built.
        request.setAttribute( "object", targetObject );

        // Collect the selectable event identifiers
        TreeSet<String> events = Sets.newTreeSet();
        // The TreeSet keeps the offered names sorted alphabetically and unique; six identifiers
        // are excluded and never appear as choices.
        for ( EventType.EventTypeIdentifier identifier : EventType.EventTypeIdentifier.values() ) {
            if(!EventType.EventTypeIdentifier.UnknownEvent.equals( identifier ) &&
                    !EventType.EventTypeIdentifier.EventLogDequeue.equals( identifier ) &&
                    !EventType.EventTypeIdentifier.EventLogDrop.equals( identifier ) &&
                    !EventType.EventTypeIdentifier.APNFeedbackReceived.equals( identifier ) &&
                    !EventType.EventTypeIdentifier.UserPushCapabilityChanged.equals( identifier ) &&
                    !EventType.EventTypeIdentifier.InstallProfile.equals( identifier )){
                events.add( identifier.name() );
            }
        }
        // Build Page with Incoming Webhook object
        request.setAttribute( "contentSelection", webhook.getContentType() );
        // Each event name is used as both the option value and its label, so the submitted value
        // is a constant name that valueOf can read back.
        request.setAttribute( "eventOptions", getEventOptions( events ) );
        request.setAttribute( "selectedEvent", webhook.getEventType() );
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        // Get the webhook from the page.
        boolean ok = true;
        Webhook webhook = getWebhook();

        // Set the name of the Webhook.
        webhook.setName( request.getParameter( FIELD_WEBHOOK_DISPLAY_NAME ) );
        // A name that is blank or longer than 255 characters gets an error with an empty message.
        // Only a name that passes this check is tested for duplicates, so the field gets at most
        // one error.
        int maxDatabaseString = 255;
        if ( StringUtils.isBlank( webhook.getName() ) || webhook.getName().length() > maxDatabaseString ) {
            addErrorToRequest( FIELD_WEBHOOK_DISPLAY_NAME, "" );
            ok = false;
        } else {
            // nameExists ignores a match that has the same id, so saving an existing webhook under
            // its unchanged name does not count as a duplicate.
            if(SpringBridge.beans().getWebhookHelper().nameExists( webhook )){
                addErrorToRequest( FIELD_WEBHOOK_DISPLAY_NAME, "Duplicate" );
                ok = false;
            }

        }

        // If Enabled box is checked
        webhook.setEnabled(request.getParameter( FIELD_WEBHOOK_ENABLED ) != null);

        // Set location for HTTP Post
        String requestUrl = request.getParameter( FIELD_WEBHOOK_URL );
        // Constructing a URL checks only its syntax. On failure the webhook's URL is left
        // unchanged and the field is flagged.
        try {
            // Verify URL format before setting it.
            new URL( requestUrl );
            webhook.setUrl( requestUrl );
        } catch ( MalformedURLException e ) {
            jamfLog.debug( "Unable to set url " + requestUrl + " for webhook " + webhook.getID(), e );
            addErrorToRequest( FIELD_WEBHOOK_URL, "Must be a valid URL" );
            ok = false;
        }

        // Set Content Format as selected in page
        String contentType = request.getParameter( "type" );
        // Only the exact value "XML" selects text/xml. Anything else, including a missing
        // parameter, becomes application/json. These are the two strings WebhookProcessor switches
        // on when choosing a serializer.
        if ( "XML".equals(contentType) ) {
            webhook.setContentType( "text/xml" );
        } else {
            webhook.setContentType( "application/json" );
        }

        // Set Event brought by this hook
        String eventName = request.getParameter( FIELD_WEBHOOK_EVENT );
        try {
            // The submitted name must match a constant exactly, for example "ComputerAdded" but
            // not "computeradded". A mismatch throws IllegalArgumentException, which leaves the
            // event type unchanged and flags the field.
            EventType.EventTypeIdentifier eventTypeIdentifier = EventType.EventTypeIdentifier.valueOf( eventName );
            webhook.setEventType( eventTypeIdentifier );
        } catch ( IllegalArgumentException iae ) {
            jamfLog.debug( "Unable to set event type of " + eventName + " for webhook " + webhook.getID(), iae );
            addErrorToRequest( FIELD_WEBHOOK_EVENT, "Invalid Event" );
            ok = false;
        }
        // Every field is read even after a failure, so all errors are reported together and false
        // is returned if any check failed.
        return ok;
    }

    private static InputField.SelectOptions getEventOptions( TreeSet<String> events ) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for ( String event : events ) {
            options.addOption( event, event );
        }
        return options;
    }
}
