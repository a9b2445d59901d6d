/*
 * Converts HardDrive domain objects into HardDriveEntity records, either one at a time through the
 * Function apply or for a whole collection, which reuses the single-item conversion on each drive.
 */
package com.pelreren.jss.objects.computer.harddrive;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.HardDriveEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class HardDriveToHardDriveEntityTransformer implements Function<HardDrive, HardDriveEntity> {

    @Nullable
    public List<HardDriveEntity> apply(Collection<HardDrive> drives) {
        // Collections2.transform gives a lazy view, so copying it into an ArrayList runs the
        // conversion once per drive and detaches the result from the input collection.
        return new ArrayList<>(Collections2.transform(drives, this));
    }

    @Override
    public HardDriveEntity apply(HardDrive drive) {
        if(drive == null) {
            return null;
        }

        final HardDriveEntity ent = new HardDriveEntity();

        final int id = drive.getID();
        // An ID of -1 is written as a null entity ID, and any other value is copied unchanged.
        ent.setId(id == -1 ? null : id);

        ent.setReportId(drive.getReportId());
        ent.setDisk(drive.getDevEntry());
        ent.setModel(drive.getModel());
        ent.setVersion(drive.getRevision());
        ent.setSerial(drive.getSerialNumber());
        ent.setSizeMb(drive.getSizeMB());
        ent.setType(drive.getType());
        ent.setSmartStatus(drive.getSmartStatus());

        return ent;
    }
}
