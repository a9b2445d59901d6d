/*
 * Converts a Webhook into a WebhookEntity for saving or deleting, storing the event type as its
 * constant name so it can be queried by name and rebuilt with valueOf.
 */
package com.pelreren.jss.objects.webhook;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.WebhookEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class WebhookToWebhookEntityTransformer implements Function<Webhook,WebhookEntity> {
    @Nullable
    @Override
    public WebhookEntity apply( Webhook webhook ) {
        if ( webhook == null ) {
            return null;
        }
        WebhookEntity webhookEntity = new WebhookEntity();
        // An id of -1 marks a webhook not yet stored, so the entity's id is left unset; for
        // example, an id of 7 is copied and targets the existing row.
        if ( webhook.getID() != -1 ) {
            webhookEntity.setId( webhook.getID() );
        }
        webhookEntity.setName( webhook.getName() );
        webhookEntity.setUrl( webhook.getUrl() );
        webhookEntity.setEnabled( webhook.isEnabled() );
        webhookEntity.setContentType( webhook.getContentType() );
        // The event type is stored by constant name, the form that valueOf reads back and that the
        // repository queries by.
        webhookEntity.setEventType( webhook.getEventType().name() );

        return webhookEntity;
    }
}
