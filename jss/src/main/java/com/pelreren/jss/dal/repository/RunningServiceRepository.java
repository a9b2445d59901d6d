/*
 * Looks up, deletes and batch-saves running service rows. Each computer's services come back
 * sorted by service name.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.RunningServiceEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface RunningServiceRepository extends JpaRepository<RunningServiceEntity, Integer>,BatchRepository<RunningServiceEntity> {

    List<RunningServiceEntity> findAllByComputerIdOrderByServiceName(Integer computerId);

    /**
     * The argument is a LIKE pattern used as given, so the caller supplies any % wildcards.
     */
    List<RunningServiceEntity> findDistinctByServiceNameNotLike(String serviceName);

    @Transactional
    void deleteByComputerId(Integer computerId);
}
