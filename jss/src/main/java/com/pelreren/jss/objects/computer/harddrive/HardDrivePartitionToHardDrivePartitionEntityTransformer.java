/*
 * Converts HardDrivePartition objects into persistence entities, singly or for a collection.
 * HardDrivePartitionHelper uses it before saving.
 */
package com.pelreren.jss.objects.computer.harddrive;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.HardDrivePartitionEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class HardDrivePartitionToHardDrivePartitionEntityTransformer implements Function<HardDrivePartition, HardDrivePartitionEntity> {
    @Nullable
    public List<HardDrivePartitionEntity> apply(Collection<HardDrivePartition> partitions) {
        // Copying the lazy transformed view applies the conversion to each partition immediately.
        // Null partitions become null entries.
        return new ArrayList<>(Collections2.transform(partitions, this));
    }

    @Override
    public HardDrivePartitionEntity apply(HardDrivePartition hdp) {
        if (hdp == null) {
            return null;
        }

        final HardDrivePartitionEntity ent = new HardDrivePartitionEntity();
        final int id = hdp.getId();
        // Only -1 maps to a null entity id; every other value, including 0, is copied as is.
        ent.setId(id == -1 ? null : id);
        ent.setDisk(hdp.getParentDevEntry());
        // Stores the enum's integer value; a null state would throw here.
        ent.setFileVault2State(hdp.getFileVault2State().getValue());
        ent.setFileVaultPercent(hdp.getFileVault2Percent());
        ent.setFileVaultStatus(hdp.getFileVault2Status());
        ent.setLvfUUID(hdp.getLvfUUID());
        ent.setLvgUUID(hdp.getLvgUUID());
        ent.setLvmManaged(hdp.isLvmManaged());
        ent.setLvUUID(hdp.getLvUUID());
        ent.setPartitionName(hdp.getName());
        ent.setPartitionType(hdp.getPartitionType());
        ent.setPvUUID(hdp.getPvUUID());
        ent.setReportId(hdp.getReportId());
        ent.setSizeMb(hdp.getSizeMB());
        // Writes percentFull, read through getPercentUsed, into the used column.
        ent.setUsed(hdp.getPercentUsed());

        return ent;
    }
}
