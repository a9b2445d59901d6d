/*
 * Loads, saves and deletes HardDrivePartition rows by report id. Each direction goes through its
 * own transformer, and all persistence is delegated to the partition repository.
 */
package com.pelreren.jss.objects.computer.harddrive;

import com.pelreren.jss.dal.repository.HardDrivePartitionRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HardDrivePartitionHelper {
    @Autowired
    private HardDrivePartitionToHardDrivePartitionEntityTransformer hardDrivePartitionToHardDrivePartitionEntityTransformer;
    @Autowired
    private HardDrivePartitionEntityToHardDrivePartitionTransformer hardDrivePartitionEntityToHardDrivePartitionTransformer;
    @Autowired
    private HardDrivePartitionRepository hardDrivePartitionRepository;

    public List<HardDrivePartition> getHardDrivePartitionsByReportId(int reportID) {
        // An empty list comes back when the report has no partitions.
        return hardDrivePartitionEntityToHardDrivePartitionTransformer.apply(hardDrivePartitionRepository.findAllByReportId(reportID));
    }

    /**
     * Sets the report id on every partition before saving, changing the caller's objects in place.
     */
    public void save(int reportId, List<HardDrivePartition> partitions) {
        for (HardDrivePartition hdp : partitions)
            hdp.setReportId(reportId);

        save(partitions);
    }

    public void save(List<HardDrivePartition> partitions) {
        // The whole list is converted and passed to the repository in a single save call.
        hardDrivePartitionRepository.save(hardDrivePartitionToHardDrivePartitionEntityTransformer.apply(partitions));
    }

    public void deletePartitionsByReportId(int reportID) {
        hardDrivePartitionRepository.deleteByReportId(reportID);
    }
}
