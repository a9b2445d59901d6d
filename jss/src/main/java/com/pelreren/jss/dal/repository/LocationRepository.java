/*
 * Repository for locations with Long ids; no method carries a cache annotation.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.LocationEntity;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface LocationRepository extends JpaRepository<LocationEntity, Long>
{

}
