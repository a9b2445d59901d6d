/*
 * Reads all software updates or one computer's updates sorted by name, and removes a computer's
 * updates. Updates are batch-saved through SoftwareUpdateRepositoryImpl.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.SoftwareUpdateEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface SoftwareUpdateRepository extends JpaRepository<SoftwareUpdateEntity, Integer>,BatchRepository<SoftwareUpdateEntity> {

    @Override
    List<SoftwareUpdateEntity> findAll();

    List<SoftwareUpdateEntity> findAllByComputerIdOrderByName(Integer computerId);

    /**
     * Starts a transaction of its own when none is active, because a derived delete must run
     * inside one.
     */
    @Transactional
    void deleteByComputerId(Integer computerId);
}
