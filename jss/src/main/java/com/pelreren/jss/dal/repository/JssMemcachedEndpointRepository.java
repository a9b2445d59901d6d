/*
 * Plain CRUD access to memcached endpoint rows, with no caching of its own.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.JssMemcachedEndpointEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface JssMemcachedEndpointRepository extends JpaRepository<JssMemcachedEndpointEntity, Integer> {

    //Don't use the @CacheConfig annotation

}
