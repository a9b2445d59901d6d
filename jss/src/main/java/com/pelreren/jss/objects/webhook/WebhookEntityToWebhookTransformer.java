/*
 * Converts a stored webhook entity into the Webhook object used by the settings page, the helper
 * and the event processor, copying each field across and rebuilding the event type from its stored
 * name.
 */
package com.pelreren.jss.objects.webhook;

import com.google.common.base.Function;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.dal.entity.WebhookEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class WebhookEntityToWebhookTransformer implements Function<WebhookEntity,Webhook>{

    @Nullable
    @Override
    public Webhook apply( WebhookEntity webhookEntity ) {
        // A missing entity maps to null, so callers such as read and getWebhookByName pass a
        // failed lookup on as null.
        if (webhookEntity == null) { return null; }
        Webhook webhook = new Webhook();
        // The id is copied only when the entity has one; otherwise the Webhook keeps the id it was
        // created with.
        if (webhookEntity.getId() != null) { webhook.setID( webhookEntity.getId() ); }
        webhook.setContentType( webhookEntity.getContentType() );
        webhook.setName( webhookEntity.getName() );
        webhook.setUrl( webhookEntity.getUrl() );
        webhook.setEnabled( webhookEntity.isEnabled() );
        // The stored string must be the exact name of an EventTypeIdentifier constant, as written
        // by the reverse transformer, or valueOf throws IllegalArgumentException.
        webhook.setEventType( EventType.EventTypeIdentifier.valueOf( webhookEntity.getEventType()) );
        return webhook;
    }

}
