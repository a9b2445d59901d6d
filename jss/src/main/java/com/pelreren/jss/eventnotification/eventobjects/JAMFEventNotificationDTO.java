package com.pelreren.jss.eventnotification.eventobjects;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.pelreren.eventnotifications.JAMFEventNotificationParameter;
import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * Representation of objects delivered via WebHook and Event Notification system.
 * This class is used to create a minimal piece of data sent to registered webhooks which
 * are listening, matching of published webhook events.
 * <p>
 * This class is simply a holder for an event object so that we can also attach some naming information about the webhook
 * itself (specifically the Events Enum the webhook is registered with).
 */
@JacksonXmlRootElement(localName = "JSSEvent")
public class JAMFEventNotificationDTO {

    @SuppressWarnings("unused")
    public Webhook webhook;
    @SuppressWarnings("unused")
    public JAMFEventObject eventObject;

    private JAMFEventNotificationDTO() {
    }

    /**
     * Pulls the event object and event type from the parameter, so a null parameter fails here
     * with a NullPointerException.
     */
    public JAMFEventNotificationDTO(JAMFEventNotificationParameter parameter, int webhookId, String webhookName) {
        this.eventObject = parameter.getEventObject();
        this.webhook = new Webhook();
        this.webhook.setId(webhookId);
        this.webhook.setName(webhookName);
        // Stores the enum constant name of the event type's identifier, so renaming that constant
        // changes what receivers see.
        this.webhook.setWebhookEvent(parameter.getEventType().getIdentifier().name());
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing DTO; the
     * serializer writes it under the "webhook" field.
     */
    class Webhook {

        private int id;
        private String name;
        private String webhookEvent;

        public Webhook() {

        }

        public int getId() {
            return this.id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getWebhookEvent() {
            return this.webhookEvent;
        }

        public void setWebhookEvent(String webhookEvent) {
            this.webhookEvent = webhookEvent;
        }

    }

}
