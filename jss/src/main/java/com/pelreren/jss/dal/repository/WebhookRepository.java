/*
 * Finds webhooks by name or by event type and counts the webhooks registered for one event type.
 * Webhooks are batch-saved through WebhookRepositoryImpl.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.WebhookEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.Set;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface WebhookRepository extends JpaRepository<WebhookEntity, Integer>,BatchRepository<WebhookEntity> {

    WebhookEntity findByName(String name);

    Set<WebhookEntity> findByEventType(String type);

    int countByEventType(String eventType);
}
