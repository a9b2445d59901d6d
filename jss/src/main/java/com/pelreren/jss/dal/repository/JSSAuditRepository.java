/*
 * Repository for audit records, with batch operations; no method carries a cache annotation.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.JSSAuditEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface JSSAuditRepository extends JpaRepository<JSSAuditEntity, Integer>, BatchRepository<JSSAuditEntity>
{

    /**
     * Returns one object's audit entries, newest first by the when field; empty when none exist.
     */
    List<JSSAuditEntity> findByChildObjectTypeIdAndChildObjectIdOrderByWhenDesc(int childObjectTypeId, int childObjectId);

}
