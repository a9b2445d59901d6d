/*
 * Lets the shared batch save persist webhooks whose id is still null and merge the rest, flushing
 * after each full batch.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.WebhookEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import org.springframework.cache.annotation.CacheConfig;

@CacheConfig(cacheNames = "JSSCache")
public class WebhookRepositoryImpl extends BatchRepositoryImpl<WebhookEntity>{

    @Override
    protected boolean isNew(WebhookEntity webhookEntity) {
        return webhookEntity.getId() == null;
    }
}
