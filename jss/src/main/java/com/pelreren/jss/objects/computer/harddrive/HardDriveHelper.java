/*
 * Persists and loads HardDrive objects by report id. Drives are converted to entities before each
 * repository save, and loaded entities are converted back through the entity-to-drive transformer.
 */
package com.pelreren.jss.objects.computer.harddrive;

import com.pelreren.jss.dal.repository.HardDriveRepository;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HardDriveHelper {
    @Autowired
    private HardDriveToHardDriveEntityTransformer hardDriveToHardDriveEntityTransformer;
    @Autowired
    private HardDriveEntityToHardDriveTransformer hardDriveEntityToHardDriveTransformer;
    @Autowired
    private HardDriveRepository hardDriveRepository;

    /**
     * Stamps each drive with the report id before saving, changing the caller's objects in place.
     */
    public void save(int reportId, Collection<HardDrive> disks) {
        for (HardDrive hd : disks)
            hd.setReportId(reportId);

        save(disks);
    }

    public void save(Collection<HardDrive> disks) {
        // The whole collection is converted and handed to the repository in one save call.
        hardDriveRepository.save(hardDriveToHardDriveEntityTransformer.apply(disks));
    }

    public List<HardDrive> getDisksByReportId(int reportID) {
        // When no drives exist for the report, the result is an empty list.
        return hardDriveEntityToHardDriveTransformer.apply(hardDriveRepository.findAllByReportId(reportID));
    }

    public void deleteDisksByReportId(int reportID) {
        hardDriveRepository.deleteByReportId(reportID);
    }
}
