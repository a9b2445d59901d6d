/*
 * Plain CRUD access to cache configuration rows, with no caching of its own.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.JssCacheConfigurationEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface JssCacheConfigurationRepository extends JpaRepository<JssCacheConfigurationEntity, Integer> {

    //Don't use the @CacheConfig annotation

}
