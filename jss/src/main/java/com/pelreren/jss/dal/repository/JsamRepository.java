/*
 * Uncached repository for JSAM records; the interface-level annotation runs every method in a
 * transaction.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.JsamEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface JsamRepository extends JpaRepository<JsamEntity, Integer>
{

    /**
     * Takes a primitive int, so callers cannot pass null.
     */
    JsamEntity findById(int id);

    JsamEntity findOneByUuid(String uuid);

    List<JsamEntity> findByName(String name);

}
