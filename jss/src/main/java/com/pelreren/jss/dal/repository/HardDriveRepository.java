/*
 * Uncached repository for hard drives belonging to a report, with batch operations.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.HardDriveEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface HardDriveRepository extends JpaRepository<HardDriveEntity, Integer>, BatchRepository<HardDriveEntity>
{
    List<HardDriveEntity> findAllByReportId(int reportId);

    /**
     * Derived delete that removes each matching row inside its own transaction.
     */
    @Transactional
    void deleteByReportId(int reportId);
}
