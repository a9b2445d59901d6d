/*
 * Converts persisted hard drive entities into HardDrive objects field by field, either singly or
 * for a whole collection. HardDriveHelper uses it on its read path.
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
public class HardDriveEntityToHardDriveTransformer implements Function<HardDriveEntity, HardDrive> {
    /**
     * Collections2.transform returns a lazy view, and copying it into an ArrayList applies the
     * function to each element immediately. Null entities become null entries.
     */
    @Nullable
    public List<HardDrive> apply(Collection<HardDriveEntity> ents) {
        return new ArrayList<>(Collections2.transform(ents, this));
    }

    @Override
    public HardDrive apply(HardDriveEntity ent) {
        if (ent == null) {
            return null;
        }

        final HardDrive drive = new HardDrive();
        final Integer id = ent.getId();
        // A null entity id becomes -1.
        drive.setID(id == null ? -1 : id);
        drive.setReportId(ent.getReportId());
        // Several entity names differ from the domain names: disk becomes devEntry, version
        // becomes revision and serial becomes serialNumber.
        drive.setDevEntry(ent.getDisk());
        drive.setModel(ent.getModel());
        drive.setRevision(ent.getVersion());
        drive.setSerialNumber(ent.getSerial());
        drive.setSizeMB(ent.getSizeMb());
        drive.setSmartStatus(ent.getSmartStatus());
        drive.setType(ent.getType());

        return drive;
    }
}
