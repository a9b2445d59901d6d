/*
 * Uncached repository for hard drive partitions grouped by report id, with batch operations from
 * BatchRepository.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.HardDrivePartitionEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface HardDrivePartitionRepository extends JpaRepository<HardDrivePartitionEntity, Integer>,
                                                      BatchRepository<HardDrivePartitionEntity>
{

    List<HardDrivePartitionEntity> findAllByReportId(int reportId);

    /**
     * A derived delete loads the matching rows and removes each one, so it runs in the transaction
     * declared here.
     */
    @Transactional
    void deleteByReportId(int reportId);

}
