/*
 * Stores and loads webhooks through WebhookRepository, converting between Webhook and
 * WebhookEntity with the two transformers in both directions. Create, update and delete each
 * persist the change first and then inform the event notification center, so its monitors follow
 * the stored state. The lookup methods serve the settings page, for listing and duplicate-name
 * checks, and the event processor, for webhooks by event name.
 */
package com.pelreren.jss.objects.webhook;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelreren.jss.dal.entity.WebhookEntity;
import com.pelreren.jss.dal.repository.WebhookRepository;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class WebhookHelper extends CRUDHelper<Webhook> {

    @Autowired
    private WebhookRepository webhookRepository;

    @Autowired
    private WebhookEntityToWebhookTransformer webhookEntityToWebhookTransformer;

    @Autowired
    private WebhookToWebhookEntityTransformer webhookToWebhookEntityTransformer;

    private WebhookHelper() {
        super( new Webhook() );
    }

    @Override
    protected boolean create( Webhook webhook ) {

        // The id is read from the entity after save and copied onto the webhook before the monitor
        // is created, so the monitor is given the stored id.
        WebhookEntity webhookEntity = convertToWebhookEntity( webhook );
        webhookRepository.save( webhookEntity );
        webhook.setID( webhookEntity.getId() );
        JAMFEventNotificationCenter.getInstance().createWebhookMonitor( webhook );
        return true;
    }

    @Override
    protected Webhook read( int id ) {
        // findOne yields null for an unknown id, and the transformer passes that on as null.
        WebhookEntity webhookEntity = webhookRepository.findOne( id );
        return convertToWebhook( webhookEntity );
    }

    @Override
    protected boolean update( Webhook webhook ) {
        // The entity keeps the webhook's id unless it is -1, so save writes over the stored row.
        // The monitor refresh takes no argument.
        WebhookEntity webhookEntity = convertToWebhookEntity( webhook );
        webhookRepository.save( webhookEntity );
        JAMFEventNotificationCenter.getInstance().updateWebhookMonitor();
        return true;
    }

    @Override
    @Transactional
    protected boolean delete( Webhook webhook ) {
        // The entity to delete is rebuilt from the webhook, including its id. Removing the row and
        // the monitor runs inside one transaction.
        WebhookEntity webhookEntity = convertToWebhookEntity( webhook );
        webhookRepository.delete( webhookEntity );
        JAMFEventNotificationCenter.getInstance().deleteWebhookMonitor( webhook );
        return true;
    }

    public List<Webhook> getWebhooks() {
        List<Webhook> webhookList = Lists.newArrayList();
        for ( WebhookEntity webhookEntity : webhookRepository.findAll() ) {
            webhookList.add( convertToWebhook( webhookEntity ) );
        }
        return webhookList;
    }

    private Webhook getWebhookByName( String name ) {
        return convertToWebhook( webhookRepository.findByName( name ) );
    }

    public boolean nameExists( Webhook webhook ) {
        Webhook exisiting = getWebhookByName( webhook.getName() );
        // A name clashes only with a different webhook. For example, while editing webhook 3 named
        // "A", the lookup finds webhook 3 itself and returns false. A new webhook named "A" finds
        // a webhook whose id differs from its own and returns true.
        return exisiting != null && exisiting.getID() != webhook.getID();
    }

    public boolean doesWebhookExistsForEvent(String eventName){
        return webhookRepository.countByEventType( eventName ) > 0;

    }
    /**
     * eventName must be an EventTypeIdentifier constant name, because that is the form in which
     * WebhookToWebhookEntityTransformer stores the event type.
     */
    public Set<Webhook> getWebhooksByEventName(String eventName) {
        Set<Webhook> webhooks = Sets.newHashSet();
        Set<WebhookEntity> entities = webhookRepository.findByEventType( eventName );
        for (WebhookEntity entity : entities) {
            webhooks.add( convertToWebhook( entity ) );
        }
        return webhooks;
    }

    private WebhookEntity convertToWebhookEntity(Webhook webhook){
        return webhookToWebhookEntityTransformer.apply( webhook );
    }

    private Webhook convertToWebhook(WebhookEntity webhookEntity){
        return webhookEntityToWebhookTransformer.apply( webhookEntity );
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // The query yields one row holding the total number of stored webhook settings, with an
        // empty metric type.
        return buildFrequencyDistributionList( "SELECT COUNT(*) AS cnt,'' AS metricType FROM jss_webhook_settings" );
    }
}
