/*
 * Builds HardDrivePartition objects from persisted partition entities, one at a time or for a
 * collection. HardDrivePartitionHelper uses it when loading a report's partitions.
 */
package com.pelreren.jss.objects.computer.harddrive;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.HardDrivePartitionEntity;
import com.pelreren.jss.objects.computer.Computer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class HardDrivePartitionEntityToHardDrivePartitionTransformer implements Function<HardDrivePartitionEntity, HardDrivePartition> {
    @Nullable
    public List<HardDrivePartition> apply(Collection<HardDrivePartitionEntity> ents) {
        // Copies Guava's lazy view into an ArrayList so each entity is converted once,
        // immediately. Null entities become null entries.
        return new ArrayList<>(Collections2.transform(ents, this));
    }

    @Override
    public HardDrivePartition apply(HardDrivePartitionEntity ent) {
        if (ent == null) {
            return null;
        }

        final HardDrivePartition hdp = new HardDrivePartition();
        final Integer id = ent.getId();
        // A null entity id becomes -1, and the reverse transformer turns -1 back into null.
        hdp.setId(id == null ? -1 : id);
        hdp.setFileVault2Percent(ent.getFileVaultPercent());
        // The stored integer is decoded with Computer.FileVault2State.fromInteger, the inverse of
        // the getValue call used when saving.
        hdp.setFileVault2State(Computer.FileVault2State.fromInteger(ent.getFileVault2State()));
        hdp.setFileVault2Status(ent.getFileVaultStatus());
        hdp.setLvfUUID(ent.getLvfUUID());
        hdp.setLvgUUID(ent.getLvgUUID());
        hdp.setLvmManaged(ent.getLvmManaged());
        hdp.setLvUUID(ent.getLvUUID());
        hdp.setName(ent.getPartitionName());
        // The entity's disk field becomes the partition's parent device entry.
        hdp.setParentDevEntry(ent.getDisk());
        hdp.setPartitionType(ent.getPartitionType());
        // The entity's used column fills percentFull.
        hdp.setPercentFull(ent.getUsed());
        hdp.setPvUUID(ent.getPvUUID());
        hdp.setReportId(ent.getReportId());
        hdp.setSizeMB(ent.getSizeMb());

        return hdp;
    }
}
